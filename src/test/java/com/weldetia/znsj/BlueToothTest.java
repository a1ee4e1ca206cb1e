package com.weldetia.znsj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import java.util.UUID;

import org.junit.Test;
import org.simple.eventbus.EventBus;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class BlueToothTest extends AppTestBase {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/** Logged in with device 1001 (type 9), main screen's Bluetooth button. */
	private BlueToothActivity openBluetooth() {
		loggedIn();
		MainActivity main = start(MainActivity.class);
		waitFor("device list", () -> main.findViewById(R.id.bluetoothsbutton).getVisibility() == View.VISIBLE);
		click(main, R.id.bluetoothsbutton);
		BlueToothActivity bt = next(main, BlueToothActivity.class);
		waitFor("device state", () -> text(bt, R.id.stb_name_textview).equals("我的电动车"));
		// The screen loads the state of the current device, 1001, with command 00003.
		assertEquals("1001", server.last("00003").get("stb_id"));
		return bt;
	}

	private String press(BlueToothActivity bt, int id, BluetoothGatt gatt) {
		click(bt, id);
		// The latest written bytes stay the same if a click writes nothing, so a silent press
		// would return the previous frame.
		return new String(shadowOf(gatt).getLatestWrittenBytes());
	}

	/** What the heartbeat thread posts every six seconds. */
	private void heartbeat() {
		// The event and tag match the heartbeat thread's; the idle delivers the event on the main
		// looper.
		EventBus.getDefault().post("blueheatbeat", "blueheatbeat");
		idle();
	}

	private int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void scanConnectsAndButtonsWriteFrames() {
		shadowOf(adapter).setEnabled(true);
		shadowOf(app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		BlueToothActivity bt = openBluetooth();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(bt).getLastRequestedPermission().requestedPermissions[0]);
		assertEquals("正在连接...", text(bt, R.id.bluestate));
		assertEquals(R.mipmap.bluetoothbutton_open, icon(bt, R.id.bluestartstop));
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		BluetoothDevice car = adapter.getRemoteDevice("A4:C1:38:F0:1E:2B");
		// A device with another address must not get a GATT connection.
		scan.onLeScan(ShadowBluetoothDevice.newInstance("11:22:33:44:55:66"), -60, new byte[0]);
		assertTrue(shadowOf(car).getBluetoothGatts().isEmpty());
		scan.onLeScan(car, -50, new byte[0]);
		// Scanning stops as soon as the car's address is seen.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		BluetoothGatt gatt = shadowOf(car).getBluetoothGatts().get(0);
		heartbeat();
		// A heartbeat before the link is up must not close the GATT that is waiting to
		// auto-connect.
		assertFalse("a pending auto-connect is left alone", shadowOf(gatt).isClosed());
		shadowOf(car).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		// The link is up but no services are discovered yet, so a press still reports not
		// connected.
		click(bt, R.id.findstb);
		assertEquals(string(R.string.connectedfaild), tip());
		// Without this service and writable characteristic the buttons have nowhere to write.
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001803-0000-1000-8000-00805F9B34FB"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00002A06-0000-1000-8000-00805F9B34FB"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		shadowOf(gatt).addDiscoverableService(service);
		gatt.discoverServices();
		heartbeat();
		assertFalse(shadowOf(gatt).isClosed());
		assertEquals("已连接", text(bt, R.id.bluestate));

		// A frame is "(", the address without colons, "AV0", a command digit, a 0/1 flag and ")".
		// The command digits are start/stop 4, find 6, guard 7 and seat lock 8.
		assertEquals("(A4C138F01E2BAV040)", press(bt, R.id.bluestartstop, gatt));
		assertEquals(R.mipmap.bluetoothbutton, icon(bt, R.id.bluestartstop));
		assertEquals("(A4C138F01E2BAV041)", press(bt, R.id.bluestartstop, gatt));
		assertEquals(R.mipmap.bluetooth_open, icon(bt, R.id.bluestartstop));
		assertEquals("(A4C138F01E2BAV071)", press(bt, R.id.guardButton, gatt));
		assertEquals(R.mipmap.bluetoothguard, icon(bt, R.id.guardButton));
		// Unguard is enabled only once guard has been set.
		assertTrue(bt.findViewById(R.id.unGuardButton).isEnabled());
		assertEquals("(A4C138F01E2BAV070)", press(bt, R.id.unGuardButton, gatt));
		assertEquals(R.mipmap.bluetoothguard1, icon(bt, R.id.guardButton));
		assertEquals("(A4C138F01E2BAV061)", press(bt, R.id.findstb, gatt));
		assertEquals("(A4C138F01E2BAV081)", press(bt, R.id.lockseat, gatt));
		assertEquals("已连接", text(bt, R.id.bluestate));
	}

	@Test
	public void bluetoothOffAsksToEnableAndPressWithoutLinkShowsNotConnected() {
		shadowOf(adapter).setEnabled(false);
		BlueToothActivity bt = openBluetooth();
		Intent ask = shadowOf(bt).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Cancelling the enable request leaves no scan running. Accepting it later starts exactly
		// one scan, and destroying the screen stops that scan.
		shadowOf(bt).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("蓝牙未启用", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		click(bt, R.id.findstb);
		assertEquals("未连接", text(bt, R.id.bluestate));
		assertEquals(string(R.string.connectedfaild), tip());

		shadowOf(adapter).setEnabled(true);
		shadowOf(bt).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
		destroy(bt);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}
}
