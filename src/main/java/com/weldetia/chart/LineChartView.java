package com.weldetia.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Axes, the readings as a polyline scaled to the view, min/max and first/last time labels.
 * Each point is {time in ms, value}.
 */
public class LineChartView extends View {

    private final List<double[]> points = new ArrayList<double[]>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        textPaint.setTextSize(12 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    public void setPoints(List<double[]> list) {
        points.clear();
        points.addAll(list);
        // Sorted by time, so the first and last points bound the x axis in onDraw.
        points.sort((a, b) -> Double.compare(a[0], b[0]));
        invalidate();
    }

    /**
     * Returns the live list. Changes made through it show only after invalidate.
     */
    public List<double[]> getPoints() {
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = textPaint.getTextSize();
        // Margins scale with text size. At density 2 the text is 24 px, so a 720 px wide view
        // plots from x 96 to 696, leaving room for the value and time labels.
        float left = pad * 4, top = pad, right = getWidth() - pad, bottom = getHeight() - pad * 2;
        linePaint.setColor(Color.GRAY);
        canvas.drawLine(left, top, left, bottom, linePaint);
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        if (points.isEmpty()) {
            return;
        }
        double t0 = points.get(0)[0], t1 = points.get(points.size() - 1)[0];
        double min = points.get(0)[1], max = min;
        for (double[] p : points) {
            min = Math.min(min, p[1]);
            max = Math.max(max, p[1]);
        }
        // A span of 1 only avoids division by zero; equal times or equal values put the points at
        // the middle (0.5). Example: with min 20 and max 30, a value of 25 is drawn halfway up.
        double tspan = t1 > t0 ? t1 - t0 : 1, vspan = max > min ? max - min : 1;
        linePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            float x = (float) (left + (t1 > t0 ? (p[0] - t0) / tspan : 0.5) * (right - left));
            float y = (float) (bottom - (max > min ? (p[1] - min) / vspan : 0.5) * (bottom - top));
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            // Each point gets a dot whose radius equals the stroke width.
            canvas.drawCircle(x, y, linePaint.getStrokeWidth(), linePaint);
        }
        canvas.drawPath(path, linePaint);
        canvas.drawText(String.format(Locale.CHINA, "%.1f℃", max), 0, top + pad / 2, textPaint);
        canvas.drawText(String.format(Locale.CHINA, "%.1f℃", min), 0, bottom, textPaint);
        canvas.drawText(timeFormat.format(new Date((long) t0)), left, bottom + pad * 1.5f, textPaint);
        String end = timeFormat.format(new Date((long) t1));
        canvas.drawText(end, right - textPaint.measureText(end), bottom + pad * 1.5f, textPaint);
    }
}
