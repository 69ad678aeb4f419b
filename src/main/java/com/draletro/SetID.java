/*
 * Runs a session that assigns IDs over a range of modules on the chosen device. Start validates
 * the start and end ID fields, fills a 20-byte frame in the shared comm.NeedSendData buffer and
 * posts a send request to comm.hMsg. Stop posts the same frame with a zero range. The start flag
 * marks a running session so the back button and back key send Stop before finishing. Progress
 * messages reach the label through hMsgSetID, which is registered in comm while the screen is
 * alive.
 */
package com.draletro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class SetID extends AppCompatActivity implements View.OnClickListener{
	
    Context context;

	private Spinner mSpinner;				//下拉框

    private SQLiteDatabase db;
	private MyDBOpenHelper myDBHelper;
	private String SN = "";
	/**
	 * Set to 1 by the start button and 0 by the stop button. Both back paths check it.
	 */
	int start = 0;
	//接收编码进度并显示
	HandleMsg hMsgSetID= new HandleMsg() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1://显示正在编码的ID
				TextView tv = (TextView)findViewById(R.id.tv1);
				// arg1 is the ID being assigned, printed as three zero-padded digits, so 7 shows
				// as "007".
				tv.setText(String.format("正在编码%1$03d，请在对应的模块上按任意键完成编码。",msg.arg1));
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    	setContentView(R.layout.set_id);
	        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
			db = myDBHelper.getWritableDatabase();
			Init(context);
	}
	private void DeviceInit(){
		mSpinner = (Spinner)findViewById(R.id.sp_btn);
		//建立Adapter绑定数据源
		ArrayList<String> spinners = new ArrayList<String>();
		MainActivity.GetDeviceList(spinners);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, spinners);
		
		//绑定Adapter到控件
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		mSpinner.setAdapter(adapter);
		
		//下拉框选项改变后的处理
		mSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{	
				// Unlike SetCJDo, the selection is applied every time, even when it equals the
				// current device, so a Bluetooth entry reconnects on each selection.
				comm.DeviceIndex = position + 1;
				comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
				String str = comm.DeviceList.get(position).get("Type").toString();
				if (str.equals("蓝牙"))
				{
					comm.SendTo = 2;
					MainActivity.ReConnecteBLE();
				}
				if (str.equals("网络"))
				{
					comm.SendTo = 1;
				}
				if (str.equals("LAN"))
				{
					comm.SendTo = 3;
				}
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}
	private void Init(Context context){
		
		Button bt;
		bt = (Button)findViewById(R.id.bn1);
    	bt.setOnClickListener(this);
    	bt = (Button)findViewById(R.id.bn2);
    	bt.setOnClickListener(this);
		ImageButton back = (ImageButton)findViewById(R.id.btn_SetBack);
    	back.setOnClickListener(new View.OnClickListener() {							//左上角的返回
    			public void onClick(View v) {
    				if( start == 1 )
    					Stop();
    				SetID.this.finish();										//finish当前页面	
    		}     
    	});

		DeviceInit();
		if( comm.DeviceIndex > 0)
		{
			mSpinner.setSelection(comm.DeviceIndex - 1); 
		}
    	// Routes progress messages to this screen's handler through the shared comm field.
    	comm.hMsgSetID = hMsgSetID;
	}
	
	@Override
	public void onClick(View v) {														//按钮的监听事件

		switch(v.getId()){
			case android.R.id.home:
				if( start == 1 )
					Stop();
			break;
			case R.id.bn1:					
				Start();
				start = 1;				
			break;
			case R.id.bn2:
				Stop();
				start = 0;
				break;
		}
	}
    @Override  
    public void onBackPressed() {  
    	if( start == 1 )
			Stop();
        finish();  
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared reference only if it still points here, so a newer instance's
		// registration is kept.
		if (comm.hMsgSetID == hMsgSetID) comm.hMsgSetID = null;
		myDBHelper.close();
	}
	
	private void Start(){
		int StartID;
		int EndID;
		TextView tv = (TextView)findViewById(R.id.tv1);
		try
		{
			EditText et1 = (EditText)findViewById(R.id.etSet1);
			StartID = Integer.valueOf(et1.getText().toString());
			et1 = (EditText)findViewById(R.id.etSet2);
			EndID = Integer.valueOf(et1.getText().toString());
		}catch(Exception e)
		{
			tv.setText("ID错误");
			e.printStackTrace();
			return;
		}
		// Both IDs must lie in 1 to 255, and they are swapped so the range runs upward; 30 and 10
		// give 10 to 30.
		if( (StartID < 1) || (StartID > 255 )||(EndID < 1) || (EndID > 255 ))
		{
			tv.setText("ID错误");
			return;	
		}
		if( StartID > EndID)
		{
			int t = StartID;
			StartID = EndID;
			EndID = t;
		}
		tv.setText("正在编码...");
		// Frame layout: bytes 0 to 1 are the header, 2 the length 20, 3 to 9 fixed fields plus
		// comm.sWriteRamsNo, and 10 to 11 the package number. Bytes 12 to 15 hold the start and
		// end IDs, and 16 to 17 the tail marker; all two-byte values are low byte first.
		comm.NeedSendData[0] = (byte) 0xa5;
		comm.NeedSendData[1] = (byte) 0x5a;
		comm.NeedSendData[3] = (byte) 0xf8;
		comm.NeedSendData[4] = comm.sWriteRamsNo;
		comm.NeedSendData[5] = (byte) 0xff;
		comm.NeedSendData[6] = (byte) 0xff;
		comm.NeedSendData[7] = (byte) 0;
		comm.NeedSendData[8] = (byte) 0;
		comm.NeedSendData[9] = (byte) 6;
		// The same package number goes into the frame, the message code and the MessStr key.
		int sn = subprog.getNum(1, 0x7ffe);
		comm.NeedSendData[10] = (byte) sn;													//包号
		comm.NeedSendData[11] = (byte) (sn >> 8);
		comm.NeedSendData[12] = (byte) StartID;										//起始ID
		comm.NeedSendData[13] = (byte) (StartID>> 8);
		comm.NeedSendData[14] = (byte) EndID;										//结束ID
		comm.NeedSendData[15] = (byte) (EndID>> 8);
		comm.NeedSendData[16] = 0x5a;
		comm.NeedSendData[17] = 0;						
		comm.NeedSendData[2] = (byte) 20;									//长度
		// The checksum is computed only after bytes 3 to 17 are set, and is stored low byte first
		// in bytes 18 and 19.
		int crc = subprog.CRC16(0xffff,comm.NeedSendData,3,15);		//计算校验
		comm.NeedSendData[18] = (byte) crc;
		comm.NeedSendData[19] = (byte) (crc >> 8);	
          
		Message msg = new Message();
		// The package number sits above bit 16 of what, on top of 0xff00 plus 9; sn 5 gives
		// 0x5FF09. arg2 packs the frame length with the device index shifted up 16 bits, so index
		// 2 gives 20 + 131072 = 131092.
		msg.what = 0xff00 + (sn << 16) + 9;
		msg.arg1 = 5;
		msg.arg2 = comm.NeedSendData[2] + (comm.DeviceIndex << 16);
		comm.hMsg.sendMessage(msg);
		
		// Records the status text under this package number in the shared map.
		comm.MessStr.put(sn, "已开始编码");
	}
	
	private void Stop(){
		TextView tv = (TextView)findViewById(R.id.tv1);
		// Clears the progress line before the stop frame is sent.
		tv.setText("");
		comm.NeedSendData[0] = (byte) 0xa5;
		comm.NeedSendData[1] = (byte) 0x5a;
		comm.NeedSendData[3] = (byte) 0xf8;
		comm.NeedSendData[4] = comm.sWriteRamsNo;
		comm.NeedSendData[5] = (byte) 0xff;
		comm.NeedSendData[6] = (byte) 0xff;
		comm.NeedSendData[7] = (byte) 0;
		comm.NeedSendData[8] = (byte) 0;
		comm.NeedSendData[9] = (byte) 6;
		int sn = subprog.getNum(1, 0x7ffe);
		comm.NeedSendData[10] = (byte) sn;													//包号
		comm.NeedSendData[11] = (byte) (sn >> 8);
		// The stop frame differs from the start frame only in zero IDs and zero bytes 16 to 17,
		// plus a new package number and checksum.
		comm.NeedSendData[12] = (byte) 0;
		comm.NeedSendData[13] = (byte) (0);
		comm.NeedSendData[14] = (byte) 0;
		comm.NeedSendData[15] = (byte) (0);
		comm.NeedSendData[16] = (byte) 0;
		comm.NeedSendData[17] = (byte) (0);
		comm.NeedSendData[2] = (byte) 20;									//长度
		int crc = subprog.CRC16(0xffff,comm.NeedSendData,3,15);		//计算校验
		comm.NeedSendData[18] = (byte) crc;
		comm.NeedSendData[19] = (byte) (crc >> 8);	
          
		Message msg = new Message();
		msg.what = 0xff00 + (sn << 16) + 9;
		msg.arg1 = 5;
		msg.arg2 = comm.NeedSendData[2] + (comm.DeviceIndex << 16);
		comm.hMsg.sendMessage(msg);
		
		comm.MessStr.put(sn, "已停止编码");
	}
}
