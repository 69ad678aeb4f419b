/*
 * Hosts the tab pager and acts as the hub for all device traffic, building binary frames and
 * sending them over UDP to a server, over UDP to a LAN address, or over BLE, chosen by
 * comm.SendTo. Every outgoing request goes through the handler hMsg, which builds frames in a
 * 300-byte buffer and re-queues retries one second apart. A one-second Timer drives heartbeats,
 * upload polling and the fallback to the default server. Incoming UDP or BLE bytes come back into
 * hMsg, then pass to UdpReceiveCL, which splits them into sub-frames and hands relay data to
 * ProductComCL, which updates comm.ModuleData and comm.Light and notifies page handlers stored in
 * comm. onCreate must run first, because it sets comm.hMsg, comm.udpBuild and MsgToast, which the
 * static helpers use.
 */
package com.draletro;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listeners so the tab bar and the pager stay in step: checking a tab moves the
 * pager, and a page that settles after a swipe checks the matching tab.
 */
public class MainActivity extends AppCompatActivity
		implements RadioGroup.OnCheckedChangeListener ,ViewPager.OnPageChangeListener {
	public static final int PAGE1 = 0;
	public static final int PAGE2 = 1;
	public static final int PAGE3 = 2;
	public static final int PAGE4 = 3;
	public static final int PAGE5 = 4;
	/**
	 * One shared toast that showMessage reuses, so a new message replaces the text already on
	 * screen instead of stacking. It is created once in onCreate, so showMessage must not be
	 * called before that.
	 */
	private static Toast MsgToast=null;
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Fragment相关控件
	 */
	private RadioGroup rg_tab_bar;
	private RadioButton rb_channel;
	private RadioButton rb_message;
	private RadioButton rb_better;

	private RadioButton rb_setting;

	private ViewPager vpager;
	private MyFragmentPagerAdapter mAdapter;

	/**
	 * 上方标题栏相关空间
	 */
	private TextView txt_topbar;
	/**
	 * Opened writable in onCreate; Init reads the DeviceLink table through it.
	 */
	private SQLiteDatabase db;
	private MyDBOpenHelper myDBHelper;
	private boolean isBackGround;
	/**
	 * Set by StartBLE after the receiver is registered and the service is bound. onDestroy uses it
	 * to decide whether to unregister and unbind, and sLineBLE uses it to avoid starting a second
	 * bind.
	 */
	private boolean bServiceBound=false;
	Context context;
	/**
	 * Filled in Init from Settings.Secure.ANDROID_ID and sent as the hex serial in the header of
	 * every frame sent to the server.
	 */
	String androidId;
	/**
	 * Ticks once per second from onCreate and is cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	@SuppressLint("HandlerLeak")
	HandleMsg hMsg = new HandleMsg(){
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			int snIndex;
			byte[] cmd=new byte[300];
			// Masking to the low byte lets a what that carries ID, relay and state bits in its
			// upper bytes still reach its case.
			switch(msg.what & 0xFF) {
				case comm.sJDQOut://调整灯亮灭
					// In arg2, bits 16-23 are the error flag and the low 16 bits are a 1-based
					// index into comm.DeviceList; arg1 is the number of retries left.
					int ErrorFlag=(msg.arg2 & 0xFF0000)>>16;
					// When arg1 reaches zero the chain ends here without re-queueing. The failure
					// toast is shown only if no error flag was set.
					if(msg.arg1==0){
						if(ErrorFlag==0) showMessage("通讯故障");
						removeMessages(msg.what);
						return;//仅仅写一次
					}
					// Decoding what: bits 23-30 are the module ID, bits 16-22 the relay number and
					// bits 8-15 the wanted state. For example, what =
					// (3<<23)|(2<<16)|(1<<8)|sJDQOut asks module 3 to switch relay 2 on.
					int ID=(msg.what & 0x7F800000)>>23;//0-255
					int Number = (msg.what & 0x007f0000)>>16;//0-127 0x00-0xFF
					int LightFlag=(msg.what & 0x0000FF00)>>8;//0 or 1
					boolean bFlag=false;
					// Confirmation compares against comm.Light, which ProductComCL refreshes from
					// device replies. If the module already reports the wanted state, pending
					// retries are cancelled and nothing is sent.
					if(ErrorFlag==0) {
						int MaxCount = MyFragment1.GetJDQNumber(comm.ModuleType[ID]);
						if (Number < comm.sJDQNumber) {//0-15
							if (LightFlag == comm.Light[ID][Number]) {
								bFlag = true;
							}
						} else {//0xFF
							Number = 0xFF;
							bFlag = true;
							// For the all-relays case, confirmation needs every relay up to
							// MaxCount to match. A single 0 blocks "on" and a single 1 blocks
							// "off". The 0xFFFF that Init stores matches neither, so an unknown
							// state never counts as confirmed.
							if (LightFlag > 0) {//亮
								for (int k = 0; k < MaxCount; k++) {
									if (comm.Light[ID][k] == 0x00)
										bFlag = false;
								}
							} else {
								for (int k = 0; k < MaxCount; k++) {
									if (comm.Light[ID][k] == 0x01)
										bFlag = false;
								}
							}
						}
						if (bFlag) {
							removeMessages(msg.what);
							break;//break;读到了正确的数据
						}
					}
					// Each pass uses up one retry. arg1 = 3 gives at most three frames, one second
					// apart.
					if(msg.arg1>0) msg.arg1--;
					else break;
					if(ID>255) break;//错误结束
					snIndex=msg.arg2 & 0xFFFF;
					// The index is 1-based. Zero or a value past the end of the list clears arg1
					// and drops the request.
					if(snIndex>comm.DeviceList.size() || snIndex<=0){
						msg.arg1=0;//错误结束
						break;
					}
					// The route is switched for this one frame according to the device's Type
					// (network 1, Bluetooth 2, LAN 3) and restored after SendDataCL. Other senders
					// therefore keep their own route.
					int OldSendTo=comm.SendTo;
					String sSN= comm.DeviceList.get(snIndex - 1).get("Device").toString();
					String sType= comm.DeviceList.get(snIndex - 1).get("Type").toString();
					if(sType.equals("网络")) comm.SendTo=1; //网络方式
					if(sType.equals("蓝牙")) comm.SendTo=2; //蓝牙方式
					if(sType.equals("LAN")) comm.SendTo=3; //Lan方式
					// For BLE and LAN routes AddStrComToPack writes nothing, so those frames carry
					// only the relay payload; server frames get the phone's serial and then the
					// destination serial.
					int len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					if(sSN != null && !sSN.equals("")) len=AddStrComToPack(comm.sComDest,sSN,cmd,len);
					len =AddJDQOutToPack(Number,LightFlag,cmd,len,ID);
					SendDataCL(cmd,len,0);
					comm.SendTo=OldSendTo;
					// Any send counts as a heartbeat, so the timer's heartbeat counter restarts
					// after every frame sent.
					comm.TimeUdpHeart=0;
					// A fresh Message is built because the one being handled cannot be queued
					// again; it carries the decremented arg1 forward.
					Message NewMessage =new Message();
					NewMessage.what=msg.what;
					NewMessage.arg1=msg.arg1;
					NewMessage.arg2=msg.arg2;
					sendMessageDelayed(NewMessage,1000);
					break;
				// A heartbeat is only the header that carries the phone's serial.
				case comm.sUdpHeart://Heart
					len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					break;
				// The second heartbeat type, which the timer sends after a long silence; its reply
				// drives the heartbeat interval tuning in UdpReceiveCL.
				case comm.sUdpHeartReturn://Heart Lan
					len=AddStrComToPack(comm.sComHeartReturn,androidId,cmd,0);
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					break;
				// arg1 and arg2 carry the remote IP and port for UDP packets; packets that come
				// from BLE leave both zero. Exceptions are caught so one malformed packet does not
				// stop the handler.
				case comm.sUdpReceive://Messag Sub
					byte[] Indata =(byte[])msg.obj;
					try {
						UdpReceiveCL(Indata,msg.arg1,msg.arg2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					comm.TimeUdpHeart=0;
					break;
				// Device-link requests always go to the server (SendTo 1), whatever the current
				// route. obj is the text and arg1 a one-byte parameter, packed by AddFunStrToPack.
				case comm.sUdpSendLink://同步设备号Link 0
					OldSendTo=comm.SendTo;
					comm.SendTo=1;
					len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					String sComm1 = msg.obj.toString();
					len=AddFunStrToPack(cmd,len,comm.sComDeviceLink,msg.arg1,sComm1);
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					comm.SendTo=OldSendTo;
					break;
				// Upload enable: arg1 is the ID, arg2 bits 16-23 the timer ID and the low 16 bits
				// the device index. The timer sends DeviceIndex+0x010000, so the timer ID there is
				// 1.
				case comm.sUdpUploadEn://Load
					len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					snIndex=msg.arg2 & 0xFFFF;
					if(snIndex>comm.DeviceList.size() || snIndex<=0) break;
					sSN= comm.DeviceList.get(snIndex - 1).get("Device").toString();
					if(sSN != null && !sSN.equals("")) len=AddStrComToPack(comm.sComDest,sSN,cmd,len);
					Number = (msg.arg2 & 0xFF0000)>>16 ;
					len=AddUploadEnPack(cmd,len,msg.arg1,Number);
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					break;
				// Reads module arg1 from register 0 with count 0xFFFF, sent through the current
				// route.
				case comm.sReadAll: //Read
					len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					snIndex=msg.arg2 & 0xFFFF;
					if(snIndex>comm.DeviceList.size() || snIndex<=0) break;
					sSN= comm.DeviceList.get(snIndex - 1).get("Device").toString();
					if(sSN != null && !sSN.equals("")) len=AddStrComToPack(comm.sComDest,sSN,cmd,len);
					len=AddReadToPack(msg.arg1,0,0xFFFF,cmd,len);
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					break;
				// Raw write: the caller puts the payload in comm.NeedSendData first. This case
				// never checks a reply itself; the chain ends when arg1 runs out or when something
				// calls removeMessages with the same what.
				case comm.sUdpOut://Write
					if(msg.arg1==0){
						showMessage("通讯故障");
						removeMessages(msg.what);
						return;//仅仅写一次
					}
					// arg2 packs the device index in the high 16 bits and the payload length in
					// the low 16 bits. For example, 0x0002001A means device 2 and 26 bytes.
					int SnNo=(msg.arg2 & 0xFFFF0000)>>16;
					int len2=msg.arg2 & 0x0000FFFF;
					if(msg.arg1>0) msg.arg1--;
					else {
						removeMessages(msg.what);
						break;
					}
					len=AddStrComToPack(comm.sComHeart,androidId,cmd,0);
					if(SnNo>comm.DeviceList.size() || SnNo<=0) break;
					sSN= comm.DeviceList.get(SnNo - 1).get("Device").toString();
					if(sSN != null && !sSN.equals("")) len=AddStrComToPack(comm.sComDest,sSN,cmd,len);
					try {
						System.arraycopy(comm.NeedSendData, 0, cmd, len, len2);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					len+=len2;
					SendDataCL(cmd,len,0);
					comm.TimeUdpHeart=0;
					NewMessage =new Message();
					NewMessage.what=msg.what;
					NewMessage.arg1=msg.arg1;
					NewMessage.arg2=msg.arg2;
					sendMessageDelayed(NewMessage,1000);
					break;
				// The three user-management requests below each use their own buffer and always go
				// through the server route, restoring SendTo afterwards.
				case comm.sMsgChangeCode: //Read Ret
					byte[] Data1 =new byte[300];
					OldSendTo=comm.SendTo;
					comm.SendTo=1;
					len=AddStrComToPack(comm.sComHeart,androidId,Data1,0);
					sComm1 = msg.obj.toString();
					len=AddFunStrToPack(Data1,len,comm.sComChangeCode,msg.arg1,sComm1);
					SendDataCL(Data1,len,0);
					comm.TimeUdpHeart=0;
					comm.SendTo=OldSendTo;
					break;
				case comm.sMsgReadDeviceUser: //Setup
					byte[] Data2 =new byte[300];
					OldSendTo=comm.SendTo;
					comm.SendTo=1;
					len=AddStrComToPack(comm.sComHeart,androidId,Data2,0);
					sComm1 = msg.obj.toString();
					len=AddFunStrToPack(Data2,len,comm.sComReadDeviceUser,msg.arg1,sComm1);
					SendDataCL(Data2,len,0);
					comm.TimeUdpHeart=0;
					comm.SendTo=OldSendTo;
					break;
				case comm.sMsgDelDeviceUser:
					byte[] Data3 =new byte[300];
					OldSendTo=comm.SendTo;
					comm.SendTo=1;
					len=AddStrComToPack(comm.sComHeart,androidId,Data3,0);
					sComm1 = msg.obj.toString();
					len=AddFunStrToPack(Data3,len,comm.sComDelDeviceUser,msg.arg1,sComm1);
					SendDataCL(Data3,len,0);
					comm.TimeUdpHeart=0;
					comm.SendTo=OldSendTo;
					break;
				// If the service is bound but not connected, reconnects to comm.mDeviceAddress. If
				// no bind has been started, StartBLE binds and onServiceConnected connects, with
				// auto-reconnect turned on for later drops.
				case comm.sLineBLE: //如果是被sleep则自动连接
					if(comm.mBluetoothLeService != null) {
						if (!comm.bBLEConnected) {
							final boolean result = comm.mBluetoothLeService.connect(comm.mDeviceAddress);
							Log.d(TAG, "Connect request result=" + result);
						}
					}else if(!bServiceBound){//绑定中的服务连上后自己连接
						StartBLE();
						comm.bBLEAutoConnecte=true;//开启自动连接
					}
					break;
			}
		}
	};



	/**
	 * Stores the bound BleService in comm so static code such as SendDataCL can reach it,
	 * initializes it and connects to the stored address straight away.
	 */
	private  final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			comm.mBluetoothLeService = ((BleService.LocalBinder) service).getService();
			if (!comm.mBluetoothLeService.initialize()) {
				Log.e(TAG, "无法初始化蓝牙");
				finish();
			}
			// 自动连接到设备上
			comm.mBluetoothLeService.connect(comm.mDeviceAddress);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			comm.mBluetoothLeService = null;
		}
	};
	/*
	 * 管理服务的生命周期，事件
	 */
	@SuppressLint("DefaultLocale")
	private  final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {	//连接、断开、扫描到服务、数据接收（有效的数据、所有数据、数据1，数据2，）
				comm.bBLEConnected =true;
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// On disconnect the device-link page gets what 10 with arg1 0. A reconnect is
				// queued only when auto-connect is on and no attempt is in flight; BleConnecting
				// stays 1 until displayGattServices clears it, so repeated disconnects do not
				// stack attempts.
				comm.bBLEConnected =false;
				Message NewMessage = new Message();
				NewMessage.what=10;
				NewMessage.arg1=0;//断开
				if(comm.hMsgDeviceLink !=null) comm.hMsgDeviceLink.sendMessage(NewMessage);
				//开始自动连接
				if(comm.BleConnecting==0 && comm.bBLEAutoConnecte){
					comm.BleConnecting=1;
					NewMessage =new Message();
					NewMessage.what=comm.sLineBLE;
					hMsg.sendMessage(NewMessage);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				displayGattServices(comm.mBluetoothLeService.getSupportedGattServices());
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// The whole EXTRA_DATA array is copied, so the handler gets a buffer of its own.
				final byte[] bytes = Arrays.copyOfRange(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"),0,intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA").length);//读取蓝牙的读写数据信息
				Message NewMessage =new Message();
				NewMessage.what=comm.sUdpReceive;
				NewMessage.obj=bytes;
				hMsg.sendMessage(NewMessage);

			}
		}
	};
	/**
	 * 连接、断开、扫描到服务、数据接收（有效的数据、所有数据、数据1，数据2，）显示
	 * @param gattServices
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		Message NewMessage =new Message();
		NewMessage.arg1=0;//断开
		NewMessage.what=10;
		// A recognised service list ends the connect attempt, which allows the receiver to start
		// the next automatic reconnect.
		if(gattServices.size()>0 && comm.mBluetoothLeService.get_connected_status(gattServices)>0){
			comm.BleConnecting=0;//结束连接
			if(comm.bBLEConnected) {
				NewMessage.arg1=1;//连接成功了
				com.ixreno.subprog.Delay_ms(100);
				comm.mBluetoothLeService.enable_ble(0);
			}else{
				Toast toast = Toast.makeText(MainActivity.this,
						"设备没有连接！", Toast.LENGTH_SHORT);
				toast.show();
			}
		}else{
			Toast toast = Toast.makeText(MainActivity.this,
					"提示！此设备不为本公司产品", Toast.LENGTH_SHORT);
			toast.show();
		}
		if(comm.hMsgDeviceLink !=null) comm.hMsgDeviceLink.sendMessage(NewMessage);
	}
	/*
	 * 管理服务的生命周期，事件
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");	//连接
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//断开
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//服务扫描事件
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.main);
		//读取数据库
		myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
		db=myDBHelper.getWritableDatabase();
		mAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());

		bindViews();
		rb_channel.setChecked(true);
		if (MsgToast==null) {
			MsgToast=Toast.makeText(context,"",Toast.LENGTH_SHORT);
		}
		// 初始化所有帧
		if(comm.udpBuild==null)
			comm.udpBuild= UDPBuild.getUdpBuild(hMsg,context);
		comm.hMsg = hMsg;
		// The tick below runs on the Timer thread once per second. For the first 21 ticks
		// (RunTimeS < 22) the heartbeat interval is 5 s, giving heartbeats near 5, 10, 15 and 20
		// s. After that it is SetHeartTime, and only when nothing else was sent in the meantime.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int Temp=0;
				comm.RunTimeS++;
				comm.TimeS++;
				comm.TimeUdpHeart++;
				if(comm.RunTimeS<22){//从开机后20秒每5秒发一次心跳
					Temp=5;
				}else{
					Temp=comm.SetHeartTime;
				}
				if(comm.TimeUdpHeart>=Temp){
					comm.TimeUdpHeart=0;
					hMsg.sendEmptyMessage(comm.sUdpHeart);
				}
				// Polls upload enable every sTimeLoadEn seconds, but only while page 1 is visible
				// and resumed. The ID comes from etID and falls back to 1 if it does not parse.
				// ProductComCL resets TimeLoadEn when module data arrives, so polling pauses while
				// replies keep coming.
				comm.TimeLoadEn++;
				if(comm.TimeLoadEn>=comm.sTimeLoadEn){
					comm.TimeLoadEn=0;
					Fragment mCurFrangment=mAdapter.getItem(PAGE1);
					if(mCurFrangment.isMenuVisible() && mCurFrangment.isResumed()) {
						Message NewMessage =new Message();
						NewMessage.what=comm.sUdpUploadEn;
						EditText et;
						et = (EditText) findViewById(R.id.etID);
						Temp=1;
						try {
							Temp=Integer.parseInt(et.getText().toString());
						}  catch (Exception e) {
							e.printStackTrace();
						}
						NewMessage.arg1=Temp;
						NewMessage.arg2= comm.DeviceIndex+0x010000;//15-0 device index , 23-16 Num
						comm.hMsg.sendMessage(NewMessage);
					}
				}
				// UdpReceiveCL zeroes NoReceiveTime. Past sNoReceiveTime a return heartbeat goes
				// out every tick; past 303 s the server address reverts to the defaults, undoing
				// any redirect from sComChangeServerIP.
				comm.NoReceiveTime++;
				if(comm.NoReceiveTime>comm.sNoReceiveTime){
					comm.TimeUdpHeart=0;
					hMsg.sendEmptyMessage(comm.sUdpHeartReturn);//没收到回应300秒后发第二个心跳
				}
				if(comm.NoReceiveTime>303){
					if(comm.bChangeIP) comm.bChangeIP=false;
					comm.UDPServerIp =comm.sUDPServerIp;
					comm.UDPServerPort =comm.sUDPServerPort;
				}
				// TimeS wraps at 60 and adds one to the minute counter.
				if(comm.TimeS<60) return;
				comm.TimeS=0;
				comm.TimeM++;
			}
		}, 0,1000);
		//进行初始化操作
		Init();
	}
	/**
	 * Resets the server address and heartbeat state, marks every relay state unknown, and loads
	 * the device list. It must run after comm.hMsg is set, because it queues reads through it.
	 */
	private void  Init(){

		//初始化服务器IP地址
		comm.UDPServerIp =comm.sUDPServerIp;
		comm.UDPServerPort =comm.sUDPServerPort;
		comm.SetHeartTime=45;
		comm.RunTimeS=0;
		comm.SetDeviceCount=5;
		int x,y;
		// 0xFFFF marks a relay state as unknown; it matches neither 0 nor 1 in the sJDQOut
		// confirmation.
		for(x=0;x<256;x++){	//所有灯的状态初始化为0xFFFF
			for(y=0;y<comm.sJDQNumber;y++){
				comm.Light[x][y]=0xFFFF;
			}
		}
		// Sorted by Def descending so the default device comes first and becomes DeviceSN, which
		// SendDataCL uses as the LAN target. With an empty table DeviceSN is empty.
		Cursor c=db.rawQuery("select * from DeviceLink order by Def desc", null);
		String sComm;
		int i=0;
		comm.DeviceList.clear();
		if (c.moveToFirst()==true) {
			do {
				HashMap<String, Object> map = new HashMap<String, Object>();
				sComm=c.getString(c.getColumnIndex("Device")); // getColumnIndex
				if(i==0) comm.DeviceSN=sComm;//第一个设备号
				map.put("Device", sComm);
				sComm=c.getString(c.getColumnIndex("Memo")); // getColumnIndex
				map.put("Memo", sComm);
				sComm=c.getString(c.getColumnIndex("Type")); // getColumnIndex
				map.put("Type", sComm);
				comm.DeviceList.add(map);
				i++;
			} while (c.moveToNext()==true);
		}else{
			comm.DeviceSN="";
		}
		c.close();
		androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		// Queues two read-all requests for module 1 of comm.DeviceIndex. The handler drops them if
		// that index is outside the list.
		for(i=0;i<2;i++){
			Message NewMessage=new Message();
			NewMessage.what=comm.sReadAll;
			NewMessage.arg1=1;//设备ID
			NewMessage.arg2=comm.DeviceIndex;
			comm.hMsg.sendMessage(NewMessage);
		}
	}
	/*****************************************************************************
	 * AddOneDataToPack()
	 * 功能：添加一个16位添加到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public int AddOneDataToPack(byte[] cmd,int len,int d,int Value){
		// Writes five bytes: register d little-endian, length 5, then Value little-endian, and
		// returns the next free position; len 10 returns 15.
		cmd[len++] = (byte)d;
		cmd[len++] = (byte)(d >>8);
		cmd[len++] = 5;
		cmd[len++] = (byte)Value;
		cmd[len++] = (byte)(Value >>8);
		return len;
	}
	/*****************************************************************************
	 * AddUploadEnPack()
	 * 功能：添加上传使能到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public int AddUploadEnPack(byte[] cmd,int p,int id,int timeid){
		// Seven bytes: command 0x5A00 little-endian, length 7, then id and timeid as little-endian
		// 16-bit values.
		cmd[p++] = 0x00;
		cmd[p++] = 0x5a;
		cmd[p++] = 7;
		cmd[p++] = (byte)id;
		cmd[p++] = (byte)(id >>8);
		cmd[p++] = (byte)timeid;
		cmd[p++] = (byte)(timeid >>8);
		return p;
	}
	/*****************************************************************************
	 * AddFunStrToPack()
	 * 功能：添加通用的字符串到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public int AddFunStrToPack(byte[] cmd,int p,int func,int r,String sSend){
		// The string uses the platform default charset. The length byte counts the 4 header bytes,
		// the string and one trailing byte, so "ab" gives length 7 and returns p+7 measured from
		// the original p.
		byte[] ByteStr;
		ByteStr=sSend.getBytes();
		cmd[p++] =(byte)func;
		cmd[p++] =(byte)(func>>8);
		cmd[p++] =(byte)(ByteStr.length+5);
		cmd[p++] =(byte)r;
		cmd[p+ByteStr.length+1]=0;
		try {
			System.arraycopy(ByteStr, 0, cmd,p,ByteStr.length);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return (p+ByteStr.length+1);
	}
	/*****************************************************************************
	 * AddJDQOutToPack()
	 * 功能：添加继电器输出指令到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public int AddJDQOutToPack(int Number,int flag,byte[] cmd,int Pos,int DeviceNo){
		// Frame: A5 5A, length, then F8, write command, 0, module, start register (low, high),
		// byte count, data words and CRC. Register 6+Number*2 is the same offset where
		// ProductComCL reads relay Number.
		int Start=Pos;
		cmd[Pos++] = (byte)0xa5;
		cmd[Pos++] = (byte)0x5a;
		cmd[Pos++] = 0;//Len
		cmd[Pos++] = (byte)0xf8;
		cmd[Pos++] = comm.sWriteRams;
		cmd[Pos++] = 0;
		cmd[Pos++] = (byte)DeviceNo;
		int len ;
		// 0xFF writes 16 words starting at register 6 (all relays); otherwise one word at relay
		// Number's register.
		if(Number== 0xFF) {
			len=16;
			cmd[Pos++] = 6;
			cmd[Pos++] = 0;
		}
		else {
			cmd[Pos++] = (byte) (6 + Number * 2);
			cmd[Pos++] = 0;
			len=1;
		}
		cmd[Pos++] = (byte)(len * 2);
		int j;
		for(j=0;j<len;j++){
			cmd[Pos++] = (byte)flag;
			cmd[Pos++] = 0;
		}
		// The CRC covers the 7 bytes from F8 through the byte count plus the data, and is stored
		// little-endian after them. One relay gives length 2+1+7+2+2 = 14; all relays give 44, and
		// the return is Start plus that length.
		int wCRC	=	subprog.CRC16(0xFFFF, cmd, Start+3, j * 2 + 7);
		cmd[Start+3+7+j*2]	=	(byte)wCRC;
		cmd[Start+3+7+j*2+1]	=	(byte)(wCRC >>8);
		cmd[Start+2]	=	(byte)(j * 2 + 10 + 2);
		return(cmd[Start+2] +Start);
	}

	/*****************************************************************************
	 * AddStrComToPack()
	 * 功能：添加命令和设备号字符串到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public static int AddStrComToPack(int Command,String sSN,byte[] cmd,int Len){
		// Server-route header only: BLE and LAN frames skip it and the position comes back
		// unchanged. Because it reads comm.SendTo, callers set the route before calling.
		if(comm.SendTo>1) return Len;
		cmd[Len++] = (byte)Command;
		cmd[Len++] = (byte)(Command >> 8);
		// The serial bytes go after the command and length slot. "ABCDEF" gives 3 bytes, so the
		// length byte is 6 and the call returns Len+6. A serial that is not valid hex gives 0
		// bytes and a 3-byte header.
		int snHexLen=Hex16StringToHex(sSN,cmd,Len+1);
		cmd[Len++] = (byte)(snHexLen+3);
		return(Len +snHexLen);
	}
	/*****************************************************************************
	 * AddReadToPack()
	 * 功能：添加读取指令到数据帧中
	 * 返回：添加数据后的位置
	 ******************************************************************************/
	public int AddReadToPack(int DeviceNo,int Addr,int RegCount,byte[] cmd,int Pos){
		// A fixed 13-byte read frame: A5 5A 13, F8, read command, 0, module, address
		// little-endian, register count little-endian, then a CRC over the 8 bytes from F8, stored
		// little-endian at Start+11.
		int Start=Pos;
		cmd[Pos++] = (byte)0xa5;
		cmd[Pos++] = (byte)0x5a;
		cmd[Pos++] = 0;//Len
		cmd[Pos++] = (byte)0xf8;
		cmd[Pos++] = comm.sReadRam;
		cmd[Pos++] = 0;
		cmd[Pos++] = (byte)DeviceNo;
		cmd[Pos++] = (byte)Addr;
		cmd[Pos++] = (byte)(Addr >> 8);
		cmd[Pos++] = (byte)RegCount;
		cmd[Pos++] = (byte)(RegCount >> 8);
		cmd[Start+2] = (byte)(13);
		int wCRC	=	subprog.CRC16(0xFFFF, cmd, Start+3, 8);
		cmd[Start+9+2]	=	(byte)wCRC;
		cmd[Start+9+3]	=	(byte)(wCRC >>8);
		return(Start+9+4);
	}
	/*****************************************************************************
	 * Hex16StringToHex()
	 * 功能：转换16进制的字符串 如 ABCDEF  为3个字节的16进制数据
	 * 返回：数据个数
	 ******************************************************************************/
	public static int Hex16StringToHex(String strHex,byte[] Data,int Offset){
		String str1;
		int i , len,iHex;
		// Spaces are removed and characters are taken in pairs, so "AB CD" writes 0xAB, 0xCD and
		// returns 2. A trailing odd character is ignored: "ABC" writes only 0xAB.
		str1=strHex.replace(" ", "");
		// An empty or one-character string gets a space added. The empty case then has no pair,
		// and "A" becomes "A ", which fails to parse; both return 0.
		if(str1.length()/2*2 == 0 )str1+=" ";//空格
		len=str1.length()/2;
		for(i=0;i<len;i++){
			try {
				iHex=Integer.decode("0x" + str1.substring(i * 2, i * 2 + 2));
			} catch (Exception e) {
				// A bad pair returns 0 even though earlier pairs were already written into Data.
				return 0;
			}
			Data[i+Offset] = (byte)iHex;
		}
		return(len);
	}
	/*****************************************************************************
	 * ProductComCL()
	 * 功能：处理数据帧进行分类
	 * 返回：
	 ******************************************************************************/
	@SuppressLint("NewApi")
	public  void ProductComCL(byte[] cmd, int len) {
		// len is the offset of the inner frame (callers pass 3 to skip the outer command and
		// length). Inner layout: F8, function, PackID high then low, address low then high, data
		// length, data.
		if(cmd[0+len] != (byte)0xF8) return;
		// For replies to AddReadToPack frames the byte after the command is 0 and the next is the
		// module, so PackID is the module number.
		int PackID=(cmd[2+len]&0x00FF)<<8;
		PackID|=(cmd[3+len]&0x00FF);
		Message NewMessage;
		int iID;
		switch (cmd[1+len]) {
			case comm.sReadRam:
			case comm.sReadRam1:
			case comm.sPBusWriteUpdata:
			case comm.sPBusUpdata:
				int Addr=(cmd[5+ len] & 0x00FF)<<8 | (cmd[4+ len] & 0x00FF);
				int DataLen=cmd[6 +len] & 0x00FF;
				// Every branch below reads up to 7+DataLen+2 bytes past len, so frames that claim
				// more than the buffer holds are dropped.
				if(len+7+DataLen+2>cmd.length) return;
				// Special replies are routed in order: network-address read, PackID 0xFFFF,
				// sAddrGK, function time and key range. Each copies header plus data into
				// comm.ReadData, notifies its page handler and cancels the retry whose what it
				// rebuilds from PackID and address.
				if(Addr == comm.sAddrID && PackID == comm.sNetAddr) {
					try {
						System.arraycopy(cmd, len,  comm.ReadData , 0,DataLen+7);
						NewMessage =new Message();
						NewMessage.what=11;
						NewMessage.arg1=DataLen+7;
						if(comm.hMsgDeviceLink !=null) comm.hMsgDeviceLink.sendMessage(NewMessage);
						iID= ((PackID)<<8)+9;
						hMsg.removeMessages(iID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				if(PackID == 0xFFFF){
					try {
						System.arraycopy(cmd, len, comm.ReadData, 0, DataLen + 7);
						NewMessage = new Message();
						NewMessage.what = 1;
						NewMessage.arg1 = DataLen + 7;
						if (comm.hMsgSetLocation != null) comm.hMsgSetLocation.sendMessage(NewMessage);
						iID=0xC006FF09;
						hMsg.removeMessages(iID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				if(PackID == comm.sAddrGK){
					try {
						System.arraycopy(cmd, len, comm.ReadData, 0, DataLen + 7);
						NewMessage = new Message();
						NewMessage.what = 1;
						NewMessage.arg1 = DataLen + 7;
						if (comm.hMsgSetLight != null) comm.hMsgSetLight.sendMessage(NewMessage);
						iID= ((PackID&0xFF)<<8)+9+(Addr<<16);
						hMsg.removeMessages(iID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				//在线
				if(PackID > 0xFF) return;
				if(Addr == comm.sAddrFuncTime){
					try {
						System.arraycopy(cmd, len, comm.ReadData, 0, DataLen + 7);
						NewMessage = new Message();
						NewMessage.what = 1;
						NewMessage.arg1 = DataLen + 7;
						if (comm.hMsgSetFunction != null) comm.hMsgSetFunction.sendMessage(NewMessage);//智能告警
						iID= ((PackID)<<8)+9+0x40040000;
						hMsg.removeMessages(iID);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
				if(Addr >= comm.sAddrKeyDo && Addr < 0x8400){
					try {
						System.arraycopy(cmd, len, comm.ReadData, 0, DataLen + 7);
						NewMessage = new Message();
						NewMessage.what = 2;
						NewMessage.arg1 = DataLen + 7;
						if (comm.hMsgSetKey != null) comm.hMsgSetKey.sendMessage(NewMessage);//按键
						iID= ((PackID)<<8)+9+0x40040000;
						hMsg.removeMessages(iID);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
					return;
				}
				// Plain module data must start at address 50 or below and end by byte 255. It is
				// copied into ModuleData[PackID] at its address, and any reply also postpones the
				// next upload poll.
				if(Addr>50) return;
				if(Addr+DataLen>255) return;
				comm.TimeLoadEn=0;//复位及时响应
				try {
					System.arraycopy(cmd, 7+ len, comm.ModuleData[PackID], Addr, DataLen);
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				int iTemp,iLight;
				// Relay states are rescanned from the stored module image, 16-bit little-endian
				// words at offset 6+i*2. For example, module 3 replying at address 0 with 10 bytes
				// refreshes relays 0 and 1 from offsets 6-9. Only changed relays on the displayed
				// module are sent to page 1.
				for(int i=0;i<comm.sJDQNumber;i++){
					iTemp=6+i*2;
					iLight=((comm.ModuleData[PackID][iTemp+1]&0xFF) << 8)|
							(comm.ModuleData[PackID][iTemp]&0xFF);
					if(iLight!=comm.Light[PackID][i]) {//与以前的状态不一样刷新
						comm.Light[PackID][i] = iLight;
						if(PackID==comm.DispID) {//LightShow
							NewMessage =new Message();
							NewMessage.what=1;
							NewMessage.arg1=i;
							NewMessage.arg2=iLight;
							try {
								if(comm.hMsgPage1 !=null) comm.hMsgPage1.sendMessage(NewMessage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				// A write that starts at address 0 also carries the module type word in bytes 0-1.
				// A change there is pushed to page 1 and to the function page when this module is
				// the one shown.
				if(Addr==0x0){
					iTemp = (((comm.ModuleData[PackID][1]&0xFF) << 8 ) | (comm.ModuleData[PackID][0]&0xFF));
					if(comm.ModuleType[PackID]!=iTemp) {
						comm.ModuleType[PackID]=iTemp;
						if(PackID==comm.DispID) {//显示模块的类型
							NewMessage =new Message();
							NewMessage.what=comm.sUpdataModuleType;
							if(comm.hMsgPage1 !=null) comm.hMsgPage1.sendMessage(NewMessage);
							if(comm.hMsgSetFunction !=null) comm.hMsgSetFunction.sendEmptyMessage(comm.sUpdataModuleType);
						}
					}
				}
				break;
			case comm.sWriteRamsNo:
				// Write acknowledgement: cancels the retry whose what is built from PackID's low
				// byte shifted by 8, bytes 7 and 8 shifted by 16 and 24, plus 9.
				iID= ((cmd[3 + len]&0x00FF) << 8)+ ((cmd[7 + len]&0x00FF) << 16)+((cmd[8 + len]&0x00FF) << 24)+9;//最高编号
				hMsg.removeMessages(iID);
				int iCommd;
				// Bytes 7-8 form a little-endian sequence number. If it matches the low half of
				// ReturnMessOfSn, the high half selects a follow-up (1 notifies the key page).
				// Otherwise any text stored for that number in MessStr is shown once and removed.
				int iCommd1=(cmd[7 + len]&0x00FF)+((cmd[8 + len]&0x00FF) << 8);
				if(iCommd1 == (comm.ReturnMessOfSn & 0x0000FFFF)){
					iCommd=comm.ReturnMessOfSn >>16;
					switch(iCommd){
						case 1://两路
							NewMessage =new Message();
							NewMessage.what=1;
							if(comm.hMsgSetKey !=null) comm.hMsgSetKey.sendMessage(NewMessage);
							break;
					}
					comm.MessStr.remove(iCommd1);
				}else{
					if(comm.MessStr.containsKey(iCommd1)) {
						String sCommd = comm.MessStr.get(iCommd1);
						showMessage(sCommd);
						comm.MessStr.remove(iCommd1);
					}
				}
				break;
			case comm.sRegister:
				// Only PackID 0 carries a registration; the 16-bit value at bytes 4-5 goes to the
				// ID page.
				if(PackID==0) {
					NewMessage = new Message();
					NewMessage.what = 0x01;
					NewMessage.arg1 = ((cmd[5 + len] & 0x00FF) << 8) + (cmd[4 + len] & 0x00FF);
					if (comm.hMsgSetID != null) comm.hMsgSetID.sendMessage(NewMessage);
				}
				break;
		}
	}
	/*****************************************************************************
	 * ATCmd()
	 * 功能：AT指令分类
	 * 返回：
	 ******************************************************************************/
	public  void  ATCmdCL(String sCmd){
		// Only the exact line "AT+REQWIFI" with CRLF is acted on; it sets the Wi-Fi timer to 6.
		if(sCmd.equals("AT+REQWIFI\r\n")) {	//Send Wifi Info
			comm.TimeSetWifi=6;
		}
	}
	/*****************************************************************************
	 * UdpReceive()
	 * 功能：UDP接收
	 ******************************************************************************/
	public void UdpReceiveCL(byte[] Indata,int RemoteIpDecode,int RemotePort) {
	   	String sSN="";
		int i,iTemp,iCommand;
		int de,le;
		Message NewMessage;
		String sComm;
		byte[] Data =new byte[300];
		// Any packet of at least two bytes counts as traffic and resets the silence counter that
		// the timer uses for server fallback.
		if(Indata.length<2) return;
		comm.NoReceiveTime=0;
		iCommand=(Indata[1]&0xFF)<<8|Indata[0]&0xFF;
		switch(iCommand){
			case comm.sComAT://发送的指令
				String str = new String(Indata);
				ATCmdCL(str);
				break;
			default:
				i=0;
				// A packet is a run of sub-frames [command low, command high, length, body], where
				// the length counts the whole sub-frame. Parsing stops at a length under 2 or at
				// one that runs past the packet.
				while(i<=(Indata.length-3)){
					le=Indata[2+i] & 0xFF;//一帧的长度
					if(le<2) break;
					try {
						System.arraycopy(Indata, i,  Data, 0,le);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
						break;
					}
					i+=le;
					iCommand=(Data[1]&0xFF)<<8|Data[0]&0xFF;
					switch(iCommand){
						// The heartbeat sub-frame gives the sender's serial. A later sComTransmit
						// sub-frame in the same packet is accepted on the server route only if
						// this serial equals the selected device, so the heartbeat must come
						// first.
						case comm.sComHeart://Heart
							iTemp=(Data[2]&0xFF)-3;
							if(iTemp>0){
								sSN=subprog.HexToStr(Data,3,iTemp, 0);
							}
							break;
						case comm.sComHeartReturn:
							// The reply text runs from byte 3 to the end of the sub-frame and is
							// kept only if the whole sub-frame is 25 bytes or less.
							if(le>25) break;
							String s2 = new String(Data,3,le-3);
							if(!s2.equals(comm.BJ_IP_Port)){
								comm.BJ_IP_Port=s2;
								// BJ_IPChangeStatus counts runs around 128: above means
								// consecutive unchanged replies, below means consecutive changes.
								// A change of direction restarts the count at 127 or 129.
								if(comm.BJ_IPChangeStatus>=128)	comm.BJ_IPChangeStatus=127;
								else	comm.BJ_IPChangeStatus--;
							}else{
								if(comm.BJ_IPChangeStatus<128)	comm.BJ_IPChangeStatus=129;
								else	comm.BJ_IPChangeStatus++;
							}
							// Each step moves the interval by 2<<distance. From 128, an unchanged
							// reply gives 129 and adds 4 s; the next gives 130 and adds 8 s; a
							// change then gives 127 and subtracts 4 s. The result is clamped to
							// the min and max heartbeat times.
							iTemp=Math.abs(comm.BJ_IPChangeStatus-128);
							int iTime=comm.SetHeartTime;
							if(comm.BJ_IPChangeStatus>128) iTime+=(2<<iTemp);
							else iTime-=(2<<iTemp);
							if(iTime>comm.sMaxHeartTime ) iTime=comm.sMaxHeartTime;
							if(iTime<comm.sMinHeartTime) iTime=comm.sMinHeartTime;
							comm.SetHeartTime=iTime;
							break;
						case comm.sComChangeServerIP://Heart BJ
							if(le>25) break;
							// The host is the text before the first colon; the port after it is
							// ignored and the default port is kept. Setting de to 500 ends the
							// loop at that first colon.
							for(de=0;de<le-3;de++){
								if(Data[de+3]==':'){
									comm.UDPServerIp=new String(Data,3,de);
									comm.UDPServerPort =comm.sUDPServerPort;
									comm.bChangeIP=true;
									de=500;
								}
							}
							break;
						case comm.sComDelDeviceUser://SetConfirm
							NewMessage =new Message();
							NewMessage.what=comm.sMsgDelDeviceUser;
							NewMessage.arg1=Data[3] & 0xff ;
							if(comm.hMsgDeviceUser !=null) comm.hMsgDeviceUser.sendMessage(NewMessage);
							break;
						case comm.sComReadDeviceUser://SetConfirm
							NewMessage =new Message();
							NewMessage.what=comm.sMsgReadDeviceUser + ((Data[3] & 0xff)<<8);
							NewMessage.arg1=Data[3] & 0xff ;
							sComm = new String(Data,4,le-4);
							NewMessage.obj=sComm;
							if(comm.hMsgDeviceUser !=null) comm.hMsgDeviceUser.sendMessage(NewMessage);
							break;
						case comm.sComDeviceLink://Device Manage
							NewMessage =new Message();
							NewMessage.what=6;
							NewMessage.arg1=Data[3] ;
							if(comm.hMsgDeviceLink !=null) comm.hMsgDeviceLink.sendMessage(NewMessage);
							break;
						case comm.sComChangeCode://Device Manage Read Return
							NewMessage =new Message();
							NewMessage.what=comm.sMsgChangeCode ;
							NewMessage.arg1=Data[3] ;
							if(comm.hMsgDeviceUser !=null) comm.hMsgDeviceUser.sendMessage(NewMessage);
							break;
						case comm.sComTransmit:
							// Forwards only while a device is selected. Off the server route any
							// sender is accepted; on the server route the serial from a preceding
							// heartbeat sub-frame must match.
							if(comm.DeviceIndex>comm.DeviceList.size() || comm.DeviceIndex<=0) break;
							if(comm.SendTo>1){//非网络方式
								ProductComCL(Data,3);
							}else {
								String sSetDevice= comm.DeviceList.get(comm.DeviceIndex - 1).get("Device").toString();
								if(sSetDevice != null && !sSetDevice.equals("") && sSetDevice.equals(sSN)) {
									ProductComCL(Data, 3);
								}
							}
							break;
						case comm.sComGetLanIP://心跳LAN
							NewMessage =new Message();
							NewMessage.what=2;
							NewMessage.arg1=RemoteIpDecode;
							NewMessage.arg2=RemotePort;
							String sTemp="";
							// Bytes 3-8 are formatted as six colon-separated hex pairs, for
							// example "0A:1B:2C:3D:4E:5F", and sent with the sender's IP and port.
							for(int j=3;j<9;j++){
								sTemp+=String.format("%02X",Data[j]&0xFF);
								if(j<8) sTemp+=":";
							}
							NewMessage.obj=sTemp;
							if(comm.hMsgLanScan !=null) comm.hMsgLanScan.sendMessage(NewMessage);
							break;
					}
				}
				break;
		}
	}

	/**
	 *	发送数据 线程送出
	 *	Array:送出的数组 Len 送出的数组长度  flag 标志 目前没有用.
	 */
	public static void SendDataCL(byte[] Array, int Len,int flag){
		byte[] bytes1 =new byte[Len];
		// Returns without sending when Len is zero or longer than the array. flag is ignored.
		if(Len>Array.length || Len==0) return;
		try {
			System.arraycopy(Array, 0, bytes1, 0,Len);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
    	}
		// Route 2 sends over BLE only while connected and bound. Route 1 sends to the current
		// server address. Route 3 sends to DeviceSN with the server port, so DeviceSN must hold
		// the LAN address. Any other value sends nothing.
		if(comm.SendTo==2){//蓝牙方式
			if(comm.bBLEConnected) { //发送
				if(comm.mBluetoothLeService != null) {
					try {
						comm.mBluetoothLeService.BLESend(bytes1,Len);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		if(comm.SendTo==1)	//网络方式
			comm.udpBuild.Udpsend(bytes1,Len,comm.UDPServerIp,comm.UDPServerPort);
		if(comm.SendTo==3  )	//Lan方式
			comm.udpBuild.Udpsend(bytes1,Len,comm.DeviceSN,comm.UDPServerPort);
	}
	/**
	 * 主Activity返回运行程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the home screen instead of finishing, so this activity, its timer and its
		// connections keep running.
		if(keyCode == KeyEvent.KEYCODE_BACK){// 按了返回键
			// 隐藏
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 绑定控件
	 */
	private void bindViews() {
		txt_topbar = (TextView) findViewById(R.id.txt_topbar);
		rg_tab_bar = (RadioGroup) findViewById(R.id.rg_tabs);
		rb_channel = (RadioButton) findViewById(R.id.rb_tab1);
		rb_message = (RadioButton) findViewById(R.id.rb_tab2);
		rb_better = (RadioButton) findViewById(R.id.rb_tab3);

		rg_tab_bar.setOnCheckedChangeListener(this);

		vpager = (ViewPager) findViewById(R.id.fragment_vp);
		vpager.setAdapter(mAdapter);
		vpager.setCurrentItem(0);
		vpager.addOnPageChangeListener(this);
		// Keeping four offscreen pages alive means no page is destroyed by paging, so the handlers
		// those pages register in comm stay in place.
		vpager.setOffscreenPageLimit(4);
	}

	/**
	 * RadioButton的点击事件监听
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
			case R.id.rb_tab1:
				vpager.setCurrentItem(PAGE1);
				break;
			case R.id.rb_tab2:
				vpager.setCurrentItem(PAGE2);
				break;
			case R.id.rb_tab3:
				vpager.setCurrentItem(PAGE3);

				break;

			default:
				break;
		}
	}

	/**
	 * ViewPager的监听事件
	 */
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// State 2 is ViewPager's settling state, so the tab is synced once a swipe commits to a
		// page.
		if (state == 2) {
			switch (vpager.getCurrentItem()) {
				case PAGE1:
					rb_channel.setChecked(true);
					break;
				case PAGE2:
					rb_message.setChecked(true);
					break;
				case PAGE3:
					rb_better.setChecked(true);
					break;
				case PAGE4:
					rb_setting.setChecked(true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 隐藏Fragment
	 */
	@SuppressWarnings("unused")
	private void hideTransaction() {
		// Hides fragment one, adds a MyFragment5 to container 0, shows fragment one again and
		// hides fragment two, all in one commit.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ftr = fm.beginTransaction();

		if (comm.myFragment1 != null) {
			ftr.hide(comm.myFragment1);
			ftr.add(0, new MyFragment5());
			ftr.show(comm.myFragment1);

		}
		if (comm.myFragment2 != null) {
			ftr.hide(comm.myFragment2);
		}

		ftr.commit();
	}
	/**
	 *  show Message
	 */

	public static void  showMessage(final String sMessage)
	{
		// Static so protocol code can call it; it reuses the single toast and always uses the long
		// duration.
		MsgToast.setText(sMessage);
		MsgToast.setDuration(Toast.LENGTH_LONG);
		MsgToast.show();
	}

	/*
	 *获取设备表的索引 COM 端口的索引从1开始，未找的返回0
	 */
	public static int GetDeviceListIndex(String sSN){
		// Returns the 1-based position that the handler's arg2 index fields expect, or 0 if the
		// serial is absent. For a list [A, B], "B" gives 2.
		int iIndex=0;
		String sSetComm;
		for(int i=1;i<=comm.DeviceList.size();i++){
			sSetComm= comm.DeviceList.get(i-1).get("Device").toString();
			if(sSetComm.equals(sSN)){
				iIndex=i;
				break;
			}
		}
		return  iIndex;
	}
	/*
	 *	读目前程序设备表
	 */
	public static void GetDeviceList(ArrayList<String> iSpinnerSelect){
		// Each entry is "serial(memo)", or just the serial when the memo is empty, in list order,
		// so a spinner position plus one is a device index.
		iSpinnerSelect.clear();
		String sSetComm,sMemo;
		for(int i=1;i<=comm.DeviceList.size();i++){
			sSetComm= comm.DeviceList.get(i-1).get("Device").toString();
			sMemo= comm.DeviceList.get(i-1).get("Memo").toString();
			if(!sMemo.equals("")) sSetComm+="("+sMemo+")";
			iSpinnerSelect.add(sSetComm);
		}
	}
	/**
	 * 如果休眠退出等情况 重新连接蓝牙
	 */
	public static void ReConnecteBLE(){
		// Auto-connect is switched off during the disconnect so the resulting DISCONNECTED
		// broadcast does not reconnect to the old address. It is turned back on only after a new
		// device is set and a reconnect is queued for 3 s later.
		comm.bBLEAutoConnecte=false;
		if (comm.mBluetoothLeService != null) {
			comm.mBluetoothLeService.disconnect();
		}
		if(comm.DeviceIndex >0){
			comm.mDeviceAddress=comm.DeviceList.get(comm.DeviceIndex-1).get("Device").toString();
			comm.mDeviceName=comm.DeviceList.get(comm.DeviceIndex-1).get("Memo").toString();
			Message msg =new Message();
			msg.what= comm.sLineBLE;
			if(comm.hMsg !=null) comm.hMsg.sendMessageDelayed(msg,3000);
			comm.bBLEAutoConnecte=true;
		}
	}
	/**
	 * 开启蓝牙模块
	 */
	public void StartBLE(){
		//开始识别
		Message msg =new Message();
		msg.what= comm.sLineBLE;
		hMsg.sendMessage(msg);
		// The receiver is registered before binding, so broadcasts from the service's first
		// connect attempt are not lost.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

		if (comm.mBluetoothLeService != null) {
			final boolean result = comm.mBluetoothLeService.connect(comm.mDeviceAddress);
			Log.d(TAG, "Connect request result=" + result);
		}
		Intent gattServiceIntent = new Intent(MainActivity.this, BleService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		bServiceBound=true;
        /*目前协议是6个数字的 */
		get_pass();
	}
	@Override
	protected void onDestroy() {
		// The receiver is unregistered and the service unbound only if StartBLE ran; the BLE link
		// is then dropped and the timer stopped for good.
		super.onDestroy();
		// Unbind from the service
		if (bServiceBound) {
			unregisterReceiver(mGattUpdateReceiver);
			unbindService(mServiceConnection);
			bServiceBound=false;
		}
		if (comm.mBluetoothLeService != null) {
			comm.mBluetoothLeService.disconnect();
		}
		comm.mBluetoothLeService = null;
		timer.cancel();
		timer = null;
	}


	//使能配置语句
	String password_value="123456";
	public void enable_pass(){
		// Waits 100 ms and then sends password_value; the BLE service must already be bound.
		com.ixreno.subprog.Delay_ms(100);
		comm.mBluetoothLeService.set_APP_PASSWORD(password_value);
	}

	public  void get_pass()
	{
		// A missing key reads as an empty string, and any stored value whose length is not six is
		// replaced by the default.
		String sPassword= getSharedPreference("DEV_PASSWORD_LEY_1000");
		password_value=sPassword;
		if(password_value ==null && password_value =="")
		{
			password_value="123456";
		}
		else if (password_value.length()!=6) password_value="123456";
	}



	//get
	public String getSharedPreference(String key) {
		// Values live in the private preference file "test".
		SharedPreferences mySharedPreferences = getSharedPreferences(
				"test", Context.MODE_PRIVATE);
		String value = mySharedPreferences.getString(key, "");
		return value;
	}
	//set
	public void setSharedPreference( String key,String values) {
		SharedPreferences mySharedPreferences = getSharedPreferences("test",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString(key, values);
		// commit writes synchronously, so the value is stored before this method returns.
		editor.commit();
	}
}
