// Stand-in for the AMap SDK's Polyline: its points, colour and width, held by its AMap until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final AMap map;
    private final List<LatLng> points;
    private int color = 0xFF000000;
    private float width = 10;

    public Polyline(AMap map, PolylineOptions o) {
        this.map = map;
        points = new ArrayList<>(o.getPoints());
    }

    public List<LatLng> getPoints() { return points; }
    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; map.refresh(); }
    public float getWidth() { return width; }
    public void setWidth(float width) { this.width = width; map.refresh(); }
    public void remove() { map.getPolylines().remove(this); map.refresh(); }
}
