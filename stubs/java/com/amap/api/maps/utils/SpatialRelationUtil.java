// Stand-in for the AMap SDK's SpatialRelationUtil: the point of a polyline nearest a given point, with the index
// of the segment (its first vertex) it lies on. Distances are planar, longitude scaled by cos(latitude).
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public class SpatialRelationUtil {
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng p) {
        if (points == null || points.isEmpty() || p == null) return null;
        if (points.size() == 1) return new Pair<>(0, points.get(0));
        double k = Math.cos(Math.toRadians(p.latitude)), best = Double.MAX_VALUE;
        Pair<Integer, LatLng> result = null;
        for (int i = 0; i < points.size() - 1; i++) {
            LatLng a = points.get(i), b = points.get(i + 1);
            double ax = (a.longitude - p.longitude) * k, ay = a.latitude - p.latitude;
            double dx = (b.longitude - a.longitude) * k, dy = b.latitude - a.latitude, len = dx * dx + dy * dy;
            double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
            double x = ax + t * dx, y = ay + t * dy, d = x * x + y * y;
            if (d < best) {
                best = d;
                result = new Pair<>(i, t == 0 ? a : t == 1 ? b
                        : new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude)));
            }
        }
        return result;
    }
}
