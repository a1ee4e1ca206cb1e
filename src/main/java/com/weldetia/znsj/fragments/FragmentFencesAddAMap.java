/*
 * Shows a device's position on an AMap map and lets the user draw a polygon fence by tapping
 * points. When a latlng string is passed in, it only displays that saved fence instead. With no
 * latlng, setViewOnly(false) requests the device location and turns on map taps; ondeal10015
 * places a marker for the device and centres the camera. onMapClick collects points in list and
 * redraws the polygon from the third point on. The create button asks for a name, submit posts the
 * points as a longitude,latitude string, and ondeal10016 switches screens on success. The MapView
 * lifecycle is forwarded from the fragment's own lifecycle methods.
 */
package com.weldetia.znsj.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

//设置电子围栏
public class FragmentFencesAddAMap extends Fragment implements View.OnClickListener, AMap.OnMapClickListener {

    /**
     * Comma-separated longitude,latitude pairs from the arguments; empty means edit mode, and any
     * other value means view-only mode.
     */
    private String latlng = "";
    private String stb_id = "";
    private MapView mMapView = null;
    private AMap aMap = null;
    private LoadingDialog dialog = null;

    private Marker mMarker = null;

    /**
     * Reused for parsing; its pattern is set just before each parse in ondeal10015.
     */
    private SimpleDateFormat simple = new SimpleDateFormat();

    /**
     * Points of the fence being drawn or shown, in tap order, which is also the polygon's vertex
     * order.
     */
    private ArrayList<LatLng>  list=new ArrayList<LatLng>();
    private PolygonOptions polygonOption=null;
    /**
     * The polygon currently on the map, kept so it can be removed before a new one is drawn.
     */
    private Polygon fence=null;
    private Button createButton=null;
    private Button redrawButton=null;

    private EditText FenceNameText=null;


    private String PREFS_NAME = "com.evderen.znsj";
    private SharedPreferences sp=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        sp=this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        stb_id = getArguments().getString("stb_id");
        latlng = getArguments().getString("latlng", "");

        View     view = inflater.inflate(R.layout.fragment_fences_add_amap, container, false);
        mMapView = view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        // Caps zoom at 16; the camera move in ondeal10015 uses zoom 15, within that limit.
        aMap.setMaxZoomLevel(16);

        createButton=view.findViewById(R.id.id_createfence_button);
        redrawButton=view.findViewById(R.id.id_redrawfence_button);

        createButton.setOnClickListener(this);
        redrawButton.setOnClickListener(this);

        // Stays disabled until onMapClick has collected three points.
        createButton.setEnabled(false);

        if (latlng.equals("")) {
            setViewOnly(false);
        } else {
            setViewOnly(true);
        }

        list.clear();

        // The saved fence is drawn only after the map has loaded, since showPolygon moves the
        // camera to fit the fence's bounds.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                if (!latlng.equals("")) {
                    showPolygon(latlng);
                }
            }
        });
        return view;
    }

    /**
     * Passing false means the fence is being edited, not only viewed.
     */
    private void setViewOnly(boolean viewOnly) {
        if (!viewOnly) {
            dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_loading);
            dialog.show();

            String cmd = "CmdId=00015&stb_id=" + stb_id;
            EventBus.getDefault().post(cmd, "execapi");

            // Map taps are only listened to in edit mode, so a fence shown in view-only mode
            // cannot be changed.
            aMap.setOnMapClickListener(this);

            createButton.setVisibility(View.VISIBLE);
            redrawButton.setVisibility(View.VISIBLE);

        } else {
            createButton.setVisibility(View.GONE);
            redrawButton.setVisibility(View.GONE);
        }
    }

    @Subcriber(tag = "deal10015")
    private void ondeal10015(JSONObject jobject) {
        dialog.dismiss();
        try {
            double latitude = Double.parseDouble(jobject.getString("latitude"));
            double longitude = Double.parseDouble(jobject.getString("longitude"));
            // The 'T' separator is replaced so the text fits the yyyy-MM-dd HH:mm:ss pattern set
            // below. Any parse or missing-key failure lands in the catch, and no marker is added.
            String reportTime = jobject.getString("reporttime").replace('T', ' ');
            String issleep = jobject.getString("issleep");

            simple.applyPattern("yyyy-MM-dd HH:mm:ss");
            Date reportTimeDate = simple.parse(reportTime);
            Date now = new Date();

            MarkerOptions markerOption = new MarkerOptions();

            markerOption.position(new LatLng(latitude, longitude));
            // Age of the last report, in seconds.
            long sec = (now.getTime() - reportTimeDate.getTime()) / 1000;

            // An issleep of "1" picks one online icon and any other value picks the other; the age
            // check below can override either.
            if (issleep.trim().equals("1")) {
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online));
            } else {
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));
            }
            // 3600 / 4 is 900 seconds. A report 1200 seconds old shows the offline icon, while one
            // 600 seconds old keeps the icon chosen above.
            if (sec > 3600 / 4) {
                markerOption.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_offline));
            }
            mMarker = aMap.addMarker(markerOption);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(latitude, longitude), 15, 0, 0));
            aMap.animateCamera(cameraUpdate);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPolygon(String latlng) {
        // Values alternate longitude then latitude, so the array needs an even length. For
        // example, "120.1,30.2,120.3,30.2,120.2,30.4" gives three points with latitudes 30.2, 30.2
        // and 30.4. The order is swapped below because LatLng takes latitude first.
        String[] strArray = latlng.split(",");

        list.clear();

        for (int i = 0; i < strArray.length; i += 2) {
            double longitude = Double.parseDouble(strArray[i]);
            double latitude = Double.parseDouble(strArray[i + 1]);
            list.add(new LatLng(latitude, longitude));
        }

        // Removes any earlier polygon so only one is on the map.
        if (fence != null) {
            fence.remove();
        }

        polygonOption = new PolygonOptions();
        for (int i = 0; i < list.size(); i++) {
            polygonOption.add(list.get(i));
        }
        polygonOption.strokeColor(getResources().getColor(R.color.blue));
        polygonOption.strokeWidth(5);
        polygonOption.fillColor(getResources().getColor(R.color.blue));

        fence = aMap.addPolygon(polygonOption);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : list) {
            builder = builder.include(latLng);
        }
        LatLngBounds bounds = builder.build();
        // Fits all points in view with 1 pixel of padding.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 1));
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
        mMapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView keeps its own state in the same bundle.
        mMapView.onSaveInstanceState(outState);


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_createfence_button) {
                // Fewer than three points cannot form a polygon, so the tap does nothing.
                if (list.size() < 3) {
                    return;
                }
                // A fresh EditText is made for each dialog, and submit reads the name from it when
                // confirm is pressed.
                FenceNameText=new EditText(this.getActivity());

                new AlertDialog.Builder(this.getActivity()).setTitle(getResources().getString(R.string.inputfencename))
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setView(FenceNameText)
                        .setPositiveButton(getResources()
                                .getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submit();
                            }
                        }).setNegativeButton(getResources().getString(R.string.negtive), null).show();

        } else if (id == R.id.id_redrawfence_button) {
                list.clear();
                if (fence != null) {
                    fence.remove();
                }
                fence = null;
                // aMap.clear also removes the device marker and all tap markers, so the location
                // is requested again below to put the device marker back.
                aMap.clear();
                createButton.setEnabled(false);
                createButton.setBackgroundResource(R.drawable.button_grey_normal);

                String cmd = "CmdId=00015&stb_id=" + stb_id;
                EventBus.getDefault().post(cmd, "execapi");

                aMap.setOnMapClickListener(this);
        }
    }

    private  void submit(){
        String   fenceName= FenceNameText.getText().toString();

        String latlng = "";
        for (int i = 0; i < list.size(); i++) {
            LatLng latLng = list.get(i);
            // Each point adds a leading comma, so two points give ",lng1,lat1,lng2,lat2", and the
            // substring below drops the first character. The order matches what showPolygon
            // parses.
            latlng = latlng + "," + latLng.longitude + "," + latLng.latitude;
        }
        if (latlng.length() > 0) latlng = latlng.substring(1);

        // Defaults to "0" when no user_id is stored.
        String user_id=sp.getString("user_id","0");

        // The fence name is percent-encoded, so characters such as '&' or '=' stay in the name.
        String cmd = "CmdId=00016&stb_id=" + stb_id + "&latlngstr=" + latlng + "&fence_name="+Uri.encode(fenceName)+"&user_id="+user_id;
        EventBus.getDefault().post(cmd, "execapi");

        dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_loading);
        dialog.show();
    }


    @Subcriber(tag = "deal10016")
    private void ondeal10016(JSONObject jobject) {
        dialog.dismiss();
        try {
            String res = jobject.getString("res");
            if (res.equals("1")) {
                // Posts "14" on setfragment, the same value FragmentMain posts for its fences
                // button.
                EventBus.getDefault().post("14", "setfragment");
            } else {
                dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_show, R.string.commitfail);
                dialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A reply without a result is a failure too.
            dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_show, R.string.commitfail);
            dialog.show();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Each tap adds a vertex and a marker, including the first two, before any polygon exists.
        list.add(latLng);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.mipmap.ic_home_map_point);
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(bitmap);
        aMap.addMarker(markerOptions);

        // From the third point on, the whole polygon is rebuilt from list, so after four taps the
        // shape has four vertices in tap order.
        if (list.size() >= 3) {
            if (fence != null) {
                fence.remove();
            }
            polygonOption = new PolygonOptions();
            for (int i = 0; i < list.size(); i++) {
                polygonOption.add(list.get(i));
            }
            polygonOption.strokeColor(getResources().getColor(R.color.blue));
            polygonOption.strokeWidth(5);
            polygonOption.fillColor(getResources().getColor(R.color.blue));

            fence = aMap.addPolygon(polygonOption);

            // Enabled only once a polygon exists; the redraw button disables it again.
            createButton.setEnabled(true);
            createButton.setBackgroundResource(R.drawable.button_login_selector);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tears down the MapView when the fragment's view is destroyed.
        mMapView.onDestroy();
    }
}
