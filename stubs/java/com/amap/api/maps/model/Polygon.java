// Stand-in for the AMap SDK's Polygon: its points, held by its AMap until removed.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final AMap map;
    private final List<LatLng> points;

    public Polygon(AMap map, PolygonOptions o) {
        this.map = map;
        points = new ArrayList<>(o.getPoints());
    }

    public List<LatLng> getPoints() { return points; }
    public void remove() { map.getPolygons().remove(this); map.refresh(); }
}
