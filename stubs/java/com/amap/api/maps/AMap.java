// Stand-in for the AMap SDK's map controller (no tiles): keeps the markers, texts, polygons, polylines,
// camera and listeners the code sets; its MapView draws them plainly and feeds it taps and the loaded event.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.Text;
import com.amap.api.maps.model.TextOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLoadedListener { void onMapLoaded(); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<>();
    final List<Polyline> polylines = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Text> texts = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90, 116.40), 10, 0, 0);
    private float maxZoom = 19;
    private InfoWindowAdapter adapter;
    OnMapClickListener clickListener;
    private OnMapLoadedListener loadedListener;
    private boolean loaded;

    AMap(MapView view) { this.view = view; }

    public Marker addMarker(MarkerOptions o) { Marker m = new Marker(this, o); markers.add(m); refresh(); return m; }
    public Polyline addPolyline(PolylineOptions o) { Polyline l = new Polyline(this, o); polylines.add(l); refresh(); return l; }
    public Polygon addPolygon(PolygonOptions o) { Polygon g = new Polygon(this, o); polygons.add(g); refresh(); return g; }
    public Text addText(TextOptions o) { Text t = new Text(o); texts.add(t); refresh(); return t; }

    public void clear() {
        for (Marker m : markers) m.hideInfoWindow();
        markers.clear(); polylines.clear(); polygons.clear(); texts.clear();
        refresh();
    }

    // What the map holds, for the model classes and tests (the list itself: removing from it removes from the map)
    public List<Marker> getMapScreenMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public List<Polygon> getPolygons() { return polygons; }
    public List<Text> getTexts() { return texts; }

    public CameraPosition getCameraPosition() { return camera; }
    public void setMaxZoomLevel(float zoom) { maxZoom = zoom; camera = at(camera.target, camera.zoom); }
    /**
     * Moves at once here; the SDK animates the camera over time.
     */
    public void animateCamera(CameraUpdate u) { moveCamera(u); }

    public void moveCamera(CameraUpdate u) {
        if (u.bounds == null) {
            camera = at(u.position.target, u.position.zoom);
        } else if (u.bounds.southwest != null) {
            LatLng sw = u.bounds.southwest, ne = u.bounds.northeast;
            float zoom = camera.zoom;
            int w = view.getWidth() - 2 * u.padding, h = view.getHeight() - 2 * u.padding;
            if (w > 0 && h > 0) { // the zoom whose degrees per pixel (360 / (256 * 2^zoom)) fit the span
                double dpp = Math.max((ne.longitude - sw.longitude) / w, (ne.latitude - sw.latitude) / h);
                zoom = dpp > 0 ? (float) (Math.log(360 / (256 * dpp)) / Math.log(2)) : maxZoom;
            }
            camera = at(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom);
        }
        refresh();
    }

    /**
     * Tilt and bearing always come out 0 here, while the SDK applies those of the update.
     */
    private CameraPosition at(LatLng target, float zoom) {
        return new CameraPosition(target, Math.max(3, Math.min(maxZoom, zoom)), 0, 0);
    }

    public Projection getProjection() { return new Projection(camera, view.getWidth(), view.getHeight()); }

    public void setInfoWindowAdapter(InfoWindowAdapter a) { adapter = a; }
    public InfoWindowAdapter getInfoWindowAdapter() { return adapter; }
    public void setOnMapClickListener(OnMapClickListener l) { clickListener = l; }

    public void setOnMapLoadedListener(final OnMapLoadedListener l) {
        loadedListener = l;
        if (loaded && l != null) view.post(l::onMapLoaded);
    }

    void loaded() { // posted by MapView after its first layout
        loaded = true;
        if (loadedListener != null) loadedListener.onMapLoaded();
    }

    // Stand-in only: redraws the MapView after a change
    public void refresh() { view.postInvalidate(); }
}
