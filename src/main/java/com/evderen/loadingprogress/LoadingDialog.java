/*
 * An AlertDialog that inflates a caller-chosen layout and shows one message in it, defaulting to
 * the app's loading string. For the view_tips_show layout, show schedules a dismiss two seconds
 * later. Before that dismiss, messages containing certain phrases post an "onfinished" event with
 * tag "onfinished" on the EventBus.
 */
package com.evderen.loadingprogress;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.simple.eventbus.EventBus;

public class LoadingDialog extends AlertDialog {

	private int layoutResId = 0;
	private String message = null;
	private TextView tips_loading_msg;
	public LoadingDialog(Context context,int resId) {
		super(context);
		layoutResId=resId;
		message=context.getResources().getString(R.string.loading);
	}
	public LoadingDialog(Context context,int resId,int strResId) {
		super(context);
		layoutResId=resId;
		message=context.getResources().getString(strResId);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutResId);
		// The layout must hold a view with id tips_loading_msg, because its text is set here with
		// no null check.
		tips_loading_msg=findViewById(R.id.tips_loading_msg);
		tips_loading_msg.setText(message);
	}
	@Override
	public void show() {
		super.show();
		// 提示类布局在2秒后自动关闭
		if(layoutResId==R.layout.view_tips_show)
		{
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(message.contains("成功"))
					{
						EventBus.getDefault().post("onfinished","onfinished");
					}
					if(message.contains("执行指令"))
					{
						EventBus.getDefault().post("onfinished","onfinished");
					}
					dismiss();
				}
			}, 2*1000);
		}
	}

}
