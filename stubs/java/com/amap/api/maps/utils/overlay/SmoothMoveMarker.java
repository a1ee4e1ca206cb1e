// Stand-in for the AMap SDK's SmoothMoveMarker: a marker stepped from point to point of its path over the total
// duration (0 = every step at once) by a Handler on the main looper. At each step it calls MoveListener.move with
// the distance (metres) left; getIndex is the point just reached, i.e. the start of the current segment.
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
    public interface MoveListener { void move(double distance); }

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private BitmapDescriptor descriptor;
    private Marker marker;
    private MoveListener listener;
    private int seconds;
    private int index;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            marker.setPosition(points.get(index));
            if (listener != null) listener.move(remaining(index));
            if (index < points.size() - 1) {
                index++;
                // Each segment gets an equal share of the total: 5 points over 8 s step every 2 s,
                // where the SDK shares time by distance.
                handler.postDelayed(this, seconds * 1000L / (points.size() - 1));
            }
        }
    };

    public SmoothMoveMarker(AMap map) { this.map = map; }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
        if (marker != null) marker.setIcon(descriptor);
    }

    public void setPoints(List<LatLng> pts) {
        stopMove();
        points.clear();
        points.addAll(pts);
        index = 0;
        if (points.isEmpty()) return;
        if (marker == null || !map.getMapScreenMarkers().contains(marker))
            marker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(descriptor));
        else
            marker.setPosition(points.get(0));
    }

    public void setTotalDuration(int seconds) { this.seconds = seconds; }
    public void setMoveListener(MoveListener listener) { this.listener = listener; }
    public Marker getMarker() { return marker; }
    public int getIndex() { return index; }

    public void startSmoothMove() {
        if (points.isEmpty()) return;
        stopMove();
        index = 0;
        handler.post(step);
    }

    public void stopMove() { handler.removeCallbacks(step); }

    private double remaining(int from) {
        double d = 0;
        for (int i = from; i < points.size() - 1; i++) {
            LatLng a = points.get(i), b = points.get(i + 1);
            double x = Math.toRadians(b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
            d += 6371000 * Math.hypot(x, Math.toRadians(b.latitude - a.latitude));
        }
        return d;
    }
}
