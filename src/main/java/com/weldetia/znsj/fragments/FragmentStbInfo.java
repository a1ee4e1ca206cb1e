/*
 * Shows a device's name, car number, IMEI and service time, and lets the user edit the name and
 * car number. On view creation it posts CmdId 00027 on "execapi", and ondeal10027 fills the views
 * from the reply. Submit posts CmdId 00028 with the edited values. ondeal10028 then shows a
 * confirmation, posts "0" on "setfragment" and sends CmdId 00002 for the stored user. Events
 * arrive only between onCreateView and onDestroyView.
 */
package com.weldetia.znsj.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentStbInfo extends Fragment implements View.OnClickListener {
	
	private String stb_id= "";
	private String user_id = "";
	private EditText stb_name_edittext = null;
	private EditText stb_car_name_edit = null;
	private TextView stb_imei_textview = null;
	private TextView stb_servicetime_textview = null;
	private Button submit = null;
	private LoadingDialog dialog = null;
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered on every view creation so the deal10027 and deal10028 replies reach this
		// instance, until onDestroyView unregisters.
		EventBus.getDefault().register(this);
		View view = inflater.inflate(R.layout.fragment_stb_info,container, false);
		sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
		stb_name_edittext = view.findViewById(R.id.id_stb_name);
		stb_imei_textview = view.findViewById(R.id.id_stb_imei);
		stb_car_name_edit = view.findViewById(R.id.id_car_num);
		stb_servicetime_textview = view.findViewById(R.id.id_service_time);
		stb_id = getArguments().getString("stb_id");
		submit = view.findViewById(R.id.submitbutton);
		submit.setOnClickListener(this);
		requestDatas();
		return view;
	}
	
	private void requestDatas() {
		String data = "CmdId=00027&stb_id="+stb_id;
		EventBus.getDefault().post(data,"execapi");
	}
	
	@Subcriber(tag="deal10027")
	private void ondeal10027(JSONObject jsonObject) {
		String stb_name = "";
		String stb_imei = "";
		String service_time = "";
		String stb_carnum = "";
		// All four fields are read before any view is set, so one missing field leaves every view
		// unchanged.
		try {
			stb_name = jsonObject.getString("stb_name");
			stb_imei = jsonObject.getString("stb_imei");
			service_time = jsonObject.getString("service_time");
			stb_carnum = jsonObject.getString("stb_carnum");
			stb_name_edittext.setText(stb_name);
			stb_imei_textview.setText(stb_imei);
			stb_car_name_edit.setText(stb_carnum);
			stb_servicetime_textview.setText(service_time);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		String nameString = stb_name_edittext.getText().toString().trim();
		// A name of only spaces counts as empty: a tip is shown and nothing is sent. The text
		// actually sent is not trimmed.
		if (nameString.length() == 0) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show,R.string.namenotnull);
			dialog.show();
			return;
		}
		// Uri.encode escapes spaces, "&", "=" and similar characters so that user text cannot
		// split the query string.
		String data = "CmdId=00028&stb_id="+stb_id+"&stb_name="+Uri.encode(stb_name_edittext.getText().toString())+"&stb_carnum="+Uri.encode(stb_car_name_edit.getText().toString());
		EventBus.getDefault().post(data,"execapi");
	}


	@Subcriber(tag="deal10028")
	private void ondeal10028(JSONObject jsonObject) {
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show,R.string.editok);
		dialog.show();
		// user_id is read again from the preferences so the request uses the id stored now.
		EventBus.getDefault().post("0","setfragment");
		user_id = sp.getString("user_id", "");
		String data = "CmdId=00002&user_id="+user_id;
		EventBus.getDefault().post(data,"execapi");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
}
