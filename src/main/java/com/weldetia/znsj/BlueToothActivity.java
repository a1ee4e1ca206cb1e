/*
 * Controls one vehicle device over Bluetooth Low Energy. onCreate posts a CmdId=00003 request on
 * the execapi tag. The deal10003 reply supplies the device MAC, engine state, guard state and
 * name, and sets the button images; once the adapter is on, initblue4 scans for that MAC and
 * connects GATT. The GATT callback starts service discovery, marks the link connected only after
 * discovery succeeds, and reports link state through statechenge events. A background thread posts
 * blueheatbeat every 6 seconds, and that handler rescans when no link exists or is pending. Each
 * command button writes text built from the raw MAC to characteristic 2A06 of service 1803 and
 * flips the local state once the write is started; onfinished closes the waiting dialog.
 */
package com.weldetia.znsj;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evderen.loadingprogress.LoadingDialog;

import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class BlueToothActivity extends Activity implements android.view.View.OnClickListener 
{

	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	
	//声明蓝牙MAC地址
	private String bluetooth_mac = "";
	/**
	 * Raw MAC of 12 hex digits from the server. It builds the scan address and goes inside every
	 * command text, while bluetooth_mac holds the colon form once initblue4 has run.
	 */
	private String strMac = "";
	/**
	 * stb_engin and guard_state hold the server's 0 or 1 strings and are flipped locally after
	 * each started write; onClick reads stb_engin to choose between the two engine commands.
	 */
	private String stb_engin = "";
	private String guard_state = "";
	private String stb_id = "";
	private BluetoothDevice devices = null;
	//申明全局BluetoothGatt;
	private BluetoothGatt mBluetoothGatt = null;
	//申明LeScanCallback
	private BluetoothAdapter.LeScanCallback mLeScanCallback  = null;
	//声明启动按钮
	private ImageView startStopButton = null;
	//设防按钮
	private ImageView guardButton = null;
	//撤防按钮
	private ImageView unguardbutton = null;
	//寻车按钮
	private ImageView findbutton = null;
	private ImageView lockseatbutton = null;
	private LoadingDialog dialog = null;
	private LoadingDialog waitingdialog = null;
	private TextView stb_name_TextView = null;
	//声明蓝牙搜索状态
	private boolean isScaning  = false;
	private boolean isConnected = false;
	//已发起连接，等待连接和服务发现
	private boolean isConnecting = false;
	private TextView blueToothsStateTextView = null;
	private Thread cmdcheckthread = null;
	private int checktimes = 0;
	/**
	 * Cleared in onDestroy and onBackPressed to end the heartbeat loop. The loop notices the
	 * change only after its current 6 second sleep.
	 */
	private boolean checktag = true;
	
/**
 * 针对老式蓝牙的socket
 */
	private BluetoothSocket clientSocket = null;
/**
 * 针对4.0蓝牙的新设备
 */
	//搜索蓝牙
	private BluetoothLeScanner scanner = null;
	private BluetoothAdapter mBluetoothAdapter;
	private List<BluetoothGattService> services;
	
    // 连接蓝牙的回调
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        // 连接状态改变
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) 
        {
            // Service discovery starts as soon as the link is up. The command methods need
            // getService to find service 1803, so the link counts as connected once discovery has
            // finished (onServicesDiscovered).
            if (newState == BluetoothProfile.STATE_CONNECTED) 
            {
            	// discoverServices runs on the field mBluetoothGatt, which onLeScan sets from
            	// connectGatt.
            	mBluetoothGatt.discoverServices();
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                isScaning = false;
            } 
            else if (newState == BluetoothProfile.STATE_DISCONNECTED) 
            {
                // Clearing both flags lets the next heartbeat close this GATT and scan again.
                isConnected = false;
                isConnecting = false;
            	isScaning = false;
            	EventBus.getDefault().post("未连接", "statechenge");
            }
        }
        @Override
        // 发现了新服务
        public void onServicesDiscovered(BluetoothGatt gatt, int status) 
        {
            if (status == BluetoothGatt.GATT_SUCCESS) 
            {
                // The list is kept, but the command methods look up service 1803 through
                // getService instead.
                services = gatt.getServices();	
                isConnected = true;
                EventBus.getDefault().post("已连接", "statechenge");
            }
            // Cleared on any status, so a failed discovery leaves neither flag set and the next
            // heartbeat starts over.
            isConnecting = false;
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) 
        {
        	System.out.println("onCharacteristicRead");
        }
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor,int status)
        {
        	System.out.println("onDescriptorWriteonDescriptorWrite = " + status + ", descriptor ="+descriptor.getUuid().toString());
        }
        @Override
        // 特征值变化
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) 
        {
        	// getStringValue(0) decodes the whole value from offset 0 as text; here it is only
        	// printed.
        	if (characteristic.getValue() != null) 
        	{
                System.out.println(characteristic.getStringValue(0));
        	}
            System.out.println("--------onCharacteristicChanged-----");
        }
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) 
        {
        	System.out.println("rssi = " + rssi);
        }
    	@Override
    	public void onCharacteristicWrite(BluetoothGatt gatt,
    			BluetoothGattCharacteristic characteristic, int status) 
    	{
    		System.out.println("--------write success----- status:"+status);
    	}
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Reset so that initblue4 builds the scan callback once and reuses that instance;
		// stopLeScan needs the same instance to stop the scan it started.
		mLeScanCallback = null;
		//隐藏掉系统标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// dialog shows the connection failure text when a command throws. waitingdialog shows the
		// executing text from each click until onfinished or that failure closes it.
		dialog = new LoadingDialog(this,R.layout.view_tips_show,R.string.connectedfaild);
		waitingdialog = new LoadingDialog(this,R.layout.view_tips_show,R.string.excuting);
		sp = this.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
		//注册事件
		EventBus.getDefault().register(this);
		//查询设备STB_ID
		stb_id = this.getIntent().getStringExtra("stb_id");
		//加载布局
		this.setContentView(R.layout.activity_bluetooth);
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The reply comes back on the deal10003 subscriber, which is registered above, before this
		// request is posted.
		String cmd = "CmdId=00003&stb_id="+stb_id;
		EventBus.getDefault().post(cmd,"execapi");
		checkGPSPermission();
		//获取界面的引用
		startStopButton = this.findViewById(R.id.bluestartstop);
		startStopButton.setOnClickListener(this);
		
		//获取界面的引用
		guardButton = this.findViewById(R.id.guardButton);
		guardButton.setOnClickListener(this);
		
		//获取界面的引用
		unguardbutton = this.findViewById(R.id.unGuardButton);
		unguardbutton.setOnClickListener(this);
		
		//获取界面的引用
		findbutton = this.findViewById(R.id.findstb);
		findbutton.setOnClickListener(this);
		
		//获取界面的引用
		lockseatbutton = this.findViewById(R.id.lockseat);
		lockseatbutton.setOnClickListener(this);
				
		//显示车辆标识
		stb_name_TextView = this.findViewById(R.id.stb_name_textview);
		blueToothsStateTextView = this.findViewById(R.id.bluestate);
		
		//每6秒发送一次蓝牙心跳
		cmdcheckthread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// The thread only posts an event and the blueheatbeat subscriber does the
				// Bluetooth work. An interrupt is printed, and the loop goes on while checktag
				// stays true.
				while(checktag)
				{
					try {
						Thread.sleep(6000);
						EventBus.getDefault().post("blueheatbeat", "blueheatbeat");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		cmdcheckthread.start();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	private void checkGPSPermission()
	{
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			// The BLE scan finds nothing without the location permission, so it is requested
			// (request code 1) whenever it is not granted, whether GPS is on or off.
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},1);
	    }
	}
	/**
     * 4.0搜索设备仅允许指定设备
     */
    
    private void initblue4()
    {
    	//MAC地址尚未获取或不完整时不扫描
    	if(strMac.length() < 12)
    	{
    		return;
    	}
    	// Set before startLeScan so that the heartbeat, onClick and onDestroy know to stop the
    	// scan. Example: strMac A1B2C3D4E5F6 becomes A1:B2:C3:D4:E5:F6; for 13 characters, the
    	// last group takes three.
    	isScaning = true;
    	
		//把12位MAC转成冒号分隔的格式
		bluetooth_mac = strMac.substring(0, 2)
		    +":"+strMac.substring(2, 4)
		    +":"+strMac.substring(4, 6)
		    +":"+strMac.substring(6, 8)
		    +":"+strMac.substring(8, 10)
		    +":"+strMac.substring(10);
		    
		blueToothsStateTextView.setText("正在连接...");
    	//函数回调的定义
		if(mLeScanCallback==null)
		{
    		mLeScanCallback = new BluetoothAdapter.LeScanCallback() 
            {
                @Override
                //字节数组，一般存放厂商自定义的数据，本测试用不上。
                public void onLeScan(BluetoothDevice device, int rssi,byte[] scanRecord) 
                {
                	// Each scanned device is compared with the colon MAC using case-sensitive
                	// equals, so the server's MAC must use the letter case that getAddress
                	// reports. Only a match is connected, with autoConnect true, and the scan is
                	// stopped with the same callback.
                	if(device.getAddress().equals(bluetooth_mac))
                	{	              	
                		devices = mBluetoothAdapter.getRemoteDevice(bluetooth_mac);//获取远程设备
                        mBluetoothGatt = devices.connectGatt(BlueToothActivity.this, true, mGattCallback);
                        // Keeps the heartbeat from rescanning until the GATT callback reports
                        // discovery or a disconnect.
                        isConnecting = true;
	                	mBluetoothAdapter.stopLeScan(mLeScanCallback);
            			isScaning = false;
                	}
                }
            };
		}
    	mBluetoothAdapter.startLeScan(mLeScanCallback);
	}
	
    /**
     * Runs on the CmdId=00003 reply. A missing key throws JSONException and leaves the later
     * fields unset. The scan is still attempted, and initblue4 returns early if strMac has fewer
     * than 12 characters.
     */
    @Subcriber(tag="deal10003")
    private void ondeal10003(JSONObject objpara)
    {
    	//总监控，先显示获取的设备信息，再决定是否进行连接操作
		try 
		{
			//先写入mac地址
			bluetooth_mac = objpara.getString("bluetooth_mac");
			stb_engin = objpara.getString("stb_engin");
			guard_state = objpara.getString("guard_state");
			if(stb_engin.equals("0"))
			{
				// stb_engin 0 shows the off image on the start button; any other value shows the
				// open image.
				startStopButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothbutton));
			}
			else
			{
				startStopButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothbutton_open));
			}
			strMac = bluetooth_mac;
			//默认设防
			if(guard_state.equals("1"))
			{
				// guard_state 1 enables the guard button and disables unguard, each with its
				// matching image; any other value does the reverse.
				guardButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothguard1));
				guardButton.setEnabled(true);
				unguardbutton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothunguard));
				unguardbutton.setEnabled(false);
			}
			else
			{
				guardButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothguard));
				guardButton.setEnabled(false);
				unguardbutton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothunguard1));
				unguardbutton.setEnabled(true);
			}
			stb_name_TextView.setText(objpara.getString("stb_name"));
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		if(checkBlueSwitch())
		{
			initblue4();
		}
    }
    private boolean checkBlueSwitch()
    {
    	// A local adapter shadows the field. If none exists or it is off, the system enable
    	// request is launched with REQUEST_ENABLE_BT and false is returned, and onActivityResult
    	// starts the scan later.
    	final BluetoothManager mBluetoothManager =  (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    	BluetoothAdapter	mBluetoothAdapter = mBluetoothManager.getAdapter();
    	if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
    	{
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            return false;
    	}
    	else
    	{
    		return true;
    	}
    }
    // 蓝牙开启返回参数
    private static final int REQUEST_ENABLE_BT = 1;
    @Override    // 回调函数
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) 
    {
        // Any result other than RESULT_CANCELED starts the scan; a cancel only shows a toast.
        if (requestCode == REQUEST_ENABLE_BT) 
        {
            if (resultCode == Activity.RESULT_CANCELED) 
            {
                //蓝牙不可用
            	Toast.makeText(this, "蓝牙未启用", Toast.LENGTH_SHORT).show();
            }
            else
            {
            	initblue4();
            }
        }
    }
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	// The scan is stopped only when marked running. The GATT is then closed, classic discovery
    	// cancelled, EventBus unregistered and the heartbeat loop ended.
    	if(isScaning)
    	{
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    		isScaning = false;
    	}
    	if(mBluetoothGatt!=null)
        {
        	mBluetoothGatt.close();
        }
    	if(mBluetoothAdapter.isDiscovering())
    	{
    		mBluetoothAdapter.cancelDiscovery();
    	}
    	EventBus.getDefault().unregister(this);
    	checktag = false;
    }
    @Override
    public void onBackPressed()
    {
    	// On back, the same cleanup as in onDestroy runs right away, and onDestroy runs it again
    	// later.
    	super.onBackPressed();
    	mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	if(mBluetoothGatt!=null)
        {
        	mBluetoothGatt.close();
        }
    	if(mBluetoothAdapter.isDiscovering())
    	{
    		mBluetoothAdapter.cancelDiscovery();
    	}
    	EventBus.getDefault().unregister(this);
    	checktag = false;
    }
	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		//启动等待对话框
		waitingdialog.show();
		try
		{
			if(id == R.id.bluestartstop)
			{
				// stb_engin 0 sends the open command; any other value sends the close command.
				if(stb_engin.equals("0"))
				{
					startAcc(true);
				}
				else
				{
					startAcc(false);
				}
			
			}
			if(id == R.id.guardButton)
			{
				startGuard(true);
			}
			if(id == R.id.unGuardButton)
			{
				startGuard(false);
			}
			if(id == R.id.findstb)
			{
				findStb();
			}
			if(id == R.id.lockseat)
			{
				lockseatopen();
			}
		}
		catch(Exception e)
		{
			// Reached when a command throws, for example when mBluetoothGatt is still null or
			// service 1803 or characteristic 2A06 is not found; the link is then treated as lost.
			waitingdialog.dismiss();
			dialog.show();
			blueToothsStateTextView.setText("未连接");
			isConnected = false;
		}
		// With no link, any running scan is stopped here, and the next heartbeat closes the GATT
		// and scans again.
		if(!isConnected)
		{
			if(isScaning)
			{
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				isScaning = false;
			}
			blueToothsStateTextView.setText("未连接");
		}
	}
	private void lockseatopen()
	{
		BluetoothGattService servicelockseat  = mBluetoothGatt.getService(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"));
		BluetoothGattCharacteristic characteristicguardstate =  servicelockseat.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));
		// Each command is an opening bracket, the raw MAC, a code and a closing bracket; with
		// strMac A1B2C3D4E5F6 this writes the bytes of (A1B2C3D4E5F6AV081).
		String value = "("+strMac+"AV081)";
		characteristicguardstate.setValue(value.getBytes());
		mBluetoothGatt.writeCharacteristic(characteristicguardstate);
	}
	private void startGuard(boolean isGuard)
	{
		BluetoothGattService serviceguard = mBluetoothGatt.getService(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"));
		BluetoothGattCharacteristic characteristicguardstate =  serviceguard.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));
		String value = "";
		if(isGuard)
		{
			value = "("+strMac+"AV071)";
		}
		else
		{
			value = "("+strMac+"AV070)";
		}
		characteristicguardstate.setValue(value.getBytes());
		// writeCharacteristic returns true when the write is started, not when the device confirms
		// it, so the local state below flips on that alone.
		boolean result = mBluetoothGatt.writeCharacteristic(characteristicguardstate);
		// The branch depends on guard_state, not on isGuard. From 1 it goes to 0, which also sets
		// stb_engin to 0 and shows the off start image; from 0 it goes to 1.
		if(result&&guard_state.equals("1"))
		{
			guard_state = "0";
			guardButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothguard));
			guardButton.setEnabled(false);
			unguardbutton.setEnabled(true);
			unguardbutton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothunguard1));
			stb_engin = "0";
			startStopButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothbutton));
		}
		else if(result&&guard_state.equals("0"))
		{
			guard_state = "1";
			guardButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothguard1));
			guardButton.setEnabled(true);
			unguardbutton.setEnabled(false);
			unguardbutton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothunguard));
		}
	}
	private void findStb()
	{
		BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"));
		BluetoothGattCharacteristic characteristic =  service.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));
		String value = "("+strMac+"AV061)";
		characteristic.setValue(value.getBytes());
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
	private void startAcc(boolean isopen)
	{

		BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"));
		BluetoothGattCharacteristic characteristic =  service.getCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"));
		String value = "";
		if(isopen)
		{
			value = "("+strMac+"AV041)";
		}
		else
		{
			value =  "("+strMac+"AV040)";
		}
		characteristic.setValue(value.getBytes());
		boolean result = mBluetoothGatt.writeCharacteristic(characteristic);
		// From stb_engin 0, a started write sets it to 1 and also sets guard_state to 1 with the
		// matching button states. From 1, it goes back to 0 with the off image.
		if(result&&stb_engin.equals("0"))
		{
			stb_engin = "1";
			startStopButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetooth_open));	
			guard_state = "1";
			guardButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothguard1));
			guardButton.setEnabled(true);
			unguardbutton.setEnabled(false);
			unguardbutton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothunguard));
		}
		else if(result&&stb_engin.equals("1"))
		{
			stb_engin = "0";
			startStopButton.setImageDrawable(getResources().getDrawable(R.mipmap.bluetoothbutton));
		}
	}
	 /**
	  * Does nothing without an adapter or GATT. The descriptor write is made only when local
	  * notification setup succeeds, and its outcome arrives in onDescriptorWrite.
	  */
	 public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
	        boolean enabled) 
	 {
	        if (mBluetoothAdapter == null || mBluetoothGatt == null) 
	        {
	            return;
	        }
	        if(mBluetoothGatt.setCharacteristicNotification(characteristic, enabled))
	        {
		        // Notifications are switched on in the client characteristic configuration descriptor.
		        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
		                UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
		        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        mBluetoothGatt.writeDescriptor(descriptor);
	        }
	    }
	 
	 /**
	  * Writes the connection text posted by the GATT callback to the state label.
	  */
	 @Subcriber(tag="statechenge")
	 private void statechenge(String state)
	 {
		 blueToothsStateTextView.setText(state);
	 }
	 @Subcriber(tag="blueheatbeat")
	 private void blueheatbeat(String heartbeat)
	 {
		 // While not connected and no connection is pending, each heartbeat stops any scan,
		 // closes the old GATT and scans again.
		 if(!isConnected && !isConnecting)
		 {
			 if(isScaning)
				{
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					isScaning = false;
				}
				if(mBluetoothGatt!=null)
		        {
		        	mBluetoothGatt.close();
		        }
				blueToothsStateTextView.setText("未连接");
				initblue4();
		 }
		 else
		 {
			 // The connected text stays on the label while a link is up or still pending.
			 blueToothsStateTextView.setText("已连接");
		 }
	 }
	@Subcriber(tag="onfinished")
	 private void onfinished(String message)
	 {
		 // Closes the waiting dialog that onClick opened once an onfinished event arrives.
		 waitingdialog.dismiss();
	 }


}
