/*
 * Draws a speed gauge as two arcs on the same bounds: a fixed 250-degree background arc starting
 * at 145 degrees, and a foreground arc whose sweep grows with the current speed relative to the
 * maximum. Size changes set the arc bounds, setSpeed stores the value and asks for a redraw, and
 * each draw asks for another one.
 */
package com.evderen.autoviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evderen.utils.Globle;

/**
 * 
 * 圆弧车速图
 * 
 */
public class ArcsView extends View {

	private float mCenterX;
	private float mCenterY;
	private float mSweep = 80;

	// 车速圆弧画笔
	private Paint mArcPaint;
	// 车速背景画笔
	private Paint mArcBGPaint;

	// 车速圆弧范围
	private RectF mOval;
	// 车速仪表最大车速
	private int mSpeedMax = 200;
	// 车速圆弧阈值
	private int mThreshold = 200;

	// 车速增量
	private int mIncSpeedValue = 2;
	// 当前速度
	private int mCurrentSpeedValue = 2;

	// 车速度盘宽度
	private float mSpeedArcWidth = 6;

	// 车速增量
	private final float SPEED_VALUE_INC = 2.0f;

	private Canvas canvasGloble = null;

	public ArcsView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		init(context);

	}

	public ArcsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ArcsView(Context context) {
		super(context);
		init(context);

	}

	private void init(Context ctx) {

		// The 8dp width, in pixels, is the stroke of both paints and the inset used in
		// onSizeChanged.
		mSpeedArcWidth = Globle.Dp2Px(ctx, 8);
		// 车速度盘
		mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeWidth(mSpeedArcWidth);
		mArcPaint.setColor(0xff81efd6);

		// 车速度盘背景
		mArcBGPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mArcBGPaint.setStyle(Paint.Style.STROKE);
		mArcBGPaint.setStrokeWidth(mSpeedArcWidth);
		mArcBGPaint.setColor(0xf2efefff);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mCenterX = w * 0.5f;
		mCenterY = h - mSpeedArcWidth;
		mOval = new RectF(mCenterX - mCenterY, mSpeedArcWidth, mCenterX
				+ mCenterY, mCenterY * 2);
		
		float mWidth=Globle.Dp2Px(getContext(), 170);
		float mRight=Globle.Dp2Px(getContext(), 10);
		// This replaces the bounds computed above with a fixed square from 10dp to 170dp, so the
		// arc size does not follow the view size.
		mOval = new RectF(mRight, mRight, mWidth, mWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvasGloble = canvas;
		drawSpeed(canvas);
		// calcSpeed invalidates the view, so every draw schedules the next one.
		calcSpeed();
	}

	private void drawSpeed(Canvas canvas) {
		canvas.drawArc(mOval, 145, 250, false, mArcBGPaint);
		// The sweep is the speed divided by the maximum, times 250; speed 100 with maximum 200
		// gives 125 degrees.
		mSweep = mCurrentSpeedValue / ((float) mSpeedMax) * 250;
		canvas.drawArc(mOval, 145, mSweep, false, mArcPaint);

	}

	private void calcSpeed() {
		this.invalidate();
	}

	public void setSpeed(int speedValue) {
		mCurrentSpeedValue = speedValue;
		refreshDrawableState();
		calcSpeed();
	}
	
	public void setColor(int color){
		// Only the background arc changes colour, and no redraw is requested here.
		mArcBGPaint.setColor(color);
	}

}
