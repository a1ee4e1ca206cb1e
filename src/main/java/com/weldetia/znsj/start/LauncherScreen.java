package com.weldetia.znsj.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.weldetia.znsj.MainActivity;
import com.weldetia.znsj.R;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Splash screen that waits two seconds, then opens MainActivity through an EventBus round trip
 * instead of a direct call.
 */
public class LauncherScreen extends Activity {
	private Handler handler = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Unregistered in onDestroy, so a finished splash no longer answers "jumptomain".
		EventBus.getDefault().register(this);
		setContentView(R.layout.activity_launcher);
        handler = new Handler();
        // Runs on the main looper after 2000 ms; the delay starts again if the activity is
        // recreated, and onDestroy cancels a post that has not run yet.
        handler.postDelayed(new SplashHandler(), 2000);
	}

	  class SplashHandler implements Runnable {
	        @Override
	        public void run() {
	        	EventBus.getDefault().post("jumptomain", "jumptomain");
	        }
	    } 

	   @Subcriber(tag = "jumptomain")
	    private void jumptomain(String message) {
		   startActivity(new Intent(getApplicationContext(), MainActivity.class)); finish(); 
	   }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		EventBus.getDefault().unregister(this);
	}
}
