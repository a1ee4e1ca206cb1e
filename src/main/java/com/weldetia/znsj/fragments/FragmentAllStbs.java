/*
 * Lists the user's devices, loaded with command 00002 for the user_id stored in shared
 * preferences, and lets the user pick or delete one. Replies arrive on the event bus tags
 * "deal10002" and "deal10035", which are the request ids with a leading 1. Tapping an entry stores
 * its index as "currentstbindex", publishes the entry on "setcurrentobject" and posts "0" on
 * "setfragment". A long press asks for confirmation and sends delete command 00035, and the delete
 * reply triggers a full reload.
 */
package com.weldetia.znsj.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evderen.autoviews.xlistview.XListView;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;
import com.weldetia.znsj.adapters.AllStbAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentAllStbs extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	private XListView mListView = null;
	private  AllStbAdapter mAllStbAdapter = null;
	private  JSONArray array =  new JSONArray();
	private String user_id = "";
	private LoadingDialog dialog = null;
	/**
	 * Array index of the selected device, read from and written back to the "currentstbindex"
	 * preference.
	 */
	private int currentstbindex = 0;
	SharedPreferences.Editor editor = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
		sp = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	    user_id = sp.getString("user_id", "");
		currentstbindex = sp.getInt("currentstbindex", 0);
		Log.d("ContentValues", "user_id is "+user_id);
        View view = inflater.inflate(R.layout.fragment_all_stbs, container,false);
		mListView = view.findViewById(R.id.stb_list_view);
		// Both pull gestures are off, so the list reloads only through requestStbs.
		mListView.setPullLoadEnable(false);
		mListView.setPullRefreshEnable(false);
		mAllStbAdapter = new  AllStbAdapter(array,this.getActivity());
		mListView.setAdapter(mAllStbAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		requestStbs();
	    return view;
	}

	public void requestStbs(){
		String cmd  = "CmdId=00002&user_id="+user_id;
		EventBus.getDefault().post(cmd,"execapi");
        // The adapter is emptied while waiting, so the old rows disappear until ondeal10002
        // supplies the new list.
        mAllStbAdapter.clearJson();
		dialog.show();
	}

	@Subcriber(tag = "deal10002")
	private void ondeal10002(JSONObject data){
		dialog.dismiss();
		try{
			// The field is replaced so that the click and delete handlers index into the same
			// array handed to the adapter.
			array = data.getJSONArray("list");
			mAllStbAdapter.setJsonArray(array);
			mAllStbAdapter.notifyDataSetChanged();
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			// List positions are offset by one from array indices: position 1 selects array entry
			// 0.
			JSONObject item = array.getJSONObject(position-1);
			currentstbindex = position - 1;
			editor.putInt("currentstbindex",currentstbindex);
			// commit writes synchronously, so the stored index is in place before the events below
			// are posted.
			editor.commit();
			EventBus.getDefault().post(item,"setcurrentobject");
			EventBus.getDefault().post("0","setfragment");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

		new AlertDialog.Builder(getActivity())
				.setTitle("是否删除当前选中设备?")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteStb(position);
					}
				}).setNegativeButton(getResources().getString(R.string.negtive),null).show();
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}

	private void deleteStb(int position){
		// Position 0 would map to index -1 and has no array entry, so it is ignored.
		if(position <= 0) return;
		String stb_id = "";
		try {
			JSONObject item = array.getJSONObject(position-1);
			stb_id = item.getString("stb_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String cmd  = "CmdId=00035&stb_id="+stb_id;
		EventBus.getDefault().post(cmd,"execapi");
	}

	@Subcriber(tag = "deal10035")
	private void ondeal10035(JSONObject data){
	    // The reply content is not read, and any delete reply reloads the whole list.
	    requestStbs();
	}
}
