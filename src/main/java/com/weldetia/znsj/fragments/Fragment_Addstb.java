/*
 * Form for adding a device to the logged-in user, with a name, an IMEI and a plate number. The
 * IMEI can also be filled by scanning: the scan icon asks for camera permission and opens
 * CaptureActivity, and a "com.evderen.getQrCode" broadcast carrying the extra "qrcode" is caught
 * by QRRecver and written into the IMEI field. Submit checks the fields and posts command 00006
 * under "execapi"; the "deal10006" reply is turned into a tip dialog. The receiver is registered
 * from onCreateView until onDestroyView, and the EventBus registration lasts from onCreateView
 * until onDestroy.
 */
package com.weldetia.znsj.fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.client.android.CaptureActivity;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class Fragment_Addstb extends Fragment implements View.OnClickListener {

	private QRRecver receiver;

	private ImageView qrscanview = null;

	private EditText stb_name_edit = null;
	private EditText imei_edit = null;
	private EditText stb_car_num = null;
	private Button submitButton = null;

	private LoadingDialog dialog = null;

	/**
	 * Preferences file that holds the logged-in "user_id"; if that key is missing, user_id is ""
	 * and is sent that way.
	 */
	private String PREFS_NAME = "com.evderen.znsj";
	private String user_id = "";

	private SharedPreferences sp = null;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		View view = inflater
				.inflate(R.layout.fragment_add_stb, container, false);
		sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
		qrscanview = view.findViewById(R.id.qrscan);
		qrscanview.setOnClickListener(this);

		imei_edit = view.findViewById(R.id.id_stb_imei);
		stb_name_edit = view.findViewById(R.id.id_stb_name);
		stb_car_num = view.findViewById(R.id.id_car_num);
		submitButton = view.findViewById(R.id.submitbutton);
		submitButton.setOnClickListener(this);

		receiver = new QRRecver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evderen.getQrCode");
		// onDestroyView unregisters this receiver.
		getActivity().registerReceiver(receiver, filter);

		// Runs after the fields are looked up, so each new view starts with an empty form.
		clear();
		return view;
	}

	@Override
	public void onClick(View view) {
		int vid = view.getId();
		if (vid == R.id.qrscan) {
			String[] permissions = {
					Manifest.permission.CAMERA,
			};
			// The scanner opens only after CAMERA is granted.
			AndPermission.with(this).runtime().permission(permissions)
					.onGranted(new Action<List<String>>() {
						@Override
						public void onAction(List<String> permissions) {
							Intent intent = new Intent(getActivity(), CaptureActivity.class);
							getActivity().startActivity(intent);
						}
					}).onDenied(new Action<List<String>>() {
				@Override
				public void onAction(@NonNull List<String> permissions) {
					AndPermission.hasAlwaysDeniedPermission(getActivity(), permissions);
				}
			}).start();


		} else if (vid == R.id.submitbutton) {
			submitNewStb();
		}
	}

	/**
	 * Fields are checked in the order name, IMEI, plate; the first empty one shows its hint and
	 * nothing is sent. trim() means input made only of spaces counts as empty.
	 */
	private void submitNewStb() {
		String stb_name = stb_name_edit.getText().toString().trim();
		String stb_imei = imei_edit.getText().toString().trim();
		String stb_car = stb_car_num.getText().toString().trim();

		if (stb_name.equals("")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.stb_name_hint);
			dialog.show();
			return;
		}

		if (stb_imei.equals("")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.stb_imei_hint);
			dialog.show();
			return;
		}

		if (stb_car.equals("")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.stb_car_num_hint);
			dialog.show();
			return;
		}

		// Values are percent-encoded, so spaces or & in the name or plate stay in their values.
		String cmdstr = "CmdId=00006&user_id=" + user_id + "&stb_name="
				+ Uri.encode(stb_name) + "&stb_imei=" + Uri.encode(stb_imei) + "&stb_carnum=" + Uri.encode(stb_car);
		EventBus.getDefault().post(cmdstr, "execapi");
	}

	public void clear() {
		stb_name_edit.setText("");
		imei_edit.setText("");
		stb_car_num.setText("");
	}

	// 接收命令返回
	@Subcriber(tag = "deal10006")
	private void ondeal10006(JSONObject mjson) {
		String res = "";
		try {
			res = mjson.getString("res").trim();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reply codes: 0 unknown IMEI, 2 already added, 3 failure, 4 success, which also switches
		// to fragment "3". Any other code, or none, is shown as a failure.
		if (res.equals("0")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.imeiunexist);
		} else if (res.equals("2")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.stbexist);
		} else if (res.equals("3")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.addstberror);
		} else if (res.equals("4")) {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.addstbok);
			EventBus.getDefault().post("3", "setfragment");
		} else {
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show, R.string.addstberror);
		}
		dialog.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Writes the scanned text into the IMEI field; if the broadcast has no "qrcode" extra, the
	 * field is left empty.
	 */
	class QRRecver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			imei_edit.setText(intent.getStringExtra("qrcode"));
		}
	}
}
