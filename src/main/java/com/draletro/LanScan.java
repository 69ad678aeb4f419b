/*
 * Finds devices on the local network. While the screen is open, the handler published as
 * comm.hMsgLanScan sends a three-byte UDP command every second to the subnet broadcast address
 * worked out in onCreate. Each message with what 2, carrying a device address in obj and a packed
 * IPv4 address in arg1, adds a list row unless that row is already shown. Tapping a row returns
 * both values to the caller and stops the loop; back and onDestroy also stop it.
 */
package com.draletro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class LanScan extends Activity implements View.OnClickListener {
	private static final long SCAN_PERIOD = 10000;
	Context context;
	ListView	lv_lanList;
	ArrayList<HashMap<String, Object>> listItem;
	private Handler mHandler;
	private boolean mScanning;
	
	String ip;

	/**
	 * Runs the scan loop and collects replies; onCreate publishes it as comm.hMsgLanScan so other
	 * code can post replies to it.
	 */
	HandleMsg hMsgLanScan = new HandleMsg() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				// repeat the LAN discovery broadcast every second
				Message msg1 = new Message();
				msg1.what = 1;
				// Rescheduling before sending keeps the loop alive until pending what-1 messages
				// are removed, which row selection, back and onDestroy do.
				sendMessageDelayed(msg1, 1000);
				byte [] cmd = {(byte)0xfa,(byte)0xaa, (byte)0x03};
				comm.SendTo=3;
	            comm.udpBuild.Udpsend(cmd,3,ip,comm.UDPServerPort);
		      }
			  break;
			case 2: {
				String deviceAddress = msg.obj.toString();
				HashMap<String, Object> map = new HashMap<String, Object>();
			    String addr= "";
				// arg1 holds the address with its first octet in the top byte; masking with long
				// constants keeps the sign bit out, so 0xC0A80117 prints as 192.168.1.23.
				int ipAddress = msg.arg1;		 
				addr= String.format("%1$d.%2$d.%3$d.%4$d",(ipAddress& 0xff000000L) >> 24,
			                                              (ipAddress    & 0x00ff0000L) >> 16,
			                                              (ipAddress    & 0x0000ff00L) >> 8,
		                                                    ipAddress    & 0x000000ffL); 
				map.put("device_name", addr);
				map.put("device_address", deviceAddress);
				// HashMap equality compares entries, so a device already listed with the same name
				// and address pair is not added twice; the adapter is rebuilt only when a row is
				// added.
				if (!listItem.contains(map)) {
					listItem.add(map);
					SimpleAdapter mSimpleAdapter = new SimpleAdapter(context, listItem, R.layout.listitem_device,
					new String[] { "device_name", "device_address" },
					new int[]{ R.id.device_name, R.id.device_address });
	                lv_lanList.setAdapter(mSimpleAdapter);
				}
				}
				break;
			default:
				break;
		   }
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
		setContentView(R.layout.ble_activity_main);
		lv_lanList = (ListView) findViewById(R.id.lv_bleList);
		listItem = new ArrayList<HashMap<String, Object>>();
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(context,listItem,R.layout.listitem_device,
                new String[]{"device_name", "device_address"},
                new int[]{R.id.device_name, R.id.device_address});
		lv_lanList.setAdapter(mSimpleAdapter);
		lv_lanList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		public  void  onItemClick(AdapterView<?>  parent,  View  itemView,int  position,long  id)
		   {
		      Intent intent = getIntent();
              Bundle data = new Bundle();
              // The displayed IP text goes out under "addr" and the device_address value under
              // "name", returned with result code 1.
              data.putString("addr",listItem.get(position).get("device_name").toString());
              data.putString("name",listItem.get(position).get("device_address").toString());               
              intent.putExtras(data);
              setResult(1,intent);
              finish(); 
              comm.hMsgLanScan.removeMessages(1);
		   }
		});
		
		comm.hMsgLanScan = hMsgLanScan;

		Message msg = new Message();
		msg.what = 1;
		comm.hMsgLanScan.sendMessage(msg);
		
		// broadcast address of the local /24 network
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);	
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		ip = String.format("%d.%d.%d.%d",
		(ipAddress & 0xff),
	    (ipAddress >> 8 & 0xff),
	    (ipAddress >> 16 & 0xff),
	    255);		
	}

	@Override
	public void onClick(View view) {
		view.getId();
	}
  
	@Override
	public void onBackPressed() {
	    comm.hMsgLanScan.removeMessages(1);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the repeating broadcast however the screen ends.
		hMsgLanScan.removeMessages(1);
		// The shared handler is cleared only if it still points at this instance, so a newer scan
		// screen that already replaced it keeps working.
		if (comm.hMsgLanScan == hMsgLanScan) comm.hMsgLanScan = null;
	}
}
