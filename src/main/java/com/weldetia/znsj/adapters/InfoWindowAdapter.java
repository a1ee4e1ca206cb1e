/*
 * Declares two methods that each build a View for a given map Marker.
 */
package com.weldetia.znsj.adapters;

import android.view.View;

import com.amap.api.maps.model.Marker;

public interface InfoWindowAdapter {


        View getInfoWindow(Marker marker);

        View  getInfoContents(Marker marker);
}
