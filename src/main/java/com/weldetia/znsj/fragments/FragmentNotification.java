package com.weldetia.znsj.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;
import com.weldetia.znsj.adapters.NotificationsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * The user's notifications (CmdId 00038); a tap posts the item on "showcontent".
 */
public class FragmentNotification extends Fragment implements AdapterView.OnItemClickListener {
	private String PREFS_NAME = "com.evderen.znsj";
	private LoadingDialog dialog;
	private NotificationsAdapter adapter = null;
	private JSONArray array = new JSONArray();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered per view and paired with the unregister in onDestroyView, since the view can
		// be rebuilt.
		EventBus.getDefault().register(this);
		SharedPreferences sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_notification, container, false);
		ListView listView = view.findViewById(R.id.notification_list_view);
		listView.setEmptyView(view.findViewById(R.id.notification_empty));
		array = new JSONArray();
		adapter = new NotificationsAdapter(array, getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
		dialog.show();
		// An empty user_id is sent when none is stored.
		EventBus.getDefault().post("CmdId=00038&user_id=" + sp.getString("user_id", ""), "execapi");
		return view;
	}

	@Subcriber(tag = "deal10038")
	private void ondeal10038(JSONObject data) {
		dialog.dismiss();
		try {
			// Replacing array keeps onItemClick indexing the same list the adapter shows. A reply
			// without a list keeps the old one.
			array = data.getJSONArray("list");
			adapter.setJsonArray(array);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// position maps straight to array because this list has no header view.
			EventBus.getDefault().post(array.getJSONObject(position), "showcontent");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		dialog.dismiss();
		EventBus.getDefault().unregister(this);
	}
}
