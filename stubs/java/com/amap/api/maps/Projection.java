// Stand-in for the AMap SDK's Projection: a linear projection with the camera target at the view's centre
// and 360 / (256 * 2^zoom) degrees per pixel.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /**
     * Latitude maps linearly here, unlike the SDK's Mercator projection, which stretches it away
     * from the equator.
     */
    private double degreesPerPixel() { return 360 / (256 * Math.pow(2, camera.zoom)); }

    public Point toScreenLocation(LatLng p) {
        double d = degreesPerPixel();
        return new Point((int) Math.round(width / 2.0 + (p.longitude - camera.target.longitude) / d),
                (int) Math.round(height / 2.0 - (p.latitude - camera.target.latitude) / d));
    }

    public LatLng fromScreenLocation(Point s) {
        double d = degreesPerPixel();
        return new LatLng(camera.target.latitude - (s.y - height / 2.0) * d, camera.target.longitude + (s.x - width / 2.0) * d);
    }
}
