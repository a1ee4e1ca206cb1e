package com.weldetia.znsj.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One notification: title, send time and content of the "jsonobject" argument.
 */
public class FragmentNotificationContent extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_notification_content, container, false);
		// A missing or malformed argument leaves an empty object, and optString then gives empty
		// strings rather than throwing.
		JSONObject item = new JSONObject();
		try {
			item = new JSONObject(getArguments().getString("jsonobject", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) view.findViewById(R.id.notification_title)).setText(item.optString("title"));
		((TextView) view.findViewById(R.id.notification_time)).setText(item.optString("sendtime"));
		((TextView) view.findViewById(R.id.notification_content)).setText(item.optString("content"));
		return view;
	}
}
