/*
 * Lets the user read and write the configuration of one addressed module. That configuration is a
 * 16-bit IO lamp group mask, a 16-bit latitude/longitude mask, and eight timer groups, each with
 * weekday bits, an hour, a minute, and 16-bit on and off channel masks. A write packs the checkbox
 * and text states into comm.NeedSendData and posts a message to comm.hMsg. A read posts a short
 * request frame, and the reply in comm.ReadData reaches hMsgSetFunction, which repaints the same
 * controls. The address field etSet2 drives every path: it selects the module, keys the name
 * lookup in the SQLite Module table, and indexes comm.ModuleType to choose which layout rows are
 * shown. Init registers the handler in comm.hMsgSetFunction, and onDestroy clears it only while it
 * still points to this instance.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SetFunction extends AppCompatActivity implements View.OnClickListener {
	Context context;
	private MyDBOpenHelper myDBHelper;
	private SQLiteDatabase db;
	private Spinner mSpinner;
	 /**
	  * Index i of this array matches bit i of the IO lamp group mask, starting at bit 0, both when
	  * a reply is shown and when GetConfigData packs a frame.
	  */
	 int [] sCheckBoxGK ={R.id.checkBoxGK1,R.id.checkBoxGK2,R.id.checkBoxGK3,R.id.checkBoxGK4,R.id.checkBoxGK5,R.id.checkBoxGK6,
			 R.id.checkBoxGK7,R.id.checkBoxGK8,R.id.checkBoxGK9,R.id.checkBoxGK10,R.id.checkBoxGK11,R.id.checkBoxGK12,
			 R.id.checkBoxGK13,R.id.checkBoxGK14,R.id.checkBoxGK15,R.id.checkBoxGK16};
	 /**
	  * Same bit-per-index order as sCheckBoxGK, for the latitude/longitude mask.
	  */
	 int [] sCheckBoxJWD ={R.id.checkBoxJWD1,R.id.checkBoxJWD2,R.id.checkBoxJWD3,R.id.checkBoxJWD4,R.id.checkBoxJWD5,R.id.checkBoxJWD6,
			 R.id.checkBoxJWD7,R.id.checkBoxJWD8,R.id.checkBoxJWD9,R.id.checkBoxJWD10,R.id.checkBoxJWD11,R.id.checkBoxJWD12,
			 R.id.checkBoxJWD13,R.id.checkBoxJWD14,R.id.checkBoxJWD15,R.id.checkBoxJWD16};
	 /**
	  * One row per timer group (8 rows), with seven columns that map to weekday bits 0 to 6 of
	  * that group's weekday byte.
	  */
	 int [][] sCheckBoxWeek ={{R.id.checkBoxWeek1_1,R.id.checkBoxWeek1_2,R.id.checkBoxWeek1_3,R.id.checkBoxWeek1_4,R.id.checkBoxWeek1_5,R.id.checkBoxWeek1_6,R.id.checkBoxWeek1_7},
			 {R.id.checkBoxWeek2_1,R.id.checkBoxWeek2_2,R.id.checkBoxWeek2_3,R.id.checkBoxWeek2_4,R.id.checkBoxWeek2_5,R.id.checkBoxWeek2_6,R.id.checkBoxWeek2_7},
			 {R.id.checkBoxWeek3_1,R.id.checkBoxWeek3_2,R.id.checkBoxWeek3_3,R.id.checkBoxWeek3_4,R.id.checkBoxWeek3_5,R.id.checkBoxWeek3_6,R.id.checkBoxWeek3_7},
			 {R.id.checkBoxWeek4_1,R.id.checkBoxWeek4_2,R.id.checkBoxWeek4_3,R.id.checkBoxWeek4_4,R.id.checkBoxWeek4_5,R.id.checkBoxWeek4_6,R.id.checkBoxWeek4_7},
			 {R.id.checkBoxWeek5_1,R.id.checkBoxWeek5_2,R.id.checkBoxWeek5_3,R.id.checkBoxWeek5_4,R.id.checkBoxWeek5_5,R.id.checkBoxWeek5_6,R.id.checkBoxWeek5_7},
			 {R.id.checkBoxWeek6_1,R.id.checkBoxWeek6_2,R.id.checkBoxWeek6_3,R.id.checkBoxWeek6_4,R.id.checkBoxWeek6_5,R.id.checkBoxWeek6_6,R.id.checkBoxWeek6_7},
			 {R.id.checkBoxWeek7_1,R.id.checkBoxWeek7_2,R.id.checkBoxWeek7_3,R.id.checkBoxWeek7_4,R.id.checkBoxWeek7_5,R.id.checkBoxWeek7_6,R.id.checkBoxWeek7_7},
			 {R.id.checkBoxWeek8_1,R.id.checkBoxWeek8_2,R.id.checkBoxWeek8_3,R.id.checkBoxWeek8_4,R.id.checkBoxWeek8_5,R.id.checkBoxWeek8_6,R.id.checkBoxWeek8_7}

	 };
	/**
	 * For timer group j, the 16 ids map to bits 0 to 15 of that group's on-channel mask.
	 */
	int [][] sCheckBoxLightON ={{R.id.checkBoxON1_1,R.id.checkBoxON1_2,R.id.checkBoxON1_3,R.id.checkBoxON1_4,R.id.checkBoxON1_5,R.id.checkBoxON1_6,
			 R.id.checkBoxON1_7,R.id.checkBoxON1_8,R.id.checkBoxON1_9,R.id.checkBoxON1_10,R.id.checkBoxON1_11,R.id.checkBoxON1_12,
			 R.id.checkBoxON1_13,R.id.checkBoxON1_14,R.id.checkBoxON1_15,R.id.checkBoxON1_16},
			 {R.id.checkBoxON2_1,R.id.checkBoxON2_2,R.id.checkBoxON2_3,R.id.checkBoxON2_4,R.id.checkBoxON2_5,R.id.checkBoxON2_6,
					 R.id.checkBoxON2_7,R.id.checkBoxON2_8,R.id.checkBoxON2_9,R.id.checkBoxON2_10,R.id.checkBoxON2_11,R.id.checkBoxON2_12,
					 R.id.checkBoxON2_13,R.id.checkBoxON2_14,R.id.checkBoxON2_15,R.id.checkBoxON2_16},
			 {R.id.checkBoxON3_1,R.id.checkBoxON3_2,R.id.checkBoxON3_3,R.id.checkBoxON3_4,R.id.checkBoxON3_5,R.id.checkBoxON3_6,
					 R.id.checkBoxON3_7,R.id.checkBoxON3_8,R.id.checkBoxON3_9,R.id.checkBoxON3_10,R.id.checkBoxON3_11,R.id.checkBoxON3_12,
					 R.id.checkBoxON3_13,R.id.checkBoxON3_14,R.id.checkBoxON3_15,R.id.checkBoxON3_16},
			 {R.id.checkBoxON4_1,R.id.checkBoxON4_2,R.id.checkBoxON4_3,R.id.checkBoxON4_4,R.id.checkBoxON4_5,R.id.checkBoxON4_6,
					 R.id.checkBoxON4_7,R.id.checkBoxON4_8,R.id.checkBoxON4_9,R.id.checkBoxON4_10,R.id.checkBoxON4_11,R.id.checkBoxON4_12,
					 R.id.checkBoxON4_13,R.id.checkBoxON4_14,R.id.checkBoxON4_15,R.id.checkBoxON4_16},
			 {R.id.checkBoxON5_1,R.id.checkBoxON5_2,R.id.checkBoxON5_3,R.id.checkBoxON5_4,R.id.checkBoxON5_5,R.id.checkBoxON5_6,
					 R.id.checkBoxON5_7,R.id.checkBoxON5_8,R.id.checkBoxON5_9,R.id.checkBoxON5_10,R.id.checkBoxON5_11,R.id.checkBoxON5_12,
					 R.id.checkBoxON5_13,R.id.checkBoxON5_14,R.id.checkBoxON5_15,R.id.checkBoxON5_16},
			 {R.id.checkBoxON6_1,R.id.checkBoxON6_2,R.id.checkBoxON6_3,R.id.checkBoxON6_4,R.id.checkBoxON6_5,R.id.checkBoxON6_6,
					 R.id.checkBoxON6_7,R.id.checkBoxON6_8,R.id.checkBoxON6_9,R.id.checkBoxON6_10,R.id.checkBoxON6_11,R.id.checkBoxON6_12,
					 R.id.checkBoxON6_13,R.id.checkBoxON6_14,R.id.checkBoxON6_15,R.id.checkBoxON6_16},
			 {R.id.checkBoxON7_1,R.id.checkBoxON7_2,R.id.checkBoxON7_3,R.id.checkBoxON7_4,R.id.checkBoxON7_5,R.id.checkBoxON7_6,
					 R.id.checkBoxON7_7,R.id.checkBoxON7_8,R.id.checkBoxON7_9,R.id.checkBoxON7_10,R.id.checkBoxON7_11,R.id.checkBoxON7_12,
					 R.id.checkBoxON7_13,R.id.checkBoxON7_14,R.id.checkBoxON7_15,R.id.checkBoxON7_16},
			 {R.id.checkBoxON8_1,R.id.checkBoxON8_2,R.id.checkBoxON8_3,R.id.checkBoxON8_4,R.id.checkBoxON8_5,R.id.checkBoxON8_6,
					 R.id.checkBoxON8_7,R.id.checkBoxON8_8,R.id.checkBoxON8_9,R.id.checkBoxON8_10,R.id.checkBoxON8_11,R.id.checkBoxON8_12,
					 R.id.checkBoxON8_13,R.id.checkBoxON8_14,R.id.checkBoxON8_15,R.id.checkBoxON8_16}
	};
	/**
	 * For timer group j, the 16 ids map to bits 0 to 15 of that group's off-channel mask.
	 */
	int [][] sCheckBoxLightOFF ={{R.id.checkBoxOFF1_1,R.id.checkBoxOFF1_2,R.id.checkBoxOFF1_3,R.id.checkBoxOFF1_4,R.id.checkBoxOFF1_5,R.id.checkBoxOFF1_6,
			R.id.checkBoxOFF1_7,R.id.checkBoxOFF1_8,R.id.checkBoxOFF1_9,R.id.checkBoxOFF1_10,R.id.checkBoxOFF1_11,R.id.checkBoxOFF1_12,
			R.id.checkBoxOFF1_13,R.id.checkBoxOFF1_14,R.id.checkBoxOFF1_15,R.id.checkBoxOFF1_16},
			{R.id.checkBoxOFF2_1,R.id.checkBoxOFF2_2,R.id.checkBoxOFF2_3,R.id.checkBoxOFF2_4,R.id.checkBoxOFF2_5,R.id.checkBoxOFF2_6,
					R.id.checkBoxOFF2_7,R.id.checkBoxOFF2_8,R.id.checkBoxOFF2_9,R.id.checkBoxOFF2_10,R.id.checkBoxOFF2_11,R.id.checkBoxOFF2_12,
					R.id.checkBoxOFF2_13,R.id.checkBoxOFF2_14,R.id.checkBoxOFF2_15,R.id.checkBoxOFF2_16},
			{R.id.checkBoxOFF3_1,R.id.checkBoxOFF3_2,R.id.checkBoxOFF3_3,R.id.checkBoxOFF3_4,R.id.checkBoxOFF3_5,R.id.checkBoxOFF3_6,
					R.id.checkBoxOFF3_7,R.id.checkBoxOFF3_8,R.id.checkBoxOFF3_9,R.id.checkBoxOFF3_10,R.id.checkBoxOFF3_11,R.id.checkBoxOFF3_12,
					R.id.checkBoxOFF3_13,R.id.checkBoxOFF3_14,R.id.checkBoxOFF3_15,R.id.checkBoxOFF3_16},
			{R.id.checkBoxOFF4_1,R.id.checkBoxOFF4_2,R.id.checkBoxOFF4_3,R.id.checkBoxOFF4_4,R.id.checkBoxOFF4_5,R.id.checkBoxOFF4_6,
					R.id.checkBoxOFF4_7,R.id.checkBoxOFF4_8,R.id.checkBoxOFF4_9,R.id.checkBoxOFF4_10,R.id.checkBoxOFF4_11,R.id.checkBoxOFF4_12,
					R.id.checkBoxOFF4_13,R.id.checkBoxOFF4_14,R.id.checkBoxOFF4_15,R.id.checkBoxOFF4_16},
			{R.id.checkBoxOFF5_1,R.id.checkBoxOFF5_2,R.id.checkBoxOFF5_3,R.id.checkBoxOFF5_4,R.id.checkBoxOFF5_5,R.id.checkBoxOFF5_6,
					R.id.checkBoxOFF5_7,R.id.checkBoxOFF5_8,R.id.checkBoxOFF5_9,R.id.checkBoxOFF5_10,R.id.checkBoxOFF5_11,R.id.checkBoxOFF5_12,
					R.id.checkBoxOFF5_13,R.id.checkBoxOFF5_14,R.id.checkBoxOFF5_15,R.id.checkBoxOFF5_16},
			{R.id.checkBoxOFF6_1,R.id.checkBoxOFF6_2,R.id.checkBoxOFF6_3,R.id.checkBoxOFF6_4,R.id.checkBoxOFF6_5,R.id.checkBoxOFF6_6,
					R.id.checkBoxOFF6_7,R.id.checkBoxOFF6_8,R.id.checkBoxOFF6_9,R.id.checkBoxOFF6_10,R.id.checkBoxOFF6_11,R.id.checkBoxOFF6_12,
					R.id.checkBoxOFF6_13,R.id.checkBoxOFF6_14,R.id.checkBoxOFF6_15,R.id.checkBoxOFF6_16},
			{R.id.checkBoxOFF7_1,R.id.checkBoxOFF7_2,R.id.checkBoxOFF7_3,R.id.checkBoxOFF7_4,R.id.checkBoxOFF7_5,R.id.checkBoxOFF7_6,
					R.id.checkBoxOFF7_7,R.id.checkBoxOFF7_8,R.id.checkBoxOFF7_9,R.id.checkBoxOFF7_10,R.id.checkBoxOFF7_11,R.id.checkBoxOFF7_12,
					R.id.checkBoxOFF7_13,R.id.checkBoxOFF7_14,R.id.checkBoxOFF7_15,R.id.checkBoxOFF7_16},
			{R.id.checkBoxOFF8_1,R.id.checkBoxOFF8_2,R.id.checkBoxOFF8_3,R.id.checkBoxOFF8_4,R.id.checkBoxOFF8_5,R.id.checkBoxOFF8_6,
					R.id.checkBoxOFF8_7,R.id.checkBoxOFF8_8,R.id.checkBoxOFF8_9,R.id.checkBoxOFF8_10,R.id.checkBoxOFF8_11,R.id.checkBoxOFF8_12,
					R.id.checkBoxOFF8_13,R.id.checkBoxOFF8_14,R.id.checkBoxOFF8_15,R.id.checkBoxOFF8_16}
	};
	/**
	 * Hour and minute fields in pairs, so timer group j uses entries 2j and 2j+1.
	 */
	int [] sEditTime ={R.id.Time1_H,R.id.Time1_M,R.id.Time2_H,R.id.Time2_M,R.id.Time3_H,R.id.Time3_M,R.id.Time4_H,R.id.Time4_M,
			R.id.Time5_H,R.id.Time5_M,R.id.Time6_H,R.id.Time6_M,R.id.Time7_H,R.id.Time7_M,R.id.Time8_H,R.id.Time8_M};
	/**
	 * Filled from the selected spinner entry's "Device" value and used as the second key of the
	 * Module name query; it stays empty until an item is selected.
	 */
	private String SN = ""; // SQL 设备SN
	/**
	 * Registered in comm.hMsgSetFunction by Init; it handles a configuration reply (what == 1) and
	 * a request to refresh row visibility.
	 */
	HandleMsg hMsgSetFunction = new HandleMsg() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int i,ID,data;
			EditText et1;
			switch(msg.what) {
				// A reply is applied only when bytes 2 and 3, read big-endian, equal the address
				// typed in etSet2; for example, bytes 0x00,0x05 give 5 and match an address of
				// "5".
				case 1:
					et1 = (EditText) findViewById(R.id.etSet2);
					//判断地址
					try {
						// If the address field is not a number, the reply is dropped and no
						// control changes.
						ID = Integer.parseInt(et1.getText().toString());
					} catch(Exception e) {
						e.printStackTrace();
						break;
					}
					data = (comm.ReadData[2] & 0xFF)<<8;
					data += (comm.ReadData[3] & 0xFF);
					if(ID != data) break;	//设备ID地址不一致
					//IO运行灯组
					data = (comm.ReadData[7] & 0xFF);
					data += (comm.ReadData[8] & 0xFF)<<8;
					int mask = 0x0001;
					CheckBox ck;
					// mask walks from bit 0 to bit 15, one bit per checkbox, so every box is set
					// or cleared and none keeps a stale state.
					for(i=0; i<sCheckBoxGK.length; i++) {	//亮灭显示
						ck = (CheckBox)findViewById(sCheckBoxGK[i]);
						if((data & mask) > 0) ck.setChecked(true);
						else ck.setChecked(false);
						mask <<= 1;
					}
					//经纬度
					data = (comm.ReadData[9] & 0xFF);
					data += (comm.ReadData[10] & 0xFF)<<8;
					mask = 0x0001;
					for(i=0; i<sCheckBoxJWD.length; i++) {	//亮灭显示
						ck = (CheckBox)findViewById(sCheckBoxJWD[i]);
						if((data & mask) > 0) ck.setChecked(true);
						else ck.setChecked(false);
						mask <<= 1;
					}
					//8组定时参数
					int j;
					int n=0;
					// Groups start at reply byte 11 and take 8 bytes each: weekday bits, one
					// unused byte, hour, minute, on mask low/high, off mask low/high. The last
					// group (x = 67) ends at byte 74.
					int x =11;
					for(j=0; j<8; j++) {
						//周1~周7
						data = (comm.ReadData[x] & 0xFF);
						mask = 0x0001;
						for(i=0; i<7; i++) {	//亮灭显示
							ck = (CheckBox)findViewById(sCheckBoxWeek[j][i]);
							if((data & mask) > 0) ck.setChecked(true);
							else ck.setChecked(false);
							mask <<= 1;
						}
						//时:分
						et1 = (EditText) findViewById(sEditTime[n]);
						// The format zero-pads to two digits, so 7 shows as "07". The value is at
						// most 255, so the grouping flag never inserts a separator.
						et1.setText(String.format("%1$,02d", comm.ReadData[x+2] & 0xff));
						et1 = (EditText) findViewById(sEditTime[n+1]);
						et1.setText(String.format("%1$,02d", comm.ReadData[x+3] & 0xff));
						// n moves two fields per group to stay in step with the hour/minute pairs
						// in sEditTime.
						n += 2;
						//开定时路
						data = (comm.ReadData[x+4] & 0xFF);
						data += (comm.ReadData[x+5] & 0xFF)<<8;
						mask = 0x0001;
						for(i=0; i<sCheckBoxLightON[j].length; i++) {	//亮灭显示
							ck = (CheckBox)findViewById(sCheckBoxLightON[j][i]);
							if((data & mask) > 0) ck.setChecked(true);
							else ck.setChecked(false);
							mask <<= 1;
						}
						//关定时路
						data = (comm.ReadData[x+6] & 0xFF);
						data += (comm.ReadData[x+7] & 0xFF)<<8;
						mask = 0x0001;
						for(i=0; i<sCheckBoxLightOFF[j].length; i++) {	//亮灭显示
							ck = (CheckBox)findViewById(sCheckBoxLightOFF[j][i]);
							if((data & mask) > 0) ck.setChecked(true);
							else ck.setChecked(false);
							mask <<= 1;
						}
						//指向下1组
						x += 8;
					}
					// Shown only after all eight groups are painted; an address mismatch or a bad
					// address breaks out before this point, so no message appears in those cases.
					MainActivity.showMessage("已读出配置");
					break;
				// Another part of the program can ask this screen to recompute which rows are
				// visible after module types change.
				case comm.sUpdataModuleType:
					UpdateModuleTypeDisp();
					break;
			}

		}
	};

	/**
	 * The layout must be set before Init, because Init looks up views. The database must be open
	 * first, because Init calls DbGetName, which queries db.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.set_function);
		myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
		db = myDBHelper.getWritableDatabase();
		Init(context);
	}
	/**
	 * The shared handler is cleared only if it still refers to this instance, so a registration
	 * made by a newer instance survives this one closing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (comm.hMsgSetFunction == hMsgSetFunction) comm.hMsgSetFunction = null;
		myDBHelper.close();
	}

	/**
	 * Fills the spinner from MainActivity.GetDeviceList and treats spinner position p as
	 * comm.DeviceList entry p. comm.DeviceIndex stores p + 1, so position 0 is device 1.
	 */
	private void DeviceInit() {
		//设备Spinner定义
		mSpinner = (Spinner) findViewById(R.id.sp_btn);
		//从数据库得到设备列表
		ArrayList<String> spinners = new ArrayList<String>();
		MainActivity.GetDeviceList(spinners);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinners);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Transport settings change only when a different device is picked: "蓝牙" sets
				// SendTo to 2 and reconnects, "网络" sets 1, and "LAN" sets 3. Any other type leaves
				// SendTo as it was.
				if(comm.DeviceIndex != (position+1)) {
					comm.DeviceIndex = position + 1;
					comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
					String str;
					str = comm.DeviceList.get(position).get("Type").toString();	//类型“网络。蓝牙。LAN”
					if(str.equals("蓝牙")) {
						comm.SendTo = 2;	//2蓝牙
						MainActivity.ReConnecteBLE();
					}
					if(str.equals("网络")) {
						comm.SendTo = 1;	//1网络
					}
					if(str.equals("LAN")) {
						comm.SendTo = 3;	//3 LAN
					}
				}
				// SN and the displayed name refresh on every selection, even when the same device
				// is reselected.
				SN = comm.DeviceList.get(position).get("Device").toString();
				DbGetName(1);
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Wires the controls in the order that the later steps depend on: the spinner is built before
	 * it is positioned, and the name lookup and handler registration come after the views exist.
	 */
	private void Init(Context context) {
		EditText et = (EditText) findViewById(R.id.etSet2);
		et.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Refreshing on key-up means the lookup sees the text after the key has been
				// applied. Returning false lets the EditText still process the key.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					DbGetName(1);
				}
				return false;
			}
		});
		//当前设备
		DeviceInit();
		// comm.DeviceIndex is 1-based; 0 means no device, and the spinner is then left at its
		// default item.
		if(comm.DeviceIndex > 0) mSpinner.setSelection(comm.DeviceIndex-1);
		//读参数
		Button bt = (Button) findViewById(R.id.bnRead);
		bt.setOnClickListener(this);
		//写参数
		bt = (Button) findViewById(R.id.bnWrite);
		bt.setOnClickListener(this);
		//地址+1
		ImageButton ibn = (ImageButton) findViewById(R.id.btn_add2);
		ibn.setOnClickListener(this);
		//地址-1
		ibn = (ImageButton) findViewById(R.id.btn_sub2);
		ibn.setOnClickListener(this);
		//返回
		ibn = (ImageButton) findViewById(R.id.btn_SetBack);
		ibn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//显示设备名称
		DbGetName(1);
		// From this point, replies routed through comm.hMsgSetFunction reach this screen.
		comm.hMsgSetFunction = hMsgSetFunction;
		//显示模块类型
		UpdateModuleTypeDisp();
	}
	/**
	 * Handles the read, write and address-step buttons; the back button has its own listener.
	 */
	public void onClick(View v) {
		int ID;
		EditText et2 = (EditText) findViewById(R.id.etSet2);
		switch (v.getId()) {
			case R.id.bnRead: //读参数
				ReadConfig();
				break;
			case R.id.bnWrite: //写参数
				GetConfigData();
				break;
			case R.id.btn_add2: //地址+1
				// Text that cannot be parsed is treated as 1, so pressing +1 on an empty field
				// gives 2.
				try {
					ID = Integer.parseInt(et2.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
					ID=1;
				}
				// Steps up but never past 255. Anything still outside 1..255 becomes 255: "300"
				// stays 300 and is then clamped to 255, and "-5" becomes -4 and is then set to
				// 255.
				if(ID < 255) ID++;
				if(ID <1 || ID > 255) ID = 255;
				et2.setText(Integer.toString(ID));
				DbGetName(1);
				UpdateModuleTypeDisp();
				//更新主界面地址
				Message msg = new Message();
				msg.what = comm.sUdpUploadEn;	//类型
				msg.arg1 = ID;	//地址
				msg.arg2 = 1;
				if (comm.hMsg != null) {
					comm.hMsg.sendMessage(msg); //发送消息 MainActivity
				}
				break;
			case R.id.btn_sub2: //地址-1
				// Text that cannot be parsed is treated as 1, so pressing -1 on an empty field
				// leaves 1.
				try {
					ID = Integer.parseInt(et2.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
					ID=1;
				}
				// Steps down but never below 1. Anything still outside 1..255 becomes 1: "300"
				// becomes 299 and is then set to 1, and "0" is set to 1.
				if(ID > 1) ID--;
				if(ID <1 || ID > 255) ID = 1;
				et2.setText(Integer.toString(ID));
				DbGetName(1);
				UpdateModuleTypeDisp();
				//更新主界面地址
				msg = new Message();
				msg.what = comm.sUdpUploadEn;	//类型
				msg.arg1 = ID;	//地址
				msg.arg2 = 1;
				if (comm.hMsg != null) {
					comm.hMsg.sendMessage(msg); //发送消息 MainActivity
				}
				break;
		}
	}
	/**
	 * 在界面上显示设备名称
	 */
	private void DbGetName(int sel) {
		Cursor cursor;
		String str,str2;
		EditText et2 = (EditText) findViewById(R.id.etSet2);
		str2 = et2.getText().toString();
		switch (sel) {
			case 1:
				//当前设备
				cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?", new String[]{str2,SN});
				TextView tt1 = (TextView) findViewById(R.id.textSet2Name);
				if (cursor.moveToFirst()) {
					str = cursor.getString(cursor.getColumnIndex("Name"));
					tt1.setText(str);
				} else {
					tt1.setText("");
				}
				cursor.close();
				break;
		}
	}
	/**
	 * 从界面获得要写入的配置信息
	 * @return 0=错误
	 */
	private int GetConfigData() {
		int i,ID,data,m1;
		EditText et1;
		String str;
		//判断ID
		et1 = (EditText) findViewById(R.id.etSet2);
		try {
			str = et1.getText().toString();
			ID = Integer.parseInt(str);
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
		if(ID < 1 || ID > 255) {
			return 0;	//不是有效ID
		}
		//写入MODBUS串口数据
		comm.NeedSendData[0] = (byte) 0xA5;
		comm.NeedSendData[1] = (byte) 0x5A;
		//[2]数据包长度
		comm.NeedSendData[3] = (byte) 0xF8;       //MODBUS功能码0xF8
		comm.NeedSendData[4] = comm.sWriteRamsNo;         //0x31写参数
		comm.NeedSendData[5] = (byte) 0;
		comm.NeedSendData[6] = (byte) ID;       //模块地址
		comm.NeedSendData[7] = (byte) 0x04;
		comm.NeedSendData[8] = (byte) 0x40;
		comm.NeedSendData[9] = (byte) 0x44;
		// n is stored little-endian in bytes 10 and 11, placed in the upper bits of msg.what, and
		// used as the key for the success text in comm.MessStr.
		int n = subprog.getNum(1,32766);
		comm.NeedSendData[10] = (byte) (n);     //命令检验码1
		comm.NeedSendData[11] = (byte) (n>>8);     //命令检验码2
		//IO运行灯组
		data = 0;
		// Each step shifts right and then adds 0x8000 when the box is checked, so after 16 boxes
		// box i sits at bit i. If only the first box is checked, 0x8000 is shifted right 15 times
		// and becomes 0x0001, the same order the reply handler reads.
		for(i=0; i<sCheckBoxGK.length; i++) {	//亮灭显示
			CheckBox ck = (CheckBox) findViewById(sCheckBoxGK[i]);
			data >>= 1;
			if (ck.isChecked()) data += 0x8000;
		}
		comm.NeedSendData[12] = (byte)data;
		comm.NeedSendData[13] = (byte)(data>>8);
		//经纬度
		data = 0;
		for(i=0; i<sCheckBoxJWD.length; i++) {	//亮灭显示
			CheckBox ck = (CheckBox) findViewById(sCheckBoxJWD[i]);
			data >>= 1;
			if (ck.isChecked()) data += 0x8000;
		}
		comm.NeedSendData[14] = (byte)data;
		comm.NeedSendData[15] = (byte)(data>>8);
		//第n路定时参数
		int j;
		int k =0;
		// Groups start at byte 16 (byte 11 in a reply) and take 8 bytes each, so after the loop x
		// is 80, where the CRC is placed.
		int x = 16;
		for(j=0; j<8; j++) {
			//周1~周7
			data = 0;
			// Seven steps, each adding 0x0040 (bit 6), put weekday box i at bit i. If only the
			// first box is checked, 0x40 is shifted right six times and becomes 0x01. The next
			// byte is always 0.
			for(i=0; i<7; i++) {	//亮灭显示
				CheckBox ck = (CheckBox) findViewById(sCheckBoxWeek[j][i]);
				data >>= 1;
				if (ck.isChecked()) data += 0x0040;
			}
			comm.NeedSendData[x] = (byte)data;
			comm.NeedSendData[x+1] = (byte)0;
			//时分
			try {
				// The (byte) cast keeps only the low 8 bits, so 25 is sent as 25 and 300 would be
				// sent as 44.
				et1 = (EditText) findViewById(sEditTime[k]);
				m1 = Integer.parseInt(et1.getText().toString());
				comm.NeedSendData[x+2] = (byte)m1;
				et1 = (EditText) findViewById(sEditTime[k+1]);
				m1 = Integer.parseInt(et1.getText().toString());
				comm.NeedSendData[x+3] = (byte)m1;
			} catch(Exception e) {
				e.printStackTrace();
				return 0;
			}
			k += 2;
			//开定时路
			data = 0;
			for(i=0; i<sCheckBoxLightON[j].length; i++) {	//亮灭显示
				CheckBox ck = (CheckBox) findViewById(sCheckBoxLightON[j][i]);
				data >>= 1;
				if (ck.isChecked()) data += 0x8000;
			}
			comm.NeedSendData[x+4] = (byte)data;
			comm.NeedSendData[x+5] = (byte)(data>>8);
			//关定时路
			data = 0;
			for(i=0; i<sCheckBoxLightOFF[j].length; i++) {	//亮灭显示
				CheckBox ck = (CheckBox) findViewById(sCheckBoxLightOFF[j][i]);
				data >>= 1;
				if (ck.isChecked()) data += 0x8000;
			}
			comm.NeedSendData[x+6] = (byte)data;
			comm.NeedSendData[x+7] = (byte)(data>>8);
			//指向下1组
			x += 8;
		}
		// The frame is 82 bytes: 80 data bytes plus 2 CRC bytes. The CRC starts from 0xFFFF,
		// covers the 77 bytes from index 3 to 79, and is stored low byte first at 80 and 81.
		comm.NeedSendData[2] = 82;	//计算数据长度
		data = subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 77); //CRC校验
		comm.NeedSendData[x] = (byte) (data);
		comm.NeedSendData[x+1] = (byte) (data >> 8);
		//发送写配置命令
		Message msg = new Message();
		// msg.what packs n above bit 16, the address in bits 8 to 15 and 9 in the low byte; for
		// example, n = 0x0123 and ID = 5 give 0x01230509. arg2 packs the frame length in its low
		// 16 bits and comm.DeviceIndex above them.
		msg.what = (n << 16) + 9 + (ID << 8);	//命令检验码+9+地址
		msg.arg1 = 5;
		msg.arg2 = (comm.NeedSendData[2] & 0xFF) + (comm.DeviceIndex<<16);		//数据包长度
		comm.hMsg.sendMessage(msg);	//发送数据包
		// The confirmation text is stored under n in comm.MessStr.
		comm.MessStr.put(n,"已写入配置");
		return n;
	}
	/**
	 * 串口读配置信息
	 */
	private void ReadConfig() {
		int data,ID;
		EditText et1;
		//判断ID
		et1 = (EditText) findViewById(R.id.etSet2);
		try {
			String str = et1.getText().toString();
			ID = Integer.parseInt(str);
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		if(ID < 1 || ID > 255) {
			return;	//不是有效ID
		}
		comm.NeedSendData[0] = (byte) 0xA5;
		comm.NeedSendData[1] = (byte) 0x5A;
		comm.NeedSendData[3] = (byte) 0xF8;       //MODBUS功能码 0xF8
		comm.NeedSendData[4] = comm.sReadRam;         //0x23读参数
		comm.NeedSendData[5] = (byte) 0;
		comm.NeedSendData[6] = (byte) ID;       //模块地址
		comm.NeedSendData[7] = (byte) 0x04;
		comm.NeedSendData[8] = (byte) 0x40;
		comm.NeedSendData[9] = (byte) 0x44;
		comm.NeedSendData[10] = 0;
		comm.NeedSendData[2] = 13;	//计算数据长度
		data = subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 8); //CRC校验
		comm.NeedSendData[11] = (byte) (data);
		comm.NeedSendData[12] = (byte) (data >> 8);
		Message msg = new Message();
		// The fixed upper half 0x4004 takes the place of a command code; for address 5 this gives
		// 0x40040509.
		msg.what = 0x40040009 + (ID << 8);	//命令检验码+9+地址
		msg.arg1 = 5;
		msg.arg2 = (0xFF & comm.NeedSendData[2]) + (comm.DeviceIndex<<16);		//数据包长度 设备序号
		comm.hMsg.sendMessage(msg);	//发送数据包
	}
	/**
	 * 更新模块类型 根据所选模块类型，隐藏对应路功能显示
	 */
	private void UpdateModuleTypeDisp() {
		int i,ModuleID,ModuleType;
		int [][] sla = {{R.id.la1_1,R.id.la1_2,R.id.la1_3},{R.id.la2_1,R.id.la2_2,R.id.la2_3},{R.id.la3_1,R.id.la3_2,R.id.la3_3},
				{R.id.la4_1,R.id.la4_2,R.id.la4_3},{R.id.la5_1,R.id.la5_2,R.id.la5_3},{R.id.la6_1,R.id.la6_2,R.id.la6_3},
				{R.id.la7_1,R.id.la7_2,R.id.la7_3},{R.id.la8_1,R.id.la8_2,R.id.la8_3},{R.id.la9_1,R.id.la9_2,R.id.la9_3},
				{R.id.la10_1,R.id.la10_2,R.id.la10_3},{R.id.la11_1,R.id.la11_2,R.id.la11_3},{R.id.la12_1,R.id.la12_2,R.id.la12_3}
		};
		//当前模块的模块类型
		EditText et1 = (EditText) findViewById(R.id.etSet2);
		try {
			ModuleID = Integer.parseInt(et1.getText().toString());
		} catch(Exception e) {
			e.printStackTrace();
			return;
		}
		// The typed address is used directly as the index; for example, address 5 reads
		// comm.ModuleType[5].
		ModuleType = comm.ModuleType[ModuleID];
		// 0x5001 and 0x5005 hide all three columns of each of the 12 rows, 0x5002 shows only the
		// first, 0x5003 the first two, and any other value shows all three.
		switch(ModuleType) {
			case 0x5001:
			case 0x5005:
				for(i=0;i<12;i++) {
					LinearLayout la1 = (LinearLayout) findViewById(sla[i][0]);
					la1.setVisibility(View.GONE);
					LinearLayout la2 = (LinearLayout) findViewById(sla[i][1]);
					la2.setVisibility(View.GONE);
					LinearLayout la3 = (LinearLayout) findViewById(sla[i][2]);
					la3.setVisibility(View.GONE);
				}
				break;
			case 0x5002:
				for(i=0;i<12;i++) {
					LinearLayout la1 = (LinearLayout) findViewById(sla[i][0]);
					la1.setVisibility(View.VISIBLE);
					LinearLayout la2 = (LinearLayout) findViewById(sla[i][1]);
					la2.setVisibility(View.GONE);
					LinearLayout la3 = (LinearLayout) findViewById(sla[i][2]);
					la3.setVisibility(View.GONE);
				}
				break;
			case 0x5003:
				for(i=0;i<12;i++) {
					LinearLayout la1 = (LinearLayout) findViewById(sla[i][0]);
					la1.setVisibility(View.VISIBLE);
					LinearLayout la2 = (LinearLayout) findViewById(sla[i][1]);
					la2.setVisibility(View.VISIBLE);
					LinearLayout la3 = (LinearLayout) findViewById(sla[i][2]);
					la3.setVisibility(View.GONE);
				}
				break;
			default:
				for(i=0;i<12;i++) {
					LinearLayout la1 = (LinearLayout) findViewById(sla[i][0]);
					la1.setVisibility(View.VISIBLE);
					LinearLayout la2 = (LinearLayout) findViewById(sla[i][1]);
					la2.setVisibility(View.VISIBLE);
					LinearLayout la3 = (LinearLayout) findViewById(sla[i][2]);
					la3.setVisibility(View.VISIBLE);
				}
				break;
		}
	}
}
