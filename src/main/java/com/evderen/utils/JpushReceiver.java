/*
 * Handles JPush broadcasts for received notifications by reading stb_id from the JSON extra and
 * keeping only the part after the first comma. If the shared preferences hold no user_id, every
 * app notification is cleared. Otherwise AlarmActivity opens in a new task, with isMi set to "yes"
 * and the extracted stb_id.
 */
package com.evderen.utils;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.jpush.android.api.JPushInterface;

import com.weldetia.znsj.AlarmActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class JpushReceiver extends BroadcastReceiver{

	private String PREFS_NAME = "com.evderen.znsj";  
	private SharedPreferences sp=null;
	private NotificationManager notiManager=null;
    @Override  
    public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			// Stays empty if the extra lacks stb_id or is not valid JSON.
			String stbId="";
			String dataString = intent.getExtras().getString(
					JPushInterface.EXTRA_EXTRA);
			try {
				JSONObject jsonA = new JSONObject(dataString);
				if(jsonA.has("stb_id"))
				{
					stbId = jsonA.getString("stb_id");
					if(stbId.contains(",")){
						// For example "12,34" becomes "34"; a value without a comma is kept whole.
						stbId= stbId.substring(stbId.indexOf(",") + 1);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			sp=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
			if(sp.getString("user_id", "").equals(""))
			{
				notiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				notiManager.cancelAll();
			}
			else{
				Intent myintent = new Intent(context, AlarmActivity.class);
				myintent.putExtra("isMi", "yes");
				myintent.putExtra("stb_id",stbId);
				// The new-task flag is needed because the activity is started from a receiver
				// context, not from an activity.
				myintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myintent);
			}
		}
	}
}
