/*
 * Receives HMS push callbacks. onPushMsg extracts an stb_id from the payload and clears
 * notifications. It opens AlarmActivity with isMi "no" when a user_id is stored. onEvent cancels
 * the notification the user opened or clicked. onToken reports the token through the EventBus with
 * tag "execapi" when the ishuawei preference is "1".
 */
package com.evderen.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.weldetia.znsj.AlarmActivity;

import org.simple.eventbus.EventBus;

public class MyPushReceiver extends PushReceiver{
	
    private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp=null;
	private NotificationManager notiManager=null;
	/**
	 * 查询push通道状态
	 */
	@Override
	public void onPushState(Context context, boolean pushState){
	}

	/**
	 * 当push服务端向终端下发消息时，客户端以广播的形式收到onPushMsg的回调事件
	 */
	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle){
		String stbId="";
		try{
			// The prefix ends in a full-width colon, so splitting on ASCII ':' only splits the
			// payload; e.g. payload "alarm:5,77" yields last part "5,77" and then stb_id "77". A
			// payload with no colon leaves stb_id empty.
			String content = "收到一条Push消息： " + new String(msg, "UTF-8");
			String[] dataString = content.split(":");
			if(dataString.length>1)
				stbId =dataString[dataString.length-1];
			if(stbId.contains(",")){
				stbId= stbId.substring(stbId.indexOf(",") + 1);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// All notifications are cleared here in every case, before the user check.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    manager.cancelAll();
	    
		sp=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);  
		if(sp.getString("user_id", "").equals(""))
		{
			notiManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notiManager.cancelAll();
		}
		else{
				Intent intent = new Intent(context, AlarmActivity.class);
				intent.putExtra("isMi", "no");
				intent.putExtra("stb_id",stbId);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
		}
	    return false;
	}

	/**
	 * 消息点击事件
	 */
	@Override
	public void onEvent(Context context, Event event, Bundle extras){
		if(Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)){
	            int notifyId = extras.getInt("pushNotifyId", 0);
	            // Zero is the default when the extra is absent, so no notification is cancelled
	            // then.
	            if (0 != notifyId){
	                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	                manager.cancel(notifyId);
	            }
		}
		super.onEvent(context, event, extras);
	}

	/**
	 * 收到token后上报服务器
	 */
	@Override
	public void onToken(Context context, String token, Bundle extras) {
		// sp is loaded here if onPushMsg has not yet set it on this instance.
		if(sp==null)
			sp=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		if(sp.getString("ishuawei", "").equals("1"))
		{
			String str = "CmdId=00036&user_id="+sp.getString("user_id", "")+"&token="+token;
			// Tokens of ten characters or fewer are not reported.
			if(token.length()>10)
				EventBus.getDefault().post(str, "execapi");
		}
	}
}
