/*
 * Places each of the user's devices on an AMap map, using the same device-list command 00002 and
 * reply tag "deal10002" as the list view. For every entry it parses latitude, longitude and report
 * time, then adds a marker whose icon reflects sleep and offline state, plus a text label with the
 * device name. Entries with a nonzero latitude are gathered into a bounds builder so the camera
 * can be fitted to them. onResume, onPause, onSaveInstanceState and onDestroyView pass the
 * fragment lifecycle on to the MapView.
 */
package com.weldetia.znsj.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.TextOptions;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentAllStbsAMap extends Fragment{
	private LoadingDialog dialog = null;
	private SharedPreferences sp = null;
	private JSONArray array =  new JSONArray();
	private String PREFS_NAME = "com.evderen.znsj";
	private String user_id = "";
	private AMap amap = null;
	private Marker  mMarker=null;
	private MapView mMapView = null;
	private TextView inforwindow = null;
	private SimpleDateFormat simple = new SimpleDateFormat ();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
		sp = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
		Log.d("ContentValues", "user_id is "+user_id);
        View view = inflater.inflate(R.layout.fragment_all_stbs_amap, container,false);
		mMapView = view.findViewById(R.id.map);
		// The map view receives the saved state before the map object is fetched from it.
		mMapView.onCreate(savedInstanceState); 
		amap = mMapView.getMap();
	    // Report times come with a "T" between date and time, and ondeal10002 replaces it with a
	    // space so they match this pattern.
	    simple.applyPattern("yyyy-MM-dd HH:mm:ss");
		requestStbs();
	    return view;
	}

	public void requestStbs(){
		String cmd  = "CmdId=00002&user_id="+user_id;
		EventBus.getDefault().post(cmd, "execapi");
		dialog.show();
	}

	@Subcriber(tag = "deal10002")
	private void ondeal10002(JSONObject data){
		dialog.dismiss();
		float lat = 0.0f;
		float lon = 0.0f;
		String reporttime = "";
		// minutes without a report before a device counts as offline
		int offlinetime = 15;
		

		final LatLngBounds.Builder builder = new LatLngBounds.Builder();
		try {
			array = data.getJSONArray("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// A missing key or an unparsable number resets all three values. The entry is then
				// drawn at 0,0, and its empty time fails to parse below, which marks it offline.
				try {
					lat = Float.parseFloat(item.getString("latitude"));
					lon = Float.parseFloat(item.getString("longitude"));
					reporttime = item.getString("reporttime").replace("T", " ");
				} catch (Exception e) {
					lat = 0.0f;
					lon = 0.0f;
					reporttime = "";
				}
				// Only latitude is tested, so an entry with latitude 0 is left out of the camera
				// bounds even though it still gets a marker.
				if(lat != 0.0f){
					builder.include(new LatLng(lat,lon));
				}
				MarkerOptions optone = new MarkerOptions();
				optone.position(new LatLng(lat,lon));
				Date reptime = null;
				try {
					// On a parse failure, Date(0) makes the age below huge, so the device shows as
					// offline.
					reptime = simple.parse(reporttime);
				} catch (ParseException e) {
					e.printStackTrace();
					// no known report time: shown offline
					reptime = new Date(0);
				}
				// A missing "issleep" throws to the outer catch, and no later entries are drawn.
				String status = item.getString("issleep");
				Date now = new Date();
				// Age of the last report, converted from milliseconds to seconds.
				long diff = now.getTime() - reptime.getTime();
				diff = diff / 1000;

		    	optone.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));
				mMarker=amap.addMarker(optone);
		       // An issleep of "1" gets ico_stb_online, and any other value gets
		       // ico_stb_online_active. The offline check runs last and overrides both: a report
		       // 20 minutes old gives diff 1200, which is above 15*60 = 900, so the offline icon
		       // is shown.
		       if(status.trim().equals("1")){
		    	   mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online));
		       }else{
		    	   mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_online_active));
		       }
		       if(diff>offlinetime*60){
		    	   mMarker.setIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ico_stb_offline));
		       }

				TextOptions textOption = new TextOptions();
				textOption.backgroundColor(0xaaffff00);
				textOption.fontSize(24);
				textOption.fontColor(0xffff00ff);//设置字体颜色
				// The label is placed at the marker's position, so it follows the same 0,0
				// fallback.
				textOption.text(item.getString("stb_name")).rotate(0).position(mMarker.getPosition());
				amap.addText(textOption);
			}

			// With an empty list the camera is left where it is. Otherwise it animates to fit the
			// bounds with a padding of 6.
			if(array.length() > 0){
				final LatLngBounds bounds = builder.build();
				amap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 6)); 
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
	public void onDestroyView() {
		super.onDestroyView();
		// The map view is destroyed together with the fragment's view, not in onDestroy.
		mMapView.onDestroy();
	}
}
