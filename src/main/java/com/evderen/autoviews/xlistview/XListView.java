package com.evderen.autoviews.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、点击加载更多的列表。总有一个头部视图，所以数据行从位置1开始。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	// 下拉超过这个距离松开就刷新
	private static final int PULL_DISTANCE = 60;

	private TextView mHeaderView;
	private TextView mFooterView;
	private IXListViewListener mListener;
	private boolean mEnablePullRefresh = true;
	private boolean mEnablePullLoad = false;
	private boolean mRefreshing = false;
	private boolean mLoading = false;
	/**
	 * -1 means no gesture is in progress. A MOVE with no DOWN seen takes its own Y as the start.
	 */
	private float mDownY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new TextView(context);
		mHeaderView.setGravity(Gravity.CENTER);
		mHeaderView.setText("下拉刷新");
		mHeaderView.setHeight(0);
		// The header is added with zero height and cannot be selected. It stays for the view's
		// lifetime, which is why data positions start at 1.
		addHeaderView(mHeaderView, null, false);

		mFooterView = new TextView(context);
		mFooterView.setGravity(Gravity.CENTER);
		mFooterView.setHeight(PULL_DISTANCE);
		mFooterView.setText("加载更多");
		mFooterView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// mLoading blocks repeated clicks until onLoad is called.
				if (mEnablePullLoad && !mLoading && mListener != null) {
					mLoading = true;
					mFooterView.setText("正在加载...");
					mListener.onLoadMore();
				}
			}
		});
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) resetHeader();
	}

	public void setPullLoadEnable(boolean enable) {
		// The footer is added or removed only on a real change, so it is never added twice.
		if (enable == mEnablePullLoad) return;
		mEnablePullLoad = enable;
		if (enable) {
			addFooterView(mFooterView, null, false);
		} else {
			removeFooterView(mFooterView);
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	// 刷新或加载结束
	public void onLoad() {
		mRefreshing = false;
		mLoading = false;
		resetHeader();
		mFooterView.setText("加载更多");
	}

	private void resetHeader() {
		mHeaderView.setText("下拉刷新");
		mHeaderView.setHeight(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0) mDownY = ev.getRawY();
			float dy = ev.getRawY() - mDownY;
			if (mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0 && dy > 0) {
				// The header grows at half the finger distance, capped at 120 px. A 100 px drag
				// gives a 50 px header and the release text, since 100 > 60.
				mHeaderView.setHeight((int) Math.min(dy / 2, PULL_DISTANCE * 2));
				mHeaderView.setText(dy > PULL_DISTANCE ? "松开刷新" : "下拉刷新");
			}
			break;
		default: // ACTION_UP, ACTION_CANCEL
			// Refresh needs an UP (not a CANCEL) more than 60 px below the DOWN point, with the
			// list at its top and no refresh running. A running refresh keeps its header until
			// onLoad.
			if (mDownY >= 0 && mEnablePullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
					&& ev.getAction() == MotionEvent.ACTION_UP && ev.getRawY() - mDownY > PULL_DISTANCE) {
				mRefreshing = true;
				mHeaderView.setHeight(PULL_DISTANCE);
				mHeaderView.setText("正在刷新...");
				if (mListener != null) mListener.onRefresh();
			} else if (!mRefreshing) {
				resetHeader();
			}
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
