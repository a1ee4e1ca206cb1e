/*
 * Shows an alarm page over the lock screen. onCreate lights the screen, disables the keyguard,
 * starts the alarm sound, clears notifications and posts a CmdId=00030 request on the execapi
 * EventBus tag. The JSON reply arrives in deal10030, which fills the four text views and starts an
 * asynchronous reverse-geocode; onRegeocodeSearched may then replace the address. Either button
 * stops the sound stream saved in ZnsjApplication.streamId and clears notifications: one closes
 * the page through the closealarm event, the other opens MainActivity for the same stb_id.
 * onDestroy unregisters from EventBus and re-enables the keyguard.
 */
package com.weldetia.znsj;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.evderen.utils.Gps;
import com.weldetia.znsj.start.ZnsjApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class AlarmActivity extends Activity implements android.view.View.OnClickListener ,GeocodeSearch.OnGeocodeSearchListener
{

	private SharedPreferences sp = null;
	private String PREFS_NAME = "com.evderen.znsj";
	//声明报警状态的文本内容
	private TextView alarmtypeview = null;
	//声明设备名的文本内容
	private TextView stb_nameview = null;
	//声明报警时间的文本内容
	private TextView alarmtimeview = null;
	//声明报警位置的文本展示
	private TextView addressview = null;
	//声明按钮
	private Button buttonIknown = null;
	private Button buttonSeeall = null;
	
	//声明专用dialog
	private LoadingDialog dialog = null;
	//声明通知管理器
	private NotificationManager notiManager = null;
	//电源管理器
	private PowerManager pm = null;
	//锁屏管理器
	private KeyguardManager km = null;
	//锁屏锁
	private KeyguardManager.KeyguardLock kl = null;
	//唤醒锁
	private PowerManager.WakeLock wl = null;
	//申明振动器
	private Vibrator vibrator = null;
	//申明设备ID号
	private String stb_id ="";
	
    /**
     * geo	地理编码查询接口
     */
    private GeocodeSearch geocodeSearch = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		//获取地址信息
        geocodeSearch = new GeocodeSearch(this);
        // The listener is set before deal10030 can issue a query, so each reverse-geocode answer
        // reaches onRegeocodeSearched.
        geocodeSearch.setOnGeocodeSearchListener(this);
		//点亮屏幕并在锁屏上显示
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);  
		KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// Disabling the keyguard lets the "known" and "see all" buttons be used without unlocking
		// the phone first, since the window flags above only show the page over the lock screen.
		// onDestroy re-enables it.
		kl = keyguardManager.newKeyguardLock("");
		kl.disableKeyguard();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		//注册事件
		EventBus.getDefault().register(this);
		//隐藏掉系统标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Loaded before requestDatas runs, because that method reads user_id from it; if the key
		// is absent, an empty user_id is sent.
		sp = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		//加载布局
		this.setContentView(R.layout.activity_pushalarm);
		
		//获取界面控件的引用
		alarmtypeview = this.findViewById(R.id.id_alarmtype);
		
		//获取界面控件的引用
		stb_nameview = this.findViewById(R.id.id_stb_name_view);
		
		//获取界面控件的引用
		alarmtimeview = this.findViewById(R.id.id_alarm_time_view);
		
		//获取界面控件的引用
		addressview = this.findViewById(R.id.id_address_view);
		
		//获取界面控件的引用
		buttonIknown = this.findViewById(R.id.id_known);
		buttonIknown.setOnClickListener(this);
		//获取界面控件的引用
		buttonSeeall = this.findViewById(R.id.id_seeall);
		buttonSeeall.setOnClickListener(this);
		
		//申明设备ID号
		this.stb_id = ""+this.getIntent().getStringExtra("stb_id");
		// stb_id was built by string concatenation, so a missing extra becomes the text null
		// instead of a null reference, and that text is sent both in the request and in the
		// see-all intent.
		requestDatas();
		notiManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
		notiManager.cancelAll();

        // Starts the alarm sound and keeps its stream id in the static ZnsjApplication.streamId,
        // which onClick reads to stop this stream when either button is pressed.
        ZnsjApplication.streamId = ZnsjApplication.sound.play(ZnsjApplication.soundId, 1, 1, 1, 2, 1);

	}
	/**
	 * 请求后台获取车辆信息
	 */
	private void requestDatas()
	{
		// A new dialog is made for each request, and only deal10030 dismisses it, so it stays on
		// screen until the reply arrives.
		dialog = new LoadingDialog(AlarmActivity.this,R.layout.view_tips_loading);
		dialog.show();
		// Example: user_id 42 and stb_id 7 give CmdId=00030&user_id=42&stb_id=7.
		String param = "CmdId=00030&user_id="+sp.getString("user_id", "")+ "&stb_id="+stb_id;
		EventBus.getDefault().post(param, "execapi");
	}
	
	/**
	 * 校正报警内容
	 */
	@Subcriber(tag="deal10030")
	private void deal10030(JSONObject objpara)
	{
		// The dialog is closed before parsing, so even a JSONException or a non-numeric latitude
		// or longitude leaves no spinner on screen.
		dialog.dismiss();
		try 
		{
			// getString throws JSONException when a key is absent, so one missing field skips
			// every view update below, the address included.
			String str_address = objpara.getString("address");
			String str_accidentdesc = objpara.getString("alarmname");
			String str_vehicle_name = objpara.getString("stb_name");
			String str_gpstime = objpara.getString("gpstime");
			String str_latitude = objpara.getString("latitude");
			String str_longitude = objpara.getString("longitude");
			//纠正坐标
			Gps gps84 = Globle.getGaodeOffset(Double.parseDouble(str_latitude),Double.parseDouble(str_longitude));
			LatLonPoint point = new LatLonPoint(gps84.getWgLat(), gps84.getWgLon());
			// The query asks for an address within radius 200 in AMap coordinates.
			// getFromLocationAsyn returns at once, so the server's address set below is shown
			// first and may later be replaced in onRegeocodeSearched.
			RegeocodeQuery query = new RegeocodeQuery(point,200,GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);
			//获取数据，显示之
			//报警类型
			alarmtypeview.setText(str_accidentdesc);
			//车辆名称
			stb_nameview.setText(str_vehicle_name);
			//时间
			alarmtimeview.setText(str_gpstime);
			//设置地址
			addressview.setText(str_address);
		} catch (JSONException | NumberFormatException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) 
	{
		//获取事件源
		int id = v.getId();
		//停止播放音乐 (onCreate plays it whatever the isMi extra says)
		ZnsjApplication.sound.stop(ZnsjApplication.streamId);
		// Instead of calling finish directly, this posts closealarm; this activity's own
		// closealarm subscriber then finishes it, and any other subscriber on that tag receives
		// the same event.
		if(id == R.id.id_known)
		{
			//关闭报警页面
			EventBus.getDefault().post("closealarm", "closealarm");
			//清空报警信息
			notiManager.cancelAll();
		}
		else if(id== R.id.id_seeall)
		{
			//打开主界面查看报警
			Intent intent = new Intent(this,MainActivity.class);
			// The string 1 for isshowalarm and this alarm's stb_id tell MainActivity which
			// device's alarm to show.
			intent.putExtra("isshowalarm", "1");
			intent.putExtra("stb_id", stb_id);
			this.startActivity(intent);
			//清空报警信息
			notiManager.cancelAll();
			finish();
		}

	}
	@Subcriber(tag="closealarm")
	private void closealarm(String  message)
	{
		finish();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering keeps deal10030 and closealarm from reaching a destroyed activity; the
		// same lock that disabled the keyguard in onCreate enables it again.
		EventBus.getDefault().unregister(this);
		kl.reenableKeyguard();
	}
	/**
	 * Maps a category code to its display text. For example, 4 gives the overspeed text, and both
	 * 8 and 9 give the fence text. Any other code yields an empty string, and a null category
	 * throws NullPointerException.
	 */
	String getAlarmName(String category)
	{
		String content = "";
		if(category.equals("0"))
		{
			content = "断电报警";
		}
		else if(category.equals("4"))
		{
			content = "超速报警";
		}
		else if(category.equals("2"))
		{
			content = "SOS报警";
		}
		else if(category.equals("3"))
		{
			content = "防盗报警";
		}
		else if(category.equals("1"))
		{
			content = "电压报警";
		}
		else if(category.equals("7"))
		{
			content = "震动报警";
		}
		else if(category.equals("8"))
		{
			content = "电子围栏报警";
		}
		else if(category.equals("9"))
		{
			content = "电子围栏报警";
		}
		else if(category.equals("10"))
		{
			content = "电门锁开启报警";
		}
		return content;
	}
	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) 
	{
		// On success (rCode 1000) the formatted address overwrites the one the server sent in
		// deal10030; on failure the server's address stays.
		if(rCode == 1000 && result != null && result.getRegeocodeAddress() != null)
		{
			addressview.setText(result.getRegeocodeAddress().getFormatAddress());
		}
	}
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) 
	{
		
	}

}
