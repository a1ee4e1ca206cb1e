// Stand-in for the AMap SDK's PolylineOptions: the points of a line to add.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    private final List<LatLng> points = new ArrayList<>();

    public void setPoints(List<LatLng> points) { this.points.clear(); this.points.addAll(points); }
    public List<LatLng> getPoints() { return points; }
}
