package com.weldetia.znsj.start;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.afinal.FinalHttp;
import com.afinal.http.AjaxCallBack;
import com.evderen.utils.Globle;
import com.weldetia.znsj.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class ZnsjApplication extends Application {
 
	public static final String TAG = "com.weldetia.znsj";
	private FinalHttp mFinalHttp = new FinalHttp();
	// 申请的 appID 和 appKey 
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID"; 
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    public static SoundPool sound;
    public static int soundId;
    public static int streamId;
    public String builder = "";
	 @Override 
	 public void onCreate() {
		  super.onCreate();
		  // At most 3 sounds play at once on the music stream.
		  sound = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		  soundId = sound.load(getApplicationContext(), R.raw.sound, 1);
		  // 初始化push推送服务 
		  try {
			JPushInterface.init(this);
			builder = Build.FINGERPRINT;
			// Application.onCreate runs once in every process of the app, so MiPush registers only
			// in the process named after the package.
			if(shouldInit()){
		    	MiPushClient.registerPush(this, APP_ID, APP_KEY); 
		    }
		  } catch (Exception e) { 
				e.printStackTrace();
		  }
		 // Registered after the push setup, so an exception there still leaves the HTTP
		 // subscribers active.
		 EventBus.getDefault().register(this);
	} 
	
	 @Override  
	 public void onTerminate() { 
		 super .onTerminate(); 
		EventBus.getDefault().unregister(this);
	} 
	 
	 /**
	  * Calls Globle.MobileApi plus the given path and re-posts any JSON reply that has a CmdId
	  * under the tag "deal" + CmdId.
	  */
	 @Subcriber(tag = "execapi")
	 public void execapi(String url) {
		 String actionUrl = Globle.MobileApi + url;
			if (mFinalHttp == null) {
				mFinalHttp = new FinalHttp();
			}
			mFinalHttp.get(actionUrl, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					try {
						Log.d(TAG, t.toString());
						JSONObject jres = new JSONObject(t.toString());
						// Replies without CmdId, and failed requests, post nothing, so subscribers
						// get no callback.
						if (jres.has("CmdId")) {
							String cmdId = jres.getString("CmdId");
							// Example: a reply with CmdId "12" is posted under the tag "deal12".
							String eventTag = "deal"+cmdId;
							EventBus.getDefault().post(jres, eventTag);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}
			});
	} 
	 
	 /**
	  * True only when this process's pid matches the process named after the package.
	  */
	 private boolean shouldInit() {
		    ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		    List<RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		    String mainProcessName = getPackageName();
		    int myPid = Process.myPid();
		    for (RunningAppProcessInfo info : processInfos) {
		        if (info.pid == myPid && mainProcessName.equals(info.processName)) {
		            return true;
		        }
		    }
		    return false;
	 }
	 
	 /**
	  * Fetches the full URL as given and posts the raw reply text under "execsmsres"; a failed
	  * request posts nothing.
	  */
	 @Subcriber(tag = "execsms")
	 public void execsms(String url) {
			if (mFinalHttp == null) {
				mFinalHttp = new FinalHttp();
			}
			mFinalHttp.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);
					EventBus.getDefault().post(t.toString(), "execsmsres");
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
				}
			});
	} 
}
