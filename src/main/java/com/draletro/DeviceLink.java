/*
 * An Android screen for binding communication devices, kept in the SQLite table DeviceLink with
 * the columns Device, Def, Type and Memo. The user picks network, Bluetooth or LAN mode with the
 * radio buttons, and fills the serial field from a QR scan, a BLE scan, a LAN scan, the chip read,
 * or a tapped list row. LAN and Bluetooth bindings are written to the table at once. Network bind
 * and unbind requests are posted to comm.hMsg, and the table is changed only when a what==6 reply
 * reaches hMsgDeviceLink. State is shared with the rest of the program through static comm fields
 * such as DeviceSN, DeviceList, DeviceIndex and SendTo, and onBackPressed settles them before the
 * screen closes.
 */
package com.draletro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixreno.BleScan;
import com.google.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;

//通讯设备
public class DeviceLink  extends AppCompatActivity implements View.OnClickListener{
	/**
	 * The helper opens "my.db" at version 1 in onCreate and is closed in onDestroy; db comes from
	 * it and serves every table read and write here, so all handlers assume onCreate has run.
	 */
	private MyDBOpenHelper myDBHelper;  
	private SQLiteDatabase db; //SQLite数据库
	Context context;
	RadioButton rb1,rb2,rb3;
	EditText et1,et2,et3;
	Button BnFindDevice,BnReadDeviceSN,BnDeviceCode;
	/**
	 * The adapter built in DispDevice uses this same list, and onItemClick indexes it by row
	 * position, so the two stay in step only while DispDevice is the only place that clears and
	 * refills it.
	 */
	ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object> >();
	LinearLayout groupCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=this;
		setContentView(R.layout.device_link);
		
	    myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);  
	    db = myDBHelper.getWritableDatabase();  
	    
	    // Init runs after setContentView because each findViewById in it needs the inflated
	    // layout.
	    Init(context);
	    
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) { 
		super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
		// Whichever permission is granted, the code calls startQrCode again, which checks both
		// permissions from the start; granting the camera can therefore lead straight to the
		// storage request before the scanner opens.
		switch (requestCode) { 
		case 11003://请求相机权限
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startQrCode(); 
			} else {
				// 没有获取到权限
				Toast.makeText(this, "请至权限中心打开本应用的相机访问权限", Toast.LENGTH_LONG).show();
			}
			break; 
		case 11004://请求文件读取权限
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startQrCode(); 
			} else {
				// 没有获取到权限
				Toast.makeText(this, "请至权限中心打开本应用的文件读写权限", Toast.LENGTH_LONG).show();
			}
			break; 
			default: 
			break; 
		} 
	} 
	
	private void startQrCode() {
		
		// Camera is checked before storage, and each missing permission ends the call after its
		// request, so the scanner starts only once both are granted.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA 	) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA},11003); 
			return;
		}else if(ActivityCompat.checkSelfPermission(this,android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},11004); 
			return;
		}

		// 启动二维码扫描
		Intent QRIntent=new Intent(context,CaptureActivity.class);
		
		// Request code 11002 is the one onActivityResult matches, together with RESULT_OK, to read
		// the scanned text.
		startActivityForResult(QRIntent, 11002);
			 
		
	} 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
			
			super.onActivityResult(requestCode, resultCode, data);
			
			//扫描二维码返回
			if (requestCode == 11002 && resultCode== RESULT_OK) {
				String scanResult=data.getExtras().getString("qr_scan_result");
				et1.setText(scanResult);
				// The mode switches to network only when it is not already selected, so a scan in
				// network mode keeps the name in et2 and one in another mode clears it.
				if(rb1.isChecked()==false){//如果网络设备没有被选择
					rb1.setChecked(true);//选择网络设备
					BnDeviceCode.setEnabled(true);//设备组态可用
					groupCode.setVisibility(View.VISIBLE);//显示设备二维码扫描按钮
					et2.setText(""); //设备名称
				}
			
			}
			//扫描蓝牙返回
			if(requestCode ==0 && resultCode ==0){
				
		    	// BleScan is started with request code 0, and its result is taken when resultCode
		    	// is also 0, the value of RESULT_CANCELED; the name and address go into comm as
		    	// well as into the text fields.
		    	try{
					Bundle mbundle = data.getExtras(); 
					comm.mDeviceName 	=mbundle.getString("name");
					comm.mDeviceAddress =mbundle.getString("addr");
			 
			    	et1.setText(comm.mDeviceAddress);//蓝牙地址
			    	et2.setText(comm.mDeviceName);   //蓝牙名称
			    	
			    	rb2.setChecked(true);  //选择蓝牙
					BnDeviceCode.setEnabled(false);//设备组态不可用
					groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
				
		    	}catch(Exception e){
		    		
		    	}
				// This message and the auto-connect flag are outside the try, so they run on every
				// BLE scan return even if reading the extras threw; the flag undoes the
				// bBLEAutoConnecte=false set by the scan button.
				Message message=new Message();
	            message.what=comm.sLineBLE;
	            if (comm.hMsg != null) {
	                comm.hMsg.sendMessage(message);
	            } 
	            comm.bBLEAutoConnecte=true;	
			}
			//LAN扫描返回
			if(requestCode ==1 && resultCode ==1){
				
		    	try{
					Bundle mbundle = data.getExtras(); 
					// A LAN scan return carries only an address, so et2 keeps its previous text.
					comm.mDeviceAddress =mbundle.getString("addr");  
					
			    	et1.setText(comm.mDeviceAddress);//设备地址
			 
			    	rb3.setChecked(true); //选择LAN扫描
					BnDeviceCode.setEnabled(false);//设备组态不可用
					groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
					
		    	}catch(Exception e){
		    		
		    	}	
			}
	}

	
	private void Init(Context context){
		TextView txt =(TextView)findViewById(R.id.txt_title);
		txt.setText("通讯设备绑定");
		
		//SQL库操作
		Button bt=(Button)findViewById(R.id.bn1);
		bt.setOnClickListener(this);
		      bt=(Button)findViewById(R.id.bn2);
		bt.setOnClickListener(this);
		      bt=(Button)findViewById(R.id.bn3);
		bt.setOnClickListener(this);
		      
	    BnFindDevice=(Button)findViewById(R.id.bn4);
	    BnFindDevice.setOnClickListener(this);  
	    	
	    BnDeviceCode=(Button)findViewById(R.id.bn6);
	    BnDeviceCode.setOnClickListener(this);
	    	
	    ImageButton ibt=(ImageButton)findViewById(R.id.btn_SetBack);//返回键
	    ibt.setOnClickListener(this);
	    	
		ibt=(ImageButton)findViewById(R.id.imageButton);
		ibt.setOnClickListener(this);
		      
		rb1=(RadioButton)findViewById(R.id.radioWanNet);
		rb1.setOnClickListener(this);	
		rb2=(RadioButton)findViewById(R.id.radioBLE);
		rb2.setOnClickListener(this);	
		rb3=(RadioButton)findViewById(R.id.radioLanNet);
		rb3.setOnClickListener(this);
		groupCode=(LinearLayout)findViewById(R.id.GroupCode);	
		          
		et1=(EditText)findViewById(R.id.et1);
		et2=(EditText)findViewById(R.id.et2);
		et3=(EditText)findViewById(R.id.et3);
		      
		BnReadDeviceSN=(Button)findViewById(R.id.bn5);
		BnReadDeviceSN.setOnClickListener(this);  
		// The chip-serial button is usable only while Bluetooth is connected; case 10 of
		// hMsgDeviceLink updates it later.
		BnReadDeviceSN.setEnabled(comm.bBLEConnected);
			
		// The starting mode follows the Bluetooth link: connected shows the linked device in
		// Bluetooth mode, otherwise network mode is the default.
		if(comm.bBLEConnected==true){ 
			et1.setText(comm.mDeviceAddress);
			et2.setText(comm.mDeviceName);//显示蓝牙连接的名称
			rb2.setChecked(true);
			BnDeviceCode.setEnabled(false);//设备组态不可用
			groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
		}else{   
			rb1.setChecked(true); //默认选择网络设备
			BnDeviceCode.setEnabled(true);//设备组态可用
			groupCode.setVisibility(View.VISIBLE);//显示设备二维码扫描按钮
		}
		
		// Publishing the handler in comm is what lets bind replies and chip reads reach this
		// screen; onDestroy takes it back.
		comm.hMsgDeviceLink= hMsgDeviceLink;
		
		DispDevice(); 
	}
	
	/**
	 * The handler acts on three message kinds: what 6 carries a network bind or unbind reply in
	 * arg1, what 10 the Bluetooth link state, and what 11 a completed chip-serial read.
	 */
	HandleMsg hMsgDeviceLink=new HandleMsg(){
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
            switch (msg.what) {
            
        	case 6:{//绑定：0 设备不存在或密码错误,1 绑定成功  2已绑定  3已解绑 4已全部解绑
        		
        		// The row is written from whatever et1 (upper-cased, as the request sends it) and et2
        		// hold when the reply arrives, not the values sent with the request.
        		String strSN=et1.getText().toString().toUpperCase();
        		String strName=et2.getText().toString();//名称
         	    
        		// Replies 1 and 2 both store the device as the network-type default, 3 deletes
        		// that one device and 4 deletes every row of any type; any other code does
        		// nothing.
        		switch( msg.arg1){    
        		case 0://=设备不存在或密码错误
        			 		
        	        new AlertDialog.Builder(DeviceLink.this.context)
        	                .setTitle("提示")    
        	                .setMessage("设备不存在或密码错误,绑定失败!")
        	                .setPositiveButton("确定", null)
        	                .show();
        	        break;
        	    case 1:
        	    	
        	    	
        	        new AlertDialog.Builder(DeviceLink.this.context)
        	                .setTitle("提示")    
        	                .setMessage("绑定成功")
        	                .setPositiveButton("确定", null)
        	                .show();
        	        
        	        // The bound serial becomes the current device in comm right away, without
        	        // waiting for GetDeviceList.
        	        comm.DeviceSN=strSN;//默认设备设置
        	        
        	        comm.SetDeviceCount=5;
        	        // All defaults are cleared before the row is written with Def=1, so the write
        	        // paths in this file leave at most one default row.
        	        db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Def = ?", new String[] {"0", "1"});
        	        
        			// An upsert: when the serial already exists its name, default flag and type
        			// are overwritten, otherwise a new row is inserted.
        			Cursor cur = db.rawQuery("select * from DeviceLink WHERE Device=?", new String[]{strSN});
        			if(cur.moveToFirst()==true){
        				//更新Def为默认，Memo
        				db.execSQL("UPDATE DeviceLink SET Memo = ?, Def = ?,Type=? WHERE Device=?", new String[] {strName, "1","网络",strSN});
        				
        			}else{
        			    //新增
        				db.execSQL("insert into DeviceLink(Device,Def,Type,Memo) values(?,?,?,?)", new String[] {strSN, "1","网络",strName});
        			
        			} 
        			cur.close();
        	        
        	        // The list is redrawn only here, after the reply, because the click that sent
        	        // the request could not yet show the change.
        	        DispDevice();
        	        break;  
        	    case 2://已绑定
        	    	
        	        new AlertDialog.Builder(DeviceLink.this.context)
        	                .setTitle("提示")    
        	                .setMessage("已绑定")
        	                .setPositiveButton("确定", null)
        	                .show();
        	        comm.DeviceSN=strSN;//默认设备设置
        	        comm.SetDeviceCount=5;
        	        db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Def = ?", new String[] {"0", "1"});
        	        
        			Cursor cur1 = db.rawQuery("select * from DeviceLink WHERE Device=?", new String[]{strSN});
        			if(cur1.moveToFirst()==true){
        				//更新Def为默认，Memo
        				db.execSQL("UPDATE DeviceLink SET Memo = ?, Def = ?,Type=? WHERE Device=?", new String[] {strName, "1","网络",strSN});
        				
        			}else{
        			    //新增                                                                                                                    
        				db.execSQL("insert into DeviceLink(Device,Def,Type,Memo) values(?,?,?,?)", new String[] {strSN, "1","网络",strName});
        			
        			}  
        			cur1.close();
        	        DispDevice();
        	        break;  
        	    case 3://已解绑
        	    	
        	        new AlertDialog.Builder(DeviceLink.this.context)
        	                .setTitle("提示")    
        	                .setMessage("已解绑")
        	                .setPositiveButton("确定", null)
        	                .show();
        	        
        			// Reply code 3 deletes the row whose serial matches et1, upper-cased.
        			db.execSQL("DELETE FROM DeviceLink WHERE Device=?", new String[] {strSN});
        			
        	        DispDevice();
        	        break;     
        	    case 4://4已全部解绑
        	    	
        	        new AlertDialog.Builder(DeviceLink.this.context)
        	                .setTitle("提示")    
        	                .setMessage("已全部解绑")
        	                .setPositiveButton("确定", null)
        	                .show();
        	        
        			// This clears the whole table, including Bluetooth and LAN rows that were
        			// bound only locally.
        			db.execSQL("DELETE FROM DeviceLink");
        			
        	        DispDevice();
        	        break;   
        		}
        		break;
        	}
        	case 10://蓝牙连接状态：控制读设备序列号按钮是否可用
        	{
        		// Any nonzero arg1 counts as connected.
        		BnReadDeviceSN.setEnabled(msg.arg1!=0);
        		break;
        	}
        	case 11:
        	{
        		// The serial is read from comm.ReadData, which is filled with the device's answer
        		// to the frame built by the chip-serial button.
        		String DeviceSN=subprog.HexToStr(comm.ReadData, 7, 6, 0);//芯片序号6字节
        		et1.setText(DeviceSN);
        		et2.setText("");
        		// The read serial switches the screen to network mode, so a following bind goes
        		// through the network request path.
        		rb1.setChecked(true);//选择网络设备
				BnDeviceCode.setEnabled(true);//设备组态可用
				groupCode.setVisibility(View.VISIBLE);//显示设备二维码扫描按钮
    		 
        		break;
        	} 
        	} 
         }
    };
    
       
	/**
	 * The device list is rebuilt from the table each time, and a new adapter and click listener
	 * are set on the ListView.
	 */
	private void DispDevice() { 
		listItem.clear();
		
		// With no database the list data is cleared, but the ListView keeps whatever adapter it
		// already had.
		if(db==null)return; //数据库没有开启则退出
			
		ListView lv=(ListView)findViewById(R.id.listDevice);
		
		Cursor cur = db.rawQuery("select * from DeviceLink", null);
		if(cur.moveToFirst()==true){

			do {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String strTxt= cur.getString(cur.getColumnIndex("Device"));//设备序列号
				String strMemo= cur.getString(cur.getColumnIndex("Memo")); //设备别名  
				String strType= cur.getString(cur.getColumnIndex("Type")); //设备类别
				map.put("ItemTitle1", strTxt);
				map.put("ItemTitle2", strMemo);//信息
				map.put("ItemTitle3", strType);//类别
				
				int Def= cur.getInt(cur.getColumnIndex("Def"));//是否默认设备
				String strState="";
				// Only the default row, with Def=1, shows the marker text, and every other row
				// shows an empty fourth column.
				if(Def>0)strState="选择";
				  
		        map.put("ItemTitle4", strState);   
				
				listItem.add(map);
			} while (cur.moveToNext()); 
		} 
		cur.close();

		SimpleAdapter mSimpleAdapter = new SimpleAdapter(context,listItem,R.layout.listview_device,
				new String[] { "ItemTitle1","ItemTitle2","ItemTitle3","ItemTitle4" }, 
				new int[] { R.id.ItemTitle1,R.id.ItemTitle2,R.id.ItemTitle3,R.id.ItemTitle4 });  
		 
		lv.setAdapter(mSimpleAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
	 
				HashMap<String, Object> map=listItem.get(position);
				et1.setText( map.get("ItemTitle1").toString());//设备序列号
				et2.setText( map.get("ItemTitle2").toString());//设备名称
				
				String strType=map.get("ItemTitle3").toString();
				
				// Each stored type restores the matching mode and controls; a row whose type
				// matches none of the three only fills the two text fields.
				if(strType.equals("蓝牙")){
					rb2.setChecked(true);//蓝牙
					BnDeviceCode.setEnabled(false);//设备组态不可用
					groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
					BnFindDevice.setText("扫描蓝牙");
				}
				if(strType.equals("网络")){
					rb1.setChecked(true);//网络设备
					BnDeviceCode.setEnabled(true);//设备组态可用
					groupCode.setVisibility(View.VISIBLE);//显示设备二维码扫描按钮
					BnFindDevice.setText("扫描蓝牙");
					
				}
				if(strType.equals("LAN")){
					rb3.setChecked(true);//LAN
					groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
					BnDeviceCode.setEnabled(false);//设备组态不可用
					BnFindDevice.setText("查找设备");
				}
				
	        }
		});           

	}

	/**
	 * The device list is rebuilt in comm for other screens, and it also decides comm.DeviceSN.
	 */
	private void GetDeviceList() { 
		// Sorting by Def descending puts the default row first, so its serial becomes
		// comm.DeviceSN; rows with equal Def come back in no set order.
		Cursor cur = db.rawQuery("select * from DeviceLink order by Def desc", null);
		comm.DeviceList.clear();
		
		if(cur.moveToFirst()==true){
			int i=0;
			do {
				HashMap<String, Object> map = new HashMap<String, Object>();
				String strTxt= cur.getString(cur.getColumnIndex("Device"));//设备序列号
				if(i==0){//第一个默认设置为当前SN
					comm.DeviceSN=strTxt;
				}
				
				map.put("Device", strTxt);
				
				strTxt= cur.getString(cur.getColumnIndex("Memo")); //设备别名  
				map.put("Memo", strTxt);
				strTxt= cur.getString(cur.getColumnIndex("Type")); //设备类别 
				map.put("Type", strTxt);
				comm.DeviceList.add(map);
				i=i+1;
			} while (cur.moveToNext());
		}else{
			// An empty table leaves the list empty and DeviceSN as an empty string.
			comm.DeviceSN=""; //空设备列表
		}
		cur.close();
		
		
	}
	/**
	 * A linear search of comm.DeviceList that returns a 1-based position, so the second entry
	 * gives 2, and also stores it in comm.DeviceIndex.
	 */
	public static int GetDeviceIndex(String strSN) {//返回当前设备排序号，在设备列表中的配置
		
		for(int i=0;i< comm.DeviceList.size();i++){
			
			String strTxt=comm.DeviceList.get(i).get("Device").toString();
			if(strTxt.equals(strSN)){
				comm.DeviceIndex=i+1;
				
				strTxt=comm.DeviceList.get(i).get("Type").toString();
				// The send route is set from the row's Type: network gives 1, Bluetooth 2 and LAN
				// 3, and an unknown type leaves SendTo as it was.
				if(strTxt.equals("网络")){
					 comm.SendTo=1;//通过网络发送
				}
				if(strTxt.equals("蓝牙")){
					 comm.SendTo=2;//蓝牙发送
				}
				if(strTxt.equals("LAN")){
					 comm.SendTo=3;//LAN发送
				}
				
				return   comm.DeviceIndex;
			}
		}		
		// No match returns 0 and leaves DeviceIndex and SendTo untouched.
		return 0;
	}
	
    @Override
    public void onClick(View v) {   
    
    	
    	String strSN ,strName,strType;
		// The three fields are read and trimmed on every click, including the radio and back
		// buttons, before the switch picks the action.
		strSN =et1.getText().toString().trim();
		strName=et2.getText().toString().trim();//名称
		strType=et3.getText().toString().trim();
    	
    	switch (v.getId()) {
    	//绑定
    	case R.id.bn1:{
    		
    		// The LAN mode is bound locally with no device exchange and becomes the sole default.
    		if(rb3.isChecked()==true){//如果选择LAN设备
    			//清除所有默认标记
    			db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Def = ?", new String[] {"0", "1"});
    			Cursor cur = db.rawQuery("select * from DeviceLink WHERE Device=?", new String[]{strSN});
    			if(cur.moveToFirst()==true){
    				//更新Def为默认，Memo
    				db.execSQL("UPDATE DeviceLink SET Memo = ?, Def = ?,Type=? WHERE Device=?", new String[] {strName, "1","LAN",strSN});
    				
    			}else{
    			    //新增                                                                                                                    
    				db.execSQL("insert into DeviceLink(Device,Def,Type,Memo) values(?,?,?,?)", new String[] {strSN, "1","LAN",strName});
    			
    			} 
    			cur.close();
    			
    			DispDevice();
    		}
    		//============
    		if(rb2.isChecked()==true&&comm.bBLEConnected){//如果选择蓝牙设备且蓝牙已连接
    			//清除所有默认标记
    			db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Def = ?", new String[] {"0", "1"});
    			// A Bluetooth bind is stored only while the link is up; in Bluetooth mode without
    			// a connection this button writes nothing.
    			Cursor cur = db.rawQuery("select * from DeviceLink WHERE Device=?", new String[]{strSN});
    			if(cur.moveToFirst()==true){
    				//更新Def为默认，Memo
    				db.execSQL("UPDATE DeviceLink SET Memo = ?, Def = ?,Type=? WHERE Device=?", new String[] {strName, "1","蓝牙",strSN});
    				
    			}else{
    			    //新增
    				db.execSQL("insert into DeviceLink(Device,Def,Type,Memo) values(?,?,?,?)", new String[] {strSN, "1","蓝牙",strName});
    			
    			}
    			cur.close();
    			
    			
    			DispDevice();
    		}
    		//============
    		if(rb1.isChecked()==true){//如果选择网络设备
    			// A network bind writes nothing yet: it posts arg1=1 to comm.hMsg, and the reply
    			// handled in case 6 updates the table.
    			Message msg = new Message();
    	        msg.what = comm.sUdpSendLink;//handler 类别
    	        msg.arg1=1;
    	        //绑定
    	        strSN=strSN.toUpperCase();
    	        // The payload joins the upper-cased serial, the et3 text and the phone model; for
    	        // example "ab12", "x" and model "M1" give "AB12,x,M1".
    	        strName=strSN+","+strType.trim()+","+Build.MODEL.trim();
				msg.obj =strName;
				
				comm.bOpenUDP=true;//通讯UDP打开
	            if (comm.hMsg != null) {
	                comm.hMsg.sendMessage(msg);//发送到handler 
	            }
    		} 

			// For a network bind this runs before any reply arrives, so it reflects the table as
			// it was before the bind.
			GetDeviceList(); //创建查询数组列表
			
    		break;
    	}
    	
    	//解绑
    	case R.id.bn2:{
    		if(rb3.isChecked()==true){//如果选择LAN设备
    			
      			// A LAN or Bluetooth unbind deletes the row with the trimmed serial as typed,
      			// without upper-casing it.
      			db.execSQL("DELETE FROM DeviceLink WHERE Device=?", new String[] {strSN});
      			DispDevice();
      		}
    		//============
    		if(rb2.isChecked()==true){//如果选择蓝牙设备
    			
    			db.execSQL("DELETE FROM DeviceLink WHERE Device=?", new String[] {strSN});
    			DispDevice();
    		}
    		//============
    		if(rb1.isChecked()==true){//如果选择网络设备
    			Message msg = new Message();
    	        msg.what = comm.sUdpSendLink;//handler 类别
    	        
    	        //解绑
    	        if(et1.getText().toString().equals("")==true) {
    	            // The request code depends on et1: an empty field sends 3 and any text sends
    	            // 2, both tested on the untrimmed text.
    	            msg.arg1=3;
    	        }else{
    	        	 msg.arg1=2;
    	        }
				// The payload is the untrimmed field text, upper-cased.
				strSN=et1.getText().toString();
				msg.obj =strSN.toUpperCase();
				
	            if (comm.hMsg != null) {
	                comm.hMsg.sendMessage(msg);//发送到handler 
	            } 
    		}
    		
			GetDeviceList();//创建查询数组列表
			
    		break;
    	}
    	//设为默认设备
    	case R.id.bn3:{
    		//清除所有默认标记
			db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Def = ?", new String[] {"0", "1"});
    		      
			strSN=et1.getText().toString();
			// Defaults are cleared first, so a serial that is not in the table leaves no default
			// row, while comm.DeviceSN still takes that serial.
			db.execSQL("UPDATE DeviceLink SET Def = ? WHERE Device=?", new String[] {"1", strSN});
			comm.DeviceSN=strSN;
			comm.SetDeviceCount=5;
			DispDevice();
			
			GetDeviceList();//创建查询数组列表
    		break;	
    	}
    	//扫描设备蓝牙
    	case R.id.bn4:{
    		
    		// LAN mode opens LanScan, and every other mode opens the BLE scanner; the request
    		// codes 1 and 0 match the branches in onActivityResult.
    		if(rb3.isChecked()==true){//LAN
    			Intent serverIntent = new Intent(this, LanScan.class);
    			startActivityForResult(serverIntent, 1);//返回设备列表
    		}else{//蓝牙
     		
				// Auto-connect is switched off and a live link is dropped before scanning; the BLE
				// return branch switches auto-connect back on.
				comm.bBLEAutoConnecte=false;   //关闭自动连接   
				//蓝牙断开
    			if(comm.bBLEConnected==true){    
    				comm.mBluetoothLeService.disconnect();//蓝牙断开 
    			}  
    			
    			Intent serverIntent=new Intent(this, BleScan.class);
    			startActivityForResult(serverIntent, 0);//返回设备列表
    		}
    		break;
    	}
    	//读设备序列号
    	case R.id.bn5:{ 
			
  			// A read-request frame is built in the shared send buffer: 0xA5 0x5A at the start,
  			// then command bytes, with byte 9 asking for six bytes.
  			comm.NeedSendData[0]=(byte)0xA5;
  			comm.NeedSendData[1]=0x5A;
  
  			comm.NeedSendData[3]=(byte)0xF8;
  			comm.NeedSendData[4]=comm.sReadRam;
  			comm.NeedSendData[5]=(byte)0xFF;
  			comm.NeedSendData[6]=(byte)0xFC;
  			comm.NeedSendData[7]=0x00;
  			comm.NeedSendData[8]=(byte)0xC0; 
  			comm.NeedSendData[9]=6;    //只读取6个字节
  			comm.NeedSendData[10]=0; 
  		
  			// The length byte 0x0D is 13, the count of bytes 0 to 12 that this frame fills.
  			comm.NeedSendData[2]=0x0D;
  	 
  			int iCRC=subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 8);
  
  			// The 16-bit CRC is stored low byte first: 0x1234 gives 0x34 in byte 11 and 0x12 in
  			// byte 12.
  			comm.NeedSendData[11]=(byte)iCRC;
  			comm.NeedSendData[12]=(byte)(iCRC>>8); 
  			
			strSN=strSN.toUpperCase();
			// The lookup also sets comm.DeviceIndex and comm.SendTo from the stored row, so the
			// read goes over that device's route.
			int index=GetDeviceIndex(strSN);//查看返回是否在设备列表中设备序号
			// A serial that is not in the device list stops the read before any message is sent.
			if(index ==0)return ;

    		Message msg= new Message();
            msg.what =0xFFFC09;//handler 类别
            msg.arg1 =3;
            // The frame length goes in the low 16 bits and the device position above them; index 2
            // gives 13 + 2·65536 = 131085.
            msg.arg2 =(comm.NeedSendData[2]&0x000000FF)+(index*65536);//指令长度和序号

            comm.hMsg.sendMessage(msg);//发送到handler 
    		
    		break;
    	}
    	//设备组态
    	case R.id.bn6:{
    		// The configuration screen gets the trimmed serial as typed, without upper-casing it.
    		Intent serverIntent=new Intent(this, DeviceCode.class);
    		serverIntent.putExtra("",strSN);
    		
 			startActivity(serverIntent);
    		
    		break;
    	}
    	case R.id.imageButton:{
    		 startQrCode();
    		 
    		break;  
    	}
    	
    	case R.id.btn_SetBack:
    	// The layout's back button and the action-bar home id share the onBackPressed path, so
    	// both settle the comm fields before closing.
    	case R.id.home:{ 
    		onBackPressed();
    		break;  
    	}
    	
    	
		case R.id.radioWanNet:{//网络设备
			
			// The mode buttons only change which controls are shown and enabled; nothing is
			// written to the table or sent.
			groupCode.setVisibility(View.VISIBLE);//显示设备二维码扫描按钮
			BnDeviceCode.setEnabled(true);//WAN可用
			BnFindDevice.setText("扫描蓝牙");
			break;
		}
		case R.id.radioBLE:{//蓝牙
			groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
			BnDeviceCode.setEnabled(false);//WAN不可用
			BnFindDevice.setText("扫描蓝牙");
			break;
		}
		case R.id.radioLanNet:{ //LAN
			groupCode.setVisibility(View.GONE);//隐藏设备二维码扫描按钮
			BnDeviceCode.setEnabled(false);//WAN不可用
			BnFindDevice.setText("查找设备");
			break;
		}
    		
    	}
    }
    
    @Override
    public void onBackPressed(){
    	// The list is rebuilt with the default row first, so position 1 and its type set the route
    	// used after this screen closes.
    	GetDeviceList(); //返回设置默认设备序列号返回
    	if(comm.DeviceList.size()>0){
    		comm.DeviceIndex=1	;//设置默认设备为第一个序列号
    		
    		String strTxt=comm.DeviceList.get(0).get("Type").toString();
			if(strTxt.equals("网络")){
				 comm.SendTo=1;//通过网络发送
			}
			if(strTxt.equals("蓝牙")){
				 comm.SendTo=2;//蓝牙发送
			}
			if(strTxt.equals("LAN")){
				 comm.SendTo=3;//LAN发送
			}
			 
    	}else{
    		// With no stored devices, index 0 and route 0 stand for no default device.
    		comm.DeviceIndex=0	;//设置无默认发送设备
    		comm.SendTo=0;
    	}
    	 
    	finish();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A reply that comes after the screen is gone finds no handler.
    	if(comm.hMsgDeviceLink==hMsgDeviceLink) comm.hMsgDeviceLink=null;
    	// The helper is closed after super.onDestroy and after the handler is released, so no
    	// later reply can reach db through this screen.
    	myDBHelper.close();
    }
}
