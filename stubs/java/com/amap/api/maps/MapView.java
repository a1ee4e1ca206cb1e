// Stand-in for the AMap SDK's MapView: a plain view (no tiles) owning an AMap. It draws the map's shapes simply,
// turns a tap into OnMapClickListener.onMapClick through the projection, and reports OnMapLoaded after its first layout.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.Text;

import java.util.List;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX = Float.NaN, downY;
    private boolean laidOut;

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setTextSize(24);
    }

    public AMap getMap() { return map; }
    /**
     * These lifecycle calls do nothing here, whereas the SDK's MapView does its setup and teardown
     * in them.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onSaveInstanceState(Bundle outState) {}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!laidOut) { laidOut = true; post(map::loaded); }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = e.getX(); downY = e.getY();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean tap = Math.hypot(e.getX() - downX, e.getY() - downY) <= 2 * ViewConfiguration.get(getContext()).getScaledTouchSlop();
            downX = Float.NaN;
            if (tap && map.clickListener != null)
                map.clickListener.onMapClick(map.getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas c) {
        c.drawColor(0xFFEDEAE2);
        Projection p = map.getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polygon g : map.polygons) line(c, p, g.getPoints(), true, 0xFF3366FF, 4);
        for (Polyline l : map.polylines) line(c, p, l.getPoints(), false, l.getColor(), l.getWidth());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        for (Text t : map.texts) { Point s = p.toScreenLocation(t.getPosition()); c.drawText(t.getText(), s.x, s.y + 40, paint); }
        for (Marker m : map.markers) {
            Point s = p.toScreenLocation(m.getPosition());
            paint.setColor(0xFFE53935);
            if (m.getAlpha() > 0) c.drawCircle(s.x, s.y, 12, paint);
            View v = m.getInfoWindowView();
            if (m.isInfoWindowShown() && v != null && v.getParent() == null) {
                v.measure(0, 0);
                v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                c.save();
                c.translate(s.x - v.getWidth() / 2f, s.y - v.getHeight() - 16);
                v.draw(c);
                c.restore();
            }
        }
    }

    private void line(Canvas c, Projection p, List<LatLng> pts, boolean closed, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        Path path = new Path();
        for (int i = 0; i < pts.size(); i++) {
            Point s = p.toScreenLocation(pts.get(i));
            if (i == 0) path.moveTo(s.x, s.y); else path.lineTo(s.x, s.y);
        }
        if (closed) path.close();
        c.drawPath(path, paint);
    }
}
