// Stand-in for the AMap SDK's Marker: a position and icon held by its AMap. showInfoWindow asks the map's
// InfoWindowAdapter for the window's view and keeps it (one shown window per map); MapView draws it.
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public class Marker {
    private final AMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final String title;
    private final float alpha;
    private View infoWindow;
    private boolean infoWindowShown;

    public Marker(AMap map, MarkerOptions o) {
        this.map = map;
        position = o.getPosition();
        icon = o.getIcon();
        title = o.getTitle();
        alpha = o.getAlpha();
    }

    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; map.refresh(); }
    public BitmapDescriptor getIcon() { return icon; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; map.refresh(); }
    public String getTitle() { return title; }
    public float getAlpha() { return alpha; }

    public void showInfoWindow() {
        AMap.InfoWindowAdapter a = map.getInfoWindowAdapter();
        // With no adapter this stub keeps no view; the SDK draws a default window from the title.
        View v = a == null ? null : a.getInfoWindow(this);
        if (v == null && a != null) v = a.getInfoContents(this);
        for (Marker m : map.getMapScreenMarkers()) m.infoWindowShown = false;
        infoWindow = v;
        infoWindowShown = true;
        map.refresh();
    }

    public void hideInfoWindow() { infoWindowShown = false; map.refresh(); }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public View getInfoWindowView() { return infoWindow; }

    public void remove() {
        infoWindowShown = false;
        map.getMapScreenMarkers().remove(this);
        map.refresh();
    }
}
