// Stand-in for the AMap search SDK's GeocodeSearch (no geocoding server): a reverse-geocode query is answered on
// the main thread with rCode 1000 and an address text made from the queried point.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);
        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {}

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint p = query.getPoint();
        final RegeocodeResult result = new RegeocodeResult(query,
                new RegeocodeAddress(String.format(Locale.US, "位置 %.5f,%.5f", p.getLatitude(), p.getLongitude())));
        handler.post(() -> { if (listener != null) listener.onRegeocodeSearched(result, 1000); });
    }
}
