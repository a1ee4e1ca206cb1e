/*
 * Shows a device's recorded track on an AMap map for a chosen time window and plays it back with a
 * moving marker. All server traffic goes through EventBus: queries are posted under "execapi", and
 * parsed replies come back under "deal10012" (the latest position, used to centre the camera) and
 * "deal10044" (one page of track points). Each page is added to the shared JSONArray `array`,
 * redrawn as a blue polyline and handed to the SmoothMoveMarker, and the next page is requested
 * from the last point's gpstime; an empty page ends paging and starts playback. While playing, the
 * move listener posts "movenext", and getinfowindows fills the info window from the point at
 * traceindex.
 */
package com.weldetia.znsj.fragments;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.weldetia.znsj.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentTrailAMap extends Fragment implements View.OnClickListener {

    private MapView mMapView = null;
    private AMap aMap = null;
    /**
     * Device id taken from the fragment arguments and placed in every query string.
     */
    private String stb_id = "";

    private TextView startTextView = null;
    private TextView endTextView = null;
    private Button searchButton = null;


    /**
     * The two time fields show dates in this form, and the search query is built from that text,
     * so the field text is what the server receives.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * tagindex, set in onClick just before the picker opens, tells this callback whether the
     * chosen date is the start (0) or the end (1) of the window.
     */
    private SlideDateTimeListener listener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {
            if (tagindex == 0) {
                starttime = date;
                startTextView.setText(format.format(starttime));
            } else if (tagindex == 1) {
                endtime = date;
                endTextView.setText(format.format(endtime));
            }
        }
    };

    private Date starttime = null;
    private Date endtime = null;

    private int tagindex = 0;

    private LoadingDialog dialog = null;


    private LatLng center = null;

    /**
     * Every track point collected so far for the current search; null means no page has arrived
     * yet, so the next reply replaces it instead of appending to it.
     */
    private JSONArray array = null;

    private Polyline polyline = null;
    /**
     * Reused buffer of map points, cleared and rebuilt from all of `array` on every page.
     */
    private List<LatLng> tmppts = new ArrayList<LatLng>();

    /**
     * Index into `array` of the point whose details the info window shows; the move listener
     * updates it during playback, and the value 1200000 blocks further paging.
     */
    private int traceindex = 0;

    private Thread myThread = null;

    /**
     * Marker that anchors the info window; created on the first point shown and removed when a new
     * search starts.
     */
    private Marker marker = null;
    /**
     * One shared info-window view: the adapter returns it, and movepoint and getinfowindows write
     * its text fields before the window is shown.
     */
    private View inforwindow = null;
    private LayoutInflater layoutInflater = null;
    private TextView stb_name_TextView = null;
    private TextView reporttime_TextView = null;
    private TextView siteNumberTextView = null;
    private ImageView gsmImageView = null;
    private String stb_name = "";
    private SmoothMoveMarker smoothMarker = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        View view = inflater
                .inflate(R.layout.fragments_trail_amap, container, false);
        // 获取地图控件引用
        mMapView = view.findViewById(R.id.map);
        // 在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        // aMap has to exist before init runs, because init calls clear, which calls aMap.clear.
        aMap = mMapView.getMap();
        aMap.setMaxZoomLevel(16f);
        // This marker draws the moving icon during playback; its path and duration are set in
        // ondeal10044.
        smoothMarker = new SmoothMoveMarker(aMap);
        // 设置滑动的图标
        smoothMarker.setDescriptor(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));

        init();
        startTextView = view.findViewById(R.id.id_start_time);
        endTextView = view.findViewById(R.id.id_end_time);
        searchButton = view.findViewById(R.id.id_search);

        startTextView.setOnClickListener(this);
        endTextView.setOnClickListener(this);
        searchButton.setOnClickListener(this);

        // Default window is the last four hours: 4 * 3600 * 1000 = 14,400,000 ms before now.
        endtime = new Date();
        starttime = new Date(endtime.getTime() - 4 * 3600 * 1000);
        startTextView.setText(format.format(starttime));
        endTextView.setText(format.format(endtime));


        // Asks for the device's latest position; the reply arrives as "deal10012" and centres the
        // camera there.
        String cmdstr = "CmdId=00012&stb_id=" + stb_id;
        EventBus.getDefault().post(cmdstr, "execapi");

        return view;
    }

    /**
     * getArguments() must carry "stb_id" and "stb_name". The adapter always returns the shared
     * inforwindow view, and render is empty, so the text it shows is whatever movepoint or
     * getinfowindows last wrote into it.
     */
    public void init() {
        stb_id = getArguments().getString("stb_id");
        stb_name = getArguments().getString("stb_name");
        clear(stb_id);
        layoutInflater = LayoutInflater.from(getActivity());
        inforwindow = layoutInflater.inflate(
                R.layout.inforwindow_layout, null);
        aMap.setInfoWindowAdapter(new AMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker marker) {
                if (inforwindow == null) {
                    inforwindow = layoutInflater.inflate(
                            R.layout.inforwindow_layout, null);
                }
                render(marker, inforwindow);
                return inforwindow;
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }

            public void render(Marker marker, View view) {
            }
        });
    }

    /**
     * Removes every overlay from the map (track line, markers), records the device id and makes
     * the map view visible in front of its siblings.
     */
    public void clear(String sid) {
        aMap.clear();
        stb_id = sid;
        mMapView.setVisibility(View.VISIBLE);
        mMapView.bringToFront();
    }

    @Subcriber(tag = "deal10012")
    private void ondeal10012(JSONObject mjson) {
        // If either field is missing, the exception is printed, the value stays 0 and the camera
        // still moves, to latitude/longitude 0.
        double latitude = 0;
        double longitude = 0;
        try {
            latitude = mjson.getDouble("latitude");
            longitude = mjson.getDouble("longitude");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Zoom 15, tilt 0, bearing 0, centred on the reported position.
        CameraUpdate cu = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), 15, 0, 0));
        aMap.animateCamera(cu);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        mMapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onPause() {
        super.onPause();
        // While paused the fragment is off the bus, so replies posted in that time are not
        // delivered to it.
        EventBus.getDefault().unregister(this);
        mMapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 方法必须重写
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.id_start_time) {
            tagindex = 0;
            new SlideDateTimePicker.Builder(getFragmentManager())
                    .setListener(listener).setInitialDate(starttime)
                    .setIs24HourTime(true).build().show();
        } else if (id == R.id.id_end_time) {
            tagindex = 1;
            new SlideDateTimePicker.Builder(getFragmentManager())
                    .setListener(listener).setInitialDate(endtime)
                    .setIs24HourTime(true).build().show();
        } else if (id == R.id.id_search) {
            // A window longer than 24 hours (86,400,000 ms) only shows a tip and sends nothing;
            // for example 09:00 to 09:01 the next day is 24h 1m and is refused, while exactly 24
            // hours passes.
            if (endtime.getTime() - starttime.getTime() > 24 * 3600 * 1000) {
                dialog = new LoadingDialog(getContext(),
                        R.layout.view_tips_show, R.string.timetoolong);
                dialog.show();
                return;
            }

            // Resetting to 0 also clears the 1200000 value left by stoptrail, so paging works
            // again for this search.
            traceindex = 0;
            // Spaces become %20 and ":00" adds seconds, so a field showing "yyyy-MM-dd HH:mm" is
            // sent as "yyyy-MM-dd%20HH:mm:00"; currenttime is empty, which asks for the first
            // page.
            String cmdstr = "CmdId=00044&stb_id=" + stb_id + "&starttime="
                    + startTextView.getText().toString().replace(" ", "%20")
                    + ":00&endtime="
                    + endTextView.getText().toString().replace(" ", "%20")
                    + ":00&currenttime=";
            EventBus.getDefault().post(cmdstr, "execapi");
            // This loading dialog is dismissed when the first "deal10044" reply arrives.
            dialog = new LoadingDialog(getContext(),
                    R.layout.view_tips_loading);
            dialog.show();
            // The button stays disabled until an empty page or a "moveover" event re-enables it.
            searchButton.setEnabled(false);
            if (marker != null) {
                marker.remove();
            }
            marker = null;
            // A new search ends the previous playback and removes its line.
            smoothMarker.stopMove();
            if (polyline != null) {
                polyline.remove();
            }
            // Nulling `array` makes the first reply for this search start a new list instead of
            // extending the old track.
            array = null;
            myThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (traceindex <= array.length() - 1) {
                            Thread.sleep(180);
                            EventBus.getDefault().post("movepoint", "movepoint");
                            traceindex += 1;
                        }
                        traceindex = 0;
                        array = null;
                        EventBus.getDefault().post("moveover", "moveover");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subcriber(tag = "deal10044")
    private void ondeal10044(JSONObject mjson) {
        // `dialog` is not null here because a search always creates one before the request goes
        // out.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        try {
            JSONArray tmparray = mjson.getJSONArray("list");
            if (array == null) {
                array = tmparray;
                // An empty first page shows the "no traces" tip; paging then stops in the
                // empty-page branch below.
                if (array.length() == 0) {
                    dialog = new LoadingDialog(getActivity(),
                            R.layout.view_tips_show, R.string.notraces);
                    dialog.show();
                }
            } else {
                for (int i = 0; i < tmparray.length(); i++) {
                    array.put(tmparray.getJSONObject(i));
                }
            }

            // 加载更多
            if (tmparray.length() > 0 && traceindex != 1200000) {
                // The next request repeats the same window with currenttime set to the last
                // collected point's gpstime, so each page continues from where the previous one
                // ended.
                JSONObject jo = array.getJSONObject(array.length() - 1);
                String cmdstr = "CmdId=00044&stb_id=" + stb_id + "&starttime="
                        + startTextView.getText().toString().replace(" ", "%20")
                        + ":00&endtime="
                        + endTextView.getText().toString().replace(" ", "%20")
                        + ":00&currenttime="
                        + jo.getString("gpstime").replace(" ", "%20");

                EventBus.getDefault().post(cmdstr, "execapi");
            }

            // An empty page marks the end of paging: the search button is re-enabled and playback
            // starts over the points collected so far, if there are any.
            if (tmparray.length() == 0) {
                searchButton.setEnabled(true);
                if (array.length() > 0) {
                    smoothMarker.startSmoothMove();
                }
                return;
            }

            // The whole line is redrawn from every point collected so far, not only from the new
            // page.
            if (polyline != null) {
                polyline.remove();
            }
            tmppts.clear();
            for (int i = 0; i < array.length(); i++) {
                LatLng tmplatlng = new LatLng(array.getJSONObject(i).getDouble(
                        "latitude"), array.getJSONObject(i).getDouble(
                        "longitude"));
                tmppts.add(tmplatlng);
            }
            PolylineOptions plo = new PolylineOptions();
            plo.setPoints(tmppts);
            polyline = aMap.addPolyline(plo);
            polyline.setColor(Color.BLUE);
            polyline.setWidth(Globle.Dp2Px(getActivity(), 5));
            // drivePoint is the first point itself. The index found for it is where drivePoint is
            // written back, and the marker's path runs from that index to the end of the list.
            LatLng drivePoint = tmppts.get(0);
            Pair<Integer, LatLng> pair = SpatialRelationUtil.calShortestDistancePoint(tmppts, drivePoint);
            tmppts.set(pair.first, drivePoint);
            List<LatLng> passedPath = tmppts.subList(pair.first, tmppts.size());
            smoothMarker.setPoints(passedPath);
            // 设置滑动的总时间
            smoothMarker.setTotalDuration(tmppts.size() / 6);
            // 设置滑动监听
            smoothMarker.setMoveListener(new SmoothMoveMarker.MoveListener() {
                @Override
                public void move(double distance) {
                    // traceindex is copied from the marker's current path index before "movenext"
                    // is posted, so the info window reads the matching entry of `array`.
                    Marker marker = smoothMarker.getMarker();
                    int index = smoothMarker.getIndex();
                    traceindex = index;
                    EventBus.getDefault().post(marker.getPosition(), "movenext");
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subcriber(tag = "movepoint")
    private void movepoint(String str) {
        try {
            JSONObject jo = array.getJSONObject(traceindex);
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions
                        .position(
                                new LatLng(jo.getDouble("latitude"), jo
                                        .getDouble("longitude")))
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ico_stb_online_active));
                markerOptions.title("" + traceindex);
                marker = aMap.addMarker(markerOptions);
            } else {
                LatLng pt = new LatLng(jo.getDouble("latitude"), jo
                        .getDouble("longitude"));
                marker.setPosition(pt);
            }
            Point mapScreenPoint = aMap.getProjection().toScreenLocation(
                    marker.getPosition());
            // If the point is outside the map view's bounds, the camera recentres on it and keeps
            // the current zoom, tilt 0, bearing 0.
            if (mapScreenPoint.x < 0 || mapScreenPoint.x > mMapView.getWidth()
                    || mapScreenPoint.y < 0
                    || mapScreenPoint.y > mMapView.getHeight()) {
                float zoomlevel = aMap.getCameraPosition().zoom;
                CameraUpdate cu = CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(marker
                                .getPosition(), zoomlevel, 0, 0));
                aMap.animateCamera(cu);
            }
            stb_name_TextView = inforwindow
                    .findViewById(R.id.id_stb_name);
            reporttime_TextView = inforwindow
                    .findViewById(R.id.id_reporttime);
            siteNumberTextView = inforwindow
                    .findViewById(R.id.id_site_num);
            gsmImageView = inforwindow.findViewById(R.id.id_gsm_num);

            String reporttime = jo.getString("gpstime");
            String sitenum = jo.getString("sitenum");

            stb_name_TextView.setText(stb_name);
            // Characters 5 to 18 of gpstime are kept: for a value shaped "yyyy-MM-dd HH:mm:ss"
            // this leaves "MM-dd HH:mm:ss".
            reporttime_TextView.setText(reporttime.substring(5, 19));
            siteNumberTextView.setText(sitenum);
            // The signal value is grouped in sixes: 0–5 gives level1, 6–11 level2, 12–17 level3,
            // 18–23 level4, 24–29 level5, and 30 or more level6.
            int gsmindex = Integer.parseInt(jo.getString("gsmnum")) / 6;
            if (gsmindex == 0) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level1);
            } else if (gsmindex == 1) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level2);
            } else if (gsmindex == 2) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level3);
            } else if (gsmindex == 3) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level4);
            } else if (gsmindex == 4) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level5);
            } else {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Subcriber(tag = "movenext")
    void getinfowindows(LatLng latLng) {
        try {
            if (marker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                // Alpha 0 makes this marker invisible: the smooth-moving icon shows the motion,
                // and this marker only carries the info window to the current position.
                markerOptions.position(latLng)
                        .icon(BitmapDescriptorFactory
                                .fromResource(R.mipmap.ico_stb_online_active))
                        .alpha(0);
                markerOptions.title("" + traceindex);
                marker = aMap.addMarker(markerOptions);
            } else {
                marker.setPosition(latLng);
            }
            Point mapScreenPoint = aMap.getProjection().toScreenLocation(marker.getPosition());
            if (mapScreenPoint.x < 0 || mapScreenPoint.x > mMapView.getWidth()
                    || mapScreenPoint.y < 0
                    || mapScreenPoint.y > mMapView.getHeight()) {
                float zoomlevel = aMap.getCameraPosition().zoom;
                CameraUpdate cu = CameraUpdateFactory
                        .newCameraPosition(new CameraPosition(marker
                                .getPosition(), zoomlevel, 0, 0));
                aMap.animateCamera(cu);
            }

            // traceindex was set by the move listener just before this event was posted.
            JSONObject jo = array.getJSONObject(traceindex);
            stb_name_TextView = inforwindow
                    .findViewById(R.id.id_stb_name);
            reporttime_TextView = inforwindow
                    .findViewById(R.id.id_reporttime);
            siteNumberTextView = inforwindow
                    .findViewById(R.id.id_site_num);
            gsmImageView = inforwindow.findViewById(R.id.id_gsm_num);

            String reporttime = jo.getString("gpstime");
            String sitenum = jo.getString("sitenum");

            stb_name_TextView.setText(stb_name);
            reporttime_TextView.setText(reporttime.substring(5, 19));
            siteNumberTextView.setText(sitenum);
            int gsmindex = Integer.parseInt(jo.getString("gsmnum")) / 6;
            if (gsmindex == 0) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level1);
            } else if (gsmindex == 1) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level2);
            } else if (gsmindex == 2) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level3);
            } else if (gsmindex == 3) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level4);
            } else if (gsmindex == 4) {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level5);
            } else {
                gsmImageView
                        .setImageResource(R.mipmap.fragment_state_sim_level6);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Opening the info window makes the adapter return inforwindow with the fields just filled
        // in.
        marker.showInfoWindow();
    }

    /**
     * Setting traceindex to 1200000 stops paging in ondeal10044; unregistering also drops all
     * further events for this fragment until onResume registers it again.
     */
    @Subcriber(tag = "stoptrail")
    private void stoptrail(String str) {
        traceindex = 1200000;
        EventBus.getDefault().unregister(this);
    }

    @Subcriber(tag = "moveover")
    private void moveover(String str) {
        // Ends the disabled period that started with the search click.
        searchButton.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The map view is released together with the fragment's view.
        mMapView.onDestroy();
    }

}
