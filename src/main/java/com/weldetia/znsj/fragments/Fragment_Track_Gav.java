/*
 * Follows one device, named by the stb_id argument, on an AMap map. A timer posts a heartbeat
 * event every 10 seconds, and each heartbeat posts a query string on the execapi tag. The answer
 * arrives on the deal10043 tag, and it moves a single marker, sets its icon and redraws the route.
 * EventBus carries both legs, so requests and answers only flow while this fragment is registered,
 * from onCreateView or onResume until onPause. The first readable answer creates the marker and
 * starts one reverse geocode, whose result fills the address text. Each answer installs a fresh
 * info window adapter holding that answer's values, and rendering that window is what draws the
 * route polyline.
 */
package com.weldetia.znsj.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evderen.utils.Globle;
import com.weldetia.znsj.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class Fragment_Track_Gav extends Fragment implements GeocodeSearch.OnGeocodeSearchListener {

    private MapView mMapView = null;
    private AMap aMap = null;
    private String stb_id = "";
    /**
     * The single device marker. It stays null until the first readable answer, which is how
     * ondeal10043 tells a first answer from a later one.
     */
    private Marker mMarker = null;
    private JSONObject current_obj = null;
    /**
     * Shared parser whose pattern is re-applied before every parse.
     */
    private SimpleDateFormat simple = new SimpleDateFormat();
    /**
     * Start of the requested track. It is set only in init, so every heartbeat query asks from
     * that same moment.
     */
    private String starttime = "";
    /**
     * Current route line, removed and replaced on every info window render.
     */
    private Polyline polyline = null;
    /**
     * Point buffer reused for the route and cleared before each rebuild.
     */
    private List<LatLng> tmppts = new ArrayList<>();
    private TextView addressTextView = null;
    private LayoutInflater layoutInflater = null;
    private TextView stb_name_TextView = null;
    private TextView reporttime_TextView = null;
    private TextView siteNumberTextView = null;
    private ImageView gsmImageView = null;

    private JSONArray array = null;
    private TimerTask timerTask = null;
    private Timer timer = null;

    private GeocodeSearch geocodeSearch = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        // This listener receives the reverse geocode started for the first marker.
        geocodeSearch = new GeocodeSearch(getActivity());
        geocodeSearch.setOnGeocodeSearchListener(this);
        View view = inflater.inflate(R.layout.fragment_stb_track_amap, container, false);
        addressTextView = view.findViewById(R.id.id_address);

        mMapView = view.findViewById(R.id.map);
        // The MapView needs its lifecycle calls forwarded, and onCreate must run before getMap in
        // init.
        mMapView.onCreate(savedInstanceState);
        init();
        return view;
    }

    private void init() {
        aMap = mMapView.getMap();
        // Zoom is capped at 16, and the starting level of 15.5 keeps whatever target the camera
        // already has.
        aMap.setMaxZoomLevel(16.0f);
        CameraUpdate update = CameraUpdateFactory
                .newCameraPosition(new CameraPosition(aMap.getCameraPosition().target, 15.5f, 0, 0));
        aMap.animateCamera(update);

        starttime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        layoutInflater = LayoutInflater.from(getActivity());
        // The fragment must be created with arguments holding stb_id, because calling getString on
        // missing arguments throws.
        stb_id = this.getArguments().getString("stb_id");
        // The first request goes out at once, before the timer's first tick.
        clear(stb_id);
        mMarker = null;
        // Poll the track data every 10 seconds
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                EventBus.getDefault().post("heartbeat", "heartbeat");
            }
        };
        // The first poll fires after 1 second, then every 10 seconds, until onDestroyView cancels
        // the timer.
        timer.schedule(timerTask, 1000, 10000);
    }

    /**
     * Each tick re-sends the same query, using the stb_id stored by the last clear call.
     */
    @Subcriber(tag = "heartbeat")
    private void heartbeat(String info) {
        clear(stb_id);
    }

    public void clear(String stb_id) {
        this.stb_id = stb_id;
        // Spaces in starttime become %20 so the value survives as one query parameter, for example
        // a date, a space and a time become date%20time.
        String str = "CmdId=00043&stb_id=" + stb_id + "&starttime=" + starttime.replace(" ", "%20");
        EventBus.getDefault().post(str, "execapi");
        // Keeps the map above its sibling views in the layout.
        mMapView.bringToFront();
    }


    /**
     * Handles one track answer. It reads the device fields, places or moves the marker, recentres
     * the camera and swaps in an info window adapter bound to this answer.
     */
    @Subcriber(tag = "deal10043")
    private void ondeal10043(JSONObject obj) {
        current_obj = obj;
        //解析
        String stb_name = "";
        String sitenum = "";
        String reporttime = "";
        // A one-element array, so the adapter below can rewrite the level while finalGsm_num keeps
        // the received value.
        int[] gsm_num = {0};

        if (mMarker == null) {

            stb_name = "";
            sitenum = "";
            reporttime = "";
            try {
                double latitude = Double.parseDouble(obj.getString("latitude"));
                double longitude = Double.parseDouble(obj.getString("longitude"));
                // Replacing T with a space lets the yyyy-MM-dd HH:mm:ss pattern below parse the
                // time.
                reporttime = obj.getString("reporttime").replace('T', ' ');
                String gpstime = obj.getString("gpstime").replace('T', ' ');
                stb_name = stb_name + obj.getString("stb_name");
                sitenum = sitenum + obj.getString("sitenum");
                String issleep = obj.getString("issleep");
                double prev_latitude = Double.parseDouble(obj.getString("prelatitude"));
                double prev_longitude = Double.parseDouble(obj.getString("prelongitude"));
                //增加标记
                MarkerOptions option = new MarkerOptions();
                option.position(new LatLng(latitude, longitude));
                option.title(stb_name);
                //绘制图标
                simple.applyPattern("yyyy-MM-dd HH:mm:ss");
                // Parsing happens before addMarker, so an unreadable time leaves mMarker null.
                Date des_time = simple.parse(reporttime);
                long diff = new Date().getTime() - des_time.getTime();
                long differ_sec = diff / 1000;
                // An issleep of "1" selects the plain online icon, and any other value selects the
                // active one. The offline check below can override either.
                if (issleep.trim().equals("1")) {
                    option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online));
                } else {
                    option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));
                }
                // No report for more than 15 minutes: offline
                if (differ_sec > 60 * 15) {
                    option.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_offline));
                }
                mMarker = aMap.addMarker(option);
                gsm_num[0] = Integer.parseInt(obj.getString("gsmnum"));
                //查询详细地址
                LatLonPoint point = new LatLonPoint(latitude, longitude);
                // Runs only on this first-answer path, so the address text shows the first
                // position and is not refreshed as the marker moves.
                RegeocodeQuery regeocodeQuery = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
                geocodeSearch.getFromLocationAsyn(regeocodeQuery);
            } catch (JSONException exception) {
                exception.printStackTrace();
            } catch (ParseException exception) {
                exception.printStackTrace();
            }

        } else {

            stb_name = "";
            sitenum = "";
            reporttime = "";
            try {
                double latitude = Double.parseDouble(obj.getString("latitude"));
                double longitude = Double.parseDouble(obj.getString("longitude"));
                reporttime = obj.getString("reporttime").replace("T", " ");
                String gpstime = obj.getString("gpstime").replace("T", " ");
                stb_name = stb_name + obj.getString("stb_name");
                sitenum = sitenum + obj.getString("sitenum");
                gsm_num[0] = Integer.parseInt(obj.getString("gsmnum"));
                String issleep = obj.getString("issleep");
                // The position is set before the time is parsed, so an answer with an unreadable
                // time still moves the marker.
                mMarker.setPosition(new LatLng(latitude, longitude));

                //绘制图标
                simple.applyPattern("yyyy-MM-dd HH:mm:ss");
                Date des_time = null;
                try {
                    des_time = simple.parse(reporttime);
                } catch (ParseException exception) {
                    exception.printStackTrace();
                    // An unreadable time drops the rest of this response, as for the first one.
                    return;
                }
                long diff = new Date().getTime() - des_time.getTime();
                long differ_sec = diff / 1000;


                if (issleep.trim().equals("1")) {
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online));
                } else {
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));
                }
                // No report for more than 15 minutes: offline
                if (differ_sec > 60 * 15) {
                    mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_offline));
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        // No marker yet: this first response could not be read, and the next one tries again.
        if (mMarker == null) {
            return;
        }
        // Recentres on the marker but keeps the zoom the user has chosen.
        float zoom = aMap.getCameraPosition().zoom;
        CameraUpdate update = CameraUpdateFactory
                .newCameraPosition(new CameraPosition(mMarker.getPosition(), zoom, 0, 0));
        aMap.animateCamera(update);
        // Copies captured by the adapter. Each answer installs a new adapter, so the window always
        // shows the latest answer.
        final String finalStb_name = stb_name;
        final String finalReporttime = reporttime;
        final String finalSitenum = sitenum;
        final int finalGsm_num = gsm_num[0];
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {
            View infoWindow = null;

            @Override
            public View getInfoWindow(Marker marker) {
                if (infoWindow == null) {
                    // Inflated once per adapter, which means once per answer, and reused for later
                    // renders.
                    infoWindow = layoutInflater.inflate(R.layout.inforwindow_layout, null);
                }
                render(marker, infoWindow);
                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            public void render(Marker marker, View view) {
                stb_name_TextView = view.findViewById(R.id.id_stb_name);
                stb_name_TextView.setText(finalStb_name);
                reporttime_TextView = view.findViewById(R.id.id_reporttime);
                // Drops the year and its dash from the yyyy-MM-dd HH:mm:ss text, leaving month
                // through seconds. A shorter time string would throw here.
                reporttime_TextView.setText(finalReporttime.substring(5, 19));
                siteNumberTextView = view.findViewById(R.id.id_site_num);
                siteNumberTextView.setText(finalSitenum);
                gsmImageView = view.findViewById(R.id.id_gsm_num);
                // Map the signal value onto a level, rounding up in steps of 6; each render starts
                // from this response's value.
                gsm_num[0] = finalGsm_num;
                // Integer division by 6, rounded up. For example, 14 gives 2 remainder 2, so 3 and
                // the level4 image; 12 gives exactly 2 and level3; 0 gives level1; anything above
                // 30 gives level6.
                if (gsm_num[0] % 6 > 0) {
                    gsm_num[0] = Math.round(gsm_num[0] / 6) + 1;
                } else {
                    gsm_num[0] = Math.round(gsm_num[0] / 6);
                }
                if (gsm_num[0] == 0) {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level1);
                } else if (gsm_num[0] == 1) {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level2);
                } else if (gsm_num[0] == 2) {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level3);
                } else if (gsm_num[0] == 3) {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level4);
                } else if (gsm_num[0] == 4) {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level5);
                } else {
                    gsmImageView.setImageResource(R.mipmap.fragment_state_sim_level6);
                }
                //绘制线路
                try {
                    // The route comes from the list array of this answer and is rebuilt on every
                    // render.
                    array = obj.getJSONArray("list");
                    if (polyline != null) {
                        polyline.remove();
                    }
                    tmppts.clear();
                    for (int i = 0; i < array.length(); i++) {
                        double latt = array.getJSONObject(i).getDouble("latitude");
                        double lonn = array.getJSONObject(i).getDouble("longitude");
                        LatLng tmp = new LatLng(latt, lonn);
                        tmppts.add(tmp);
                    }
                    // With fewer than two points no line is added, and the previous line has
                    // already been removed, so the map shows no route.
                    if (tmppts.size() >= 2) {
                        PolylineOptions options = new PolylineOptions();
                        options.setPoints(tmppts);
                        polyline = aMap.addPolyline(options);
                        polyline.setColor(Color.BLUE);
                        polyline.setWidth(Globle.Dp2Px(getActivity(), 3));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Showing the window calls getInfoWindow, which renders the texts and draws the route.
        mMarker.showInfoWindow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after a pause, because onPause unregisters.
        EventBus.getDefault().register(this);
        mMapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, heartbeats still fire but this fragment neither sends requests nor
        // receives answers.
        EventBus.getDefault().unregister(this);
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled here as well as in onDestroyView.
        timerTask.cancel();
        timer.cancel();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can store its own state.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the map together with the fragment's view.
        mMapView.onDestroy();
        // The poll timer is started with the view, so it stops with it.
        timerTask.cancel();
        timer.cancel();
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // Shows the formatted address of the first marker position. A failed search (1000 is
        // success) or one without an address leaves the text as it is.
        if (rCode != 1000 || result == null || result.getRegeocodeAddress() == null) {
            return;
        }
        // getFormatAddress gives the whole address as one formatted string.
        String address = result.getRegeocodeAddress().getFormatAddress();
        addressTextView.setText(address);
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }
}
