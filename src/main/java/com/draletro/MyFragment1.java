/*
 * Drives the relay control page. Sixteen on/off button pairs plus all-on and all-off become packed
 * message codes posted to comm.hMsg, while a module ID field and a device spinner choose which
 * module and device are shown. Light and module names come from the local SQLite tables filtered
 * by comm.DeviceSN. Lamp images are exposed through comm.im so hMsgPage1 can switch them when
 * state messages arrive. comm.DispID holds the shown module ID and is set to 0 while the page is
 * hidden, which makes UpdateDisp and setLightOnoff do nothing.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class MyFragment1 extends Fragment implements View.OnClickListener {

	Context context;
	SQLiteDatabase db;
	MyDBOpenHelper myDBHelper;
	LinearLayout la;

	int hitOkSfx;

	/**
	 * Even positions are On buttons and odd positions Off buttons, one pair per light; onClick
	 * derives both the light index and the action from the position, and the last pair addresses
	 * all lights.
	 */
	private final static int[] sPage1KeyConfig = { R.id.bnOn1, R.id.bnOff1,
			                                       R.id.bnOn2, R.id.bnOff2,
			                                       R.id.bnOn3, R.id.bnOff3,
			                                       R.id.bnOn4, R.id.bnOff4,
			                                       R.id.bnOn5, R.id.bnOff5,
			                                       R.id.bnOn6, R.id.bnOff6,
			                                       R.id.bnOn7, R.id.bnOff7,
			                                       R.id.bnOn8, R.id.bnOff8,
			                                       R.id.bnOn9, R.id.bnOff9,
			                                       R.id.bnOn10, R.id.bnOff10,
			                                       R.id.bnOn11, R.id.bnOff11,
			                                       R.id.bnOn12, R.id.bnOff12,
			                                       R.id.bnOn13, R.id.bnOff13,
			                                       R.id.bnOn14, R.id.bnOff14,
			                                       R.id.bnOn15, R.id.bnOff15,
			                                       R.id.bnOn16, R.id.bnOff16,
			                                       R.id.bnAllOn, R.id.bnAllOff
												  };
	/**
	 * Both arrays are indexed by zero-based light number 0 to 15, while the database stores the
	 * same lights as 1 to 16.
	 */
	private final static int[] sPage1LightName =  { R.id.tv1, R.id.tv2,
			                                        R.id.tv3, R.id.tv4,
			                                        R.id.tv5, R.id.tv6,
			                                        R.id.tv7, R.id.tv8,
			                                        R.id.tv9, R.id.tv10,
			                                        R.id.tv11, R.id.tv12,
			                                        R.id.tv13, R.id.tv14,
			                                        R.id.tv15, R.id.tv16
			                                       };
	private final static int[] sPage1LightImage =  { R.id.im1, R.id.im2,
                                                     R.id.im3, R.id.im4,
                                                     R.id.im5, R.id.im6,
                                                     R.id.im7, R.id.im8,
                                                     R.id.im9, R.id.im10,
                                                     R.id.im11, R.id.im12,
                                                     R.id.im13, R.id.im14,
                                                     R.id.im15, R.id.im16
												   };

	public static int MSGOPTOFF             = 0;
	public static int MSGOPTON              = 1;
	/**
	 * Replaces the light index for the all-on and all-off buttons; 0x7f still fits in the seven
	 * bits between the light and module fields.
	 */
	public static int MSGOPTRELAll          = 0x7f;

	View view;

	Button btn = null;
	private Spinner mSpinner;

	SoundPool snd = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		context = super.getContext();
		view = inflater.inflate(R.layout.page1, container, false);

		// This helper and database stay open for the fragment's life and serve DbGetLightName.
		myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
		db = myDBHelper.getWritableDatabase();

		hitOkSfx = snd.load(context, R.raw.ping_short, 0);

		// Init needs the inflated view, and it publishes hMsgPage1 and the image views through
		// comm before DeviceInit can trigger a refresh.
		Init(context);
		LinearLayout a1 = (LinearLayout) view.findViewById(R.id.Group5_8);
		a1.setVisibility(View.VISIBLE);
		a1 = (LinearLayout) view.findViewById(R.id.Group9_12);
		a1.setVisibility(View.VISIBLE);
		a1 = (LinearLayout) view.findViewById(R.id.Group13_16);
		a1.setVisibility(View.VISIBLE);
		DeviceInit();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		snd.release();
	}

	private void DeviceInit() {
		mSpinner = (Spinner) view.findViewById(R.id.sp_btn);
		ArrayList<String> spinners = new ArrayList<String>();
		MainActivity.GetDeviceList(spinners);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,R.layout.spinner_activity,spinners);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);

        mSpinner.setAdapter(adapter);
   	    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        	// Spinner positions are zero-based while comm.DeviceIndex is one-based; the check
        	// means reselecting the current device, such as when the selection is restored,
        	// neither refreshes nor reconnects.
        	if (comm.DeviceIndex != (position+1)) {
                 comm.DeviceIndex = (position+1);
                 // comm.DeviceSN is set before the name refresh because both database lookups
                 // filter on it.
                 comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
                 UpdateModelName();
                 UpdateDisp();                  
                 // The link type picks comm.SendTo: 2 with a BLE reconnect for "蓝牙", 1 for "网络", 3
                 // for "LAN"; any other text leaves SendTo as it was.
                 String ConnectType = comm.DeviceList.get(position).get("Type").toString(); 
                 if(ConnectType.equals("蓝牙")) {
                   comm.SendTo = 2;
                   MainActivity.ReConnecteBLE();
                 }  
                 if(ConnectType.equals("网络"))
                   comm.SendTo = 1;         	 
                 if(ConnectType.equals("LAN"))
                   comm.SendTo = 3;  
        	}
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
        });
	}

	private void Init(Context context) {
		int i;
		for (i = 0; i < sPage1KeyConfig.length; i++) {
			Button bn = (Button) view.findViewById(sPage1KeyConfig[i]);
			bn.setOnClickListener(this);
		}
		ImageButton ibn = (ImageButton) view.findViewById(R.id.btn_IDadd);
		ibn.setOnClickListener(this);
		ibn = (ImageButton) view.findViewById(R.id.btn_IDsub);
		ibn.setOnClickListener(this);
		UpdateModelName();
		UpdateLightName();
		for (i = 0; i < sPage1LightImage.length; i++) {
			// comm.im is filled in light order so handler messages can address a lamp image by its
			// zero-based index.
			comm.im[i] = (ImageView) view.findViewById(sPage1LightImage[i]);
		}
		comm.hMsgPage1 = hMsgPage1;
		comm.DispID = 1;
	}

	@Override
	public void onClick(View v) {
		TextView text1 = (TextView) view.findViewById(R.id.etIDAddr);
		EditText et1 = (EditText) view.findViewById(R.id.etID);
		// If the field is empty or not a number the ID falls back to 1.
		int ID = 1;
		try {
			ID = Integer.parseInt(et1.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every button first syncs the shown module with the typed ID, so a hand-edited ID takes
		// effect before any command is sent.
		if (comm.DispID != ID) {
			comm.DispID = ID;
			UpdateDisp();
		}

		int i = 0;
		for (i = 0; i < sPage1KeyConfig.length; i++) {
			if (v.getId() == sPage1KeyConfig[i])
				break;
		}
		if (i < sPage1KeyConfig.length) {
			int Light;
			int Do;
			Message msg = new Message();

			// Example: bnOff3 sits at i 5, giving light 5>>1 = 2 and, being odd, the off action; i
			// 32 and 33 are the all-lights buttons.
			if (i < (sPage1KeyConfig.length-2))
				Light = i>>1;
			else
				Light = MSGOPTRELAll;
			// The packed code keeps the module ID from bit 23 up, the light in bits 16 to 22 and
			// the action in bits 8 to 15; an ID of 255 or less keeps it below 2^31, and the fields
			// stay apart only while comm.sJDQOut fits in the low 8 bits.
			if ((i&1) == 0)
				Do = MSGOPTON;
	        else
				Do = MSGOPTOFF;
			// message code packs module ID, light index and on/off action
			int id = (ID<<23) + (Light<<16) + (Do<<8) + comm.sJDQOut;
			// drop a pending opposite action for the same light
			int i1 = id ^ (1<<8);
			comm.hMsg.removeMessages(i1);
			msg.what = id;
			msg.arg1 = 5;
			// arg2 carries the one-based index of the selected device.
			msg.arg2 = comm.DeviceIndex;
			comm.hMsg.sendMessage(msg);	
		} else {

			switch (v.getId()) {
			case R.id.btn_IDadd: {
				// Stepping keeps the ID within 1 to 255, the range UpdateDisp accepts.
				if (ID<255) ID++;
				et1.setText(Integer.toString(ID));
				String Modelname = DbGetModuleName(Integer.toString(ID));
				text1.setText(getString(R.string.strModule) + " " + Modelname);
				comm.DispID = ID;
				UpdateDisp();

				// After redrawing from cached state, read-all requests for the new module are
				// queued on comm.hMsg with the selected device index.
				for (i=0;i<3;i++) {
					Message msg = new Message();
	    	        msg.what = comm.sReadAll;
				    msg.arg1 = ID;
				    msg.arg2 = comm.DeviceIndex;
				    comm.hMsg.sendMessage(msg);
				}
				}
				break;
			case R.id.btn_IDsub: {
				if (ID>1) ID--;
				et1.setText(Integer.toString(ID));
				String Modelname = DbGetModuleName(Integer.toString(ID));
				text1.setText(getString(R.string.strModule) + " " + Modelname);
				comm.DispID = ID;
				UpdateDisp();

				for (i=0;i<2;i++) {
					Message msg = new Message();
	    	        msg.what = comm.sReadAll;
				    msg.arg1 = ID;
				    msg.arg2 = comm.DeviceIndex;
				    comm.hMsg.sendMessage(msg);
				}
			}
			break;
			default:
			break;
			}
		}
	}

    private void UpdateDisp() {
    	// 0 marks the page as hidden, and comm.ModuleType and comm.Light are indexed by the ID, so
    	// out-of-range values stop here.
    	if ((comm.DispID == 0) || (comm.DispID > 255))
    		return;
    	UpdateLightName();
        int type = comm.ModuleType[comm.DispID];
        UpdateModuleTypeDisp(type);
        // Only the lamps the module type provides are updated, for example 8 for type 0x5002.
        int k = GetJDQNumber(type);
        for (int i=0; i<k; i++) {
        	setLightOnoff(i, comm.Light[comm.DispID][i]);
        }
    }

    /**
     * Each extra group holds four lights and the visible groups match GetJDQNumber, so 0x5002
     * shows lights 1 to 8 and any unknown type shows all sixteen.
     */
    private void UpdateModuleTypeDisp(int type) {
        switch(type) {
            case 0x5001:
            case 0x5005: {
                LinearLayout la1 = (LinearLayout) view.findViewById(R.id.Group5_8);
		        la1.setVisibility(View.GONE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group9_12);
		        la1.setVisibility(View.GONE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group13_16);
		        la1.setVisibility(View.GONE);
                break;
            }
            case 0x5002: {
                LinearLayout la1 = (LinearLayout) view.findViewById(R.id.Group5_8);
		        la1.setVisibility(View.VISIBLE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group9_12);
		        la1.setVisibility(View.GONE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group13_16);
		        la1.setVisibility(View.GONE);
                break;
            }
            case 0x5003: {
                LinearLayout la1 = (LinearLayout) view.findViewById(R.id.Group5_8);
		        la1.setVisibility(View.VISIBLE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group9_12);
		        la1.setVisibility(View.VISIBLE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group13_16);
		        la1.setVisibility(View.GONE);
                break;
            }
            case 0x5004:
            default: {
                LinearLayout la1 = (LinearLayout) view.findViewById(R.id.Group5_8);
		        la1.setVisibility(View.VISIBLE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group9_12);
		        la1.setVisibility(View.VISIBLE);
		        la1 = (LinearLayout) view.findViewById(R.id.Group13_16);
		        la1.setVisibility(View.VISIBLE);
                break;
            }
        }
	}

    /**
     * Returns how many relays a module type has; unknown types count as 16-channel.
     */
    public static int GetJDQNumber(int type) {
        int jdqn;
        switch(type) {
	        case 0x5001:
            case 0x5005:
		        jdqn = 4;
		        break;
	        case 0x5002:
		        jdqn = 8;
		        break;
	        case 0x5003:
		        jdqn = 12;
		        break;
	        case 0x5004:
	        default:
		        jdqn = 16;
		        break;
        }
        return jdqn;
	}

	private String DbGetModuleName(String ID) {
		// Opens and closes its own helper rather than using the fragment's db, and returns an
		// empty string when no Module row matches the ID and current device.
		MyDBOpenHelper myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
		SQLiteDatabase db = myDBHelper.getWritableDatabase();
		Cursor cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?",new String[] {ID,comm.DeviceSN});
		String Modelname = "";
		if (cursor.moveToFirst()) {
			Modelname = cursor.getString(cursor.getColumnIndex("Name"));
		}
		cursor.close();
		myDBHelper.close();
		return Modelname;
	}
	
	private String DbGetLightName(String ID,String Light) {
		// Uses the fragment's open db; an empty string means no name is stored for this light on
		// the current device.
		Cursor cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?",new String[] {ID,Light,comm.DeviceSN});
 		String Lightname = "";
 		if (cursor.moveToFirst()) {
 			Lightname = cursor.getString(cursor.getColumnIndex("Name"));
 		}
 		cursor.close();
 		return Lightname;
	}

	private void UpdateLightName() {
		EditText et1 = (EditText) view.findViewById(R.id.etID);
		String ID = et1.getText().toString();
		// Light numbers are passed as 1-based text, and each label shows that number before the
		// stored name.
		for (int i=0; i<sPage1LightName.length; i++) {
			String Light = Integer.toString(i + 1);
			String Lightname = DbGetLightName(ID,Light);
			TextView tv1 = (TextView) view.findViewById(sPage1LightName[i]);
			tv1.setText("灯" + Integer.toString(i + 1) + ":  " + Lightname);
		}
	}

	private void UpdateModelName() {
		EditText et1 = (EditText) view.findViewById(R.id.etID);
		String ID = et1.getText().toString();
		String Modelname = DbGetModuleName(ID);
		TextView text1 = (TextView) view.findViewById(R.id.etIDAddr);
		text1.setText(getString(R.string.strModule) + " " + Modelname);
    	// DispID is left unchanged when the field does not parse.
    	try {
		    comm.DispID = Integer.parseInt(et1.getText().toString());
    	} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setLightOnoff(int i, int onoff) {
		// Nothing is drawn while the page is hidden, and any state other than 1 shows the off
		// image.
		if (comm.DispID == 0)
			return;
		switch (onoff) {
			case 1: {
				comm.im[i].setImageResource(R.drawable.on);
				}
			break;
			case 0: {
				comm.im[i].setImageResource(R.drawable.off);
			}
			break;
			default: {
				comm.im[i].setImageResource(R.drawable.off);
			}
			break;
		}
	}

	/**
	 * What 1 sets lamp arg1 to state arg2. comm.sUpdataModuleType re-reads the ID field and
	 * redraws; setUserVisibleHint schedules it one second after the page becomes visible.
	 */
	HandleMsg hMsgPage1 = new HandleMsg() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1: {
				setLightOnoff(msg.arg1,msg.arg2);
			}
			break;
			case comm.sUpdataModuleType: {
				    EditText et1 = (EditText) view.findViewById(R.id.etID);
				    int ID = 1;
				    try {
					    ID = Integer.parseInt(et1.getText().toString());
				    } catch (Exception e) {
					    e.printStackTrace();
				    }
				    comm.DispID = ID;
					UpdateDisp();
				}
			break;
			default:
			break;
			}
		}
	};

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		try {
			// Becoming visible rebuilds the spinner from MainActivity.GetDeviceList and restores
			// the one-based selection. Hiding sets comm.DispID to 0 so incoming state updates no
			// longer draw. Any exception thrown here is caught and ignored.
			if (isVisibleToUser) {
				comm.TimeLoadEn = comm.sTimeLoadEn;
			    Message msg = new Message();
			    msg.what = comm.sUpdataModuleType;
			    if(hMsgPage1!=null)
			        hMsgPage1.sendMessageDelayed(msg, 1000);
			    DeviceInit();
			    if (comm.DeviceIndex > 0) {
				    mSpinner.setSelection((comm.DeviceIndex-1));
			    }
			} else {
				comm.DispID = 0;
			}
		} catch (Exception e) {

		}
	}
}
