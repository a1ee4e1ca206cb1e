/*
 * Shows the alarm list for one device, whose stb_id comes from the fragment arguments, in a list
 * that supports pull-to-refresh and load-more. Requests go out as command strings on the event bus
 * tag "execapi", and the reply arrives on "deal10042", which is the command id with a leading 1.
 * requestAlarms and onRefresh ask from alarm_id 0 and mark the next reply as a replacement, while
 * onLoadMore asks from the last known alarm_id and marks the reply as an append. The isRefrash
 * flag is the only link between a request and its reply, so it must be set before the reply is
 * handled.
 */
package com.weldetia.znsj.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evderen.autoviews.xlistview.XListView;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;
import com.weldetia.znsj.adapters.AlarmsAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentAlarms extends Fragment implements AdapterView.OnItemClickListener,XListView.IXListViewListener {
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	private LoadingDialog dialog;
	private XListView mListView = null;
	private AlarmsAdapter alarmsAdapter = null;
	private  JSONArray array =  new JSONArray();
	private String user_id = "";
	private String stb_id = "";
	private boolean isRefrash = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registering here lets ondeal10042 receive replies, and onDestroy undoes it.
		EventBus.getDefault().register(this);

		sp = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
	    user_id = sp.getString("user_id", "");
		Bundle args = getArguments();
		// The fragment must be created with arguments holding "stb_id", because getArguments
		// returning null makes this line throw.
		stb_id = args.getString("stb_id");
        View view = inflater.inflate(R.layout.fragment_all_alarms, container,false);
		mListView = view.findViewById(R.id.alarms_list_view);
		mListView.setPullLoadEnable(true);
		mListView.setPullRefreshEnable(true);
		alarmsAdapter = new  AlarmsAdapter(array,this.getActivity());
		mListView.setAdapter(alarmsAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setXListViewListener(this);
		requestAlarms();
	    return view;
	}

	public void requestAlarms(){
		String cmd  = "CmdId=00042&stb_id="+stb_id+"&alarm_id=0";
		EventBus.getDefault().post(cmd,"execapi");
		// The adapter is emptied while the reply is pending, so old alarms vanish as soon as a
		// reload starts.
		alarmsAdapter.clearJson();
		isRefrash = true;
		dialog.show();
	}

	@Subcriber(tag = "deal10042")
	private void ondeal10042(JSONObject data){
		dialog.dismiss();
		try{
			if(isRefrash){
				array = data.getJSONArray("list");
				alarmsAdapter.setJsonArray(array);
			}else{
				JSONArray temp = data.getJSONArray("list");
				for (int i = 0; i < temp.length(); i ++) {
					alarmsAdapter.getList().put(temp.getJSONObject(i));
				}
			}
			alarmsAdapter.notifyDataSetChanged();
			mListView.onLoad();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// List positions are offset by one from array indices: position 1 reads array entry 0.
			JSONObject item = array.getJSONObject(position-1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		String cmd  = "CmdId=00042&stb_id="+stb_id+"&alarm_id=0";
		EventBus.getDefault().post(cmd,"execapi");
		isRefrash = true;
		alarmsAdapter.clearJson();
		dialog.show();
	}

	@Override
	public void onLoadMore() {
		// With an empty array, alarm_id stays empty and the request ends in "alarm_id=" with no
		// value. If the last entry has alarm_id 57, the request carries "alarm_id=57".
		String alarm_id = "";
		if(array.length() > 0){
			try {
				JSONObject last = array.getJSONObject(array.length()-1);
				alarm_id =last.getString("alarm_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String cmd  = "CmdId=00042&stb_id="+stb_id+"&alarm_id="+alarm_id;
		EventBus.getDefault().post(cmd,"execapi");
		// False makes ondeal10042 append the reply instead of replacing the list.
		isRefrash = false;
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
