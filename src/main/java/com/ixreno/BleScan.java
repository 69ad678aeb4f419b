/*
 * Lets the user pick a BLE device. onCreate starts an LE scan that a delayed runnable stops after
 * SCAN_PERIOD, and each scan hit becomes a name and address row on the UI thread. Tapping a row
 * stops the scan and returns that row's values. Scanning state lives in mScanning, so every stop
 * path can run more than once.
 */
package com.ixreno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.draletro.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The BLE twin of LanScan: scans for LE devices for a while, lists each device once by name and
 * address, and on a tap finishes with result code 0 and the extras "name" and "addr".
 */
public class BleScan extends Activity {
	/**
	 * The period is in milliseconds, so a scan lasts 10 s unless a tap or Back ends it first.
	 */
	private static final long SCAN_PERIOD = 10000;
	Context context;
	ListView lv_bleList;
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter mSimpleAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	private Handler mHandler;
	private boolean mScanning;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results arrive on a Bluetooth thread, while the list and the adapter are only
			// touched on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> map = new HashMap<String, Object>();
					String name = device.getName();
					// A null name is stored as empty, so the row shows a blank and toString on
					// click has a value.
					map.put("device_name", name == null ? "" : name);
					map.put("device_address", device.getAddress());
					// the same name and address pair is listed once
					if (!listItem.contains(map)) {
						listItem.add(map);
						mSimpleAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	private final Runnable stopScan = new Runnable() {
		@Override
		public void run() {
			scanLeDevice(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
		setContentView(R.layout.ble_activity_main);
		lv_bleList = (ListView) findViewById(R.id.lv_bleList);
		listItem = new ArrayList<HashMap<String, Object>>();
		mSimpleAdapter = new SimpleAdapter(context, listItem, R.layout.listitem_device,
				new String[]{"device_name", "device_address"},
				new int[]{R.id.device_name, R.id.device_address});
		lv_bleList.setAdapter(mSimpleAdapter);
		lv_bleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				scanLeDevice(false);
				// The launching intent is reused as the result data.
				Intent intent = getIntent();
				Bundle data = new Bundle();
				data.putString("name", listItem.get(position).get("device_name").toString());
				data.putString("addr", listItem.get(position).get("device_address").toString());
				intent.putExtras(data);
				// Code 0 equals RESULT_CANCELED, the same code Back leaves, so callers tell a pick
				// apart only by the extras.
				setResult(0, intent);
				finish();
			}
		});

		mHandler = new Handler();
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
		// Finishing here, before scanLeDevice, means the scan code never meets a null adapter.
		if (mBluetoothAdapter == null) {//没有蓝牙
			finish();
			return;
		}
		scanLeDevice(true);
	}

	private void scanLeDevice(boolean enable) {
		if (enable) {
			// The stop is scheduled before the scan starts, so every started scan has its timed
			// stop.
			mHandler.postDelayed(stopScan, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			mHandler.removeCallbacks(stopScan);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	public void onBackPressed() {
		scanLeDevice(false);
		finish();
	}
}
