/*
 * Lets the user edit which module channels a scene switches on or off, kept as rows of the CJDo
 * table in the local SQLite file "my.db". Each row is keyed by scene, module ID, channel ("Light")
 * and device. Three edit fields with step buttons feed the add, delete and clear buttons. After
 * each edit, DbGetName looks up display names in the CJ, Module and Light tables, and DispCJDo
 * rebuilds the list of the current scene's rows. The device spinner writes the shared comm
 * selection and sets SN, which keys the name lookups and new rows. Tapping a list row sets SelSN,
 * which keys deletion.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SetCJDo extends AppCompatActivity implements View.OnClickListener{
	
	/**
	 * One map per CJDo row of the shown scene, keyed ItemTitle1 to ItemTitle5 (device, module,
	 * channel, action, channel name). The row-click handler reads it by list position, so it must
	 * match what the adapter currently shows.
	 */
	ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String,Object>>();  
    Context context;

	private Spinner mSpinner;				//下拉框
    private SQLiteDatabase db;
	private MyDBOpenHelper myDBHelper;
	/**
	 * Device serial of the spinner's current entry. It is used as the Device value for module and
	 * channel name lookups and for new rows. It stays empty until the spinner reports a selection.
	 */
	private String SN = "";
	/**
	 * Device of the last tapped list row. Delete uses it instead of SN, so it removes that row's
	 * device entry even when the spinner shows another device. It is empty until a row is tapped.
	 */
	private String SelSN = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    context = this;
	    	setContentView(R.layout.set_cjdo);
	        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
			db = myDBHelper.getWritableDatabase();
			Init(context);
			// Raises the shared flag as soon as the screen opens, before any edit is made.
			comm.bChangeCJ = true;
	}
	private void DeviceInit(){
		mSpinner = (Spinner)findViewById(R.id.sp_btn);
		//建立Adapter绑定数据源
		ArrayList<String> spinners = new ArrayList<String>();
		// The listener below indexes comm.DeviceList with the spinner position, so entry n of the
		// spinner must correspond to entry n of that list.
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
				// DeviceIndex is one-based, with 0 meaning none; position 0 gives index 1. The
				// transport is switched and Bluetooth reconnected only when the choice differs
				// from the current one, so re-selecting the current device leaves the connection
				// alone.
				if( comm.DeviceIndex != position + 1)
				{
					comm.DeviceIndex = position + 1;
					comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
					String str = comm.DeviceList.get(position).get("Type").toString();
					// "蓝牙" maps to SendTo 2 and a reconnect, "网络" to 1 and "LAN" to 3. Any other
					// type leaves SendTo unchanged.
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
				// SN is refreshed on every selection, even an unchanged one. Only module and
				// channel names are reloaded, because only they depend on the device. The scene
				// list is not redrawn, since it shows rows of every device.
				SN = comm.DeviceList.get(position).get("Device").toString();
    			DbGetName(1);
    			DbGetName(2);
			}

			public void onNothingSelected(AdapterView<?> arg0)
			{
			}
		});
	}
	private void Init(Context context){
		
		EditText et;
		et = (EditText)findViewById(R.id.etSet1);
		// Leaving any of the three fields refreshes all names and the list. The two listeners
		// below do the same.
		et.setOnFocusChangeListener(new View.OnFocusChangeListener(){						//重写焦点事件
			public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
        			DbGetName(0);
                    DbGetName(1);
        			DbGetName(2);
                	DispCJDo();
                }
			}
		});
		et = (EditText)findViewById(R.id.etSet2);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener(){						//重写焦点事件
			public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
        			DbGetName(0);
                    DbGetName(1);
        			DbGetName(2);
                	DispCJDo();
                }
			}
		});
		et = (EditText)findViewById(R.id.etSet3);
		et.setOnFocusChangeListener(new View.OnFocusChangeListener(){						//重写焦点事件
			public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus)
                {
        			DbGetName(0);
                    DbGetName(1);
        			DbGetName(2);
                	DispCJDo();
                }
			}
		});

		// DeviceInit must run first because it assigns mSpinner. The stored one-based index is
		// turned back into a spinner position. Until the spinner reports a selection, SN is empty,
		// so the lookups at the end of Init only match rows whose Device is empty.
		DeviceInit();
		if( comm.DeviceIndex > 0)
		{
			mSpinner.setSelection(comm.DeviceIndex - 1); 
		}
		ImageButton back = (ImageButton)findViewById(R.id.btn_SetBack);
    	back.setOnClickListener(new View.OnClickListener() {							//左上角的返回
    			public void onClick(View v) {
    				SetCJDo.this.finish();										//finish当前页面	
    		}     
    	});
    	
    	Button bt;
    	bt = (Button)findViewById(R.id.bnSetCJDoAdd);
    	bt.setOnClickListener(this);
    	bt = (Button)findViewById(R.id.bnSetCJDoDel);
    	bt.setOnClickListener(this);
    	bt = (Button)findViewById(R.id.bnSetCJDoClear);
    	bt.setOnClickListener(this);

    	ImageButton ibn = null;
    	ibn = (ImageButton)findViewById(R.id.btn_add1);
    	ibn.setOnClickListener(this);
    	ibn = (ImageButton)findViewById(R.id.btn_add2);
    	ibn.setOnClickListener(this);
    	ibn = (ImageButton)findViewById(R.id.btn_add3);
    	ibn.setOnClickListener(this);
    	ibn = (ImageButton)findViewById(R.id.btn_sub1);
    	ibn.setOnClickListener(this);
    	ibn = (ImageButton)findViewById(R.id.btn_sub2);
    	ibn.setOnClickListener(this);
    	ibn = (ImageButton)findViewById(R.id.btn_sub3);
    	ibn.setOnClickListener(this);
    	
        DbGetName(0);
        DbGetName(1);
		DbGetName(2);
		DispCJDo();
	}
	@Override
	public void onClick(View v) {														//按钮的监听事件（Button和ImageButton）
		// The field text is used as typed. Add and delete do no range check, so an out-of-range or
		// empty value is stored or matched as is.
		int ia; 
		EditText etCj = (EditText)findViewById(R.id.etSet1);		//场景号
		String cj = etCj.getText().toString();

		EditText etModule = (EditText)findViewById(R.id.etSet2);	//模块号
		String moduleId = etModule.getText().toString();
		
		EditText etLight = (EditText)findViewById(R.id.etSet3);		//路号
		String light = etLight.getText().toString();
		
		Switch sw = (Switch)findViewById(R.id.switch1);
		// The action is stored as one of two text values. The row-click handler in DispCJDo maps
		// them back to the switch.
		String Do = (sw.isChecked()? "打开" : "关闭");
		Cursor cursor = null;
		switch(v.getId()){
			case R.id.bnSetCJDoAdd:														//场景添加操作按钮
				// Works as an upsert on scene, module, channel and device. An existing row only
				// has its Do replaced, so this path keeps at most one row per key.
				cursor = db.rawQuery("select * from CJDo WHERE CJ=? and ModuleID=? and Light=? and Device=?", new String[]{cj,moduleId,light,SN});
	    		if(cursor.moveToFirst()){ 
					db.execSQL("UPDATE CJDo SET Do = ?" + " WHERE CJ=? and ModuleID = ? and Light=? and Device=?", new String[]{Do,cj,moduleId,light,SN});
				}
            	else
            	{
            		db.execSQL("insert into CJDo(CJ,ModuleID,Light,Do,Device) values(?,?,?,?,?)", new String[]{cj,moduleId,light,Do,SN});
            	}
            	cursor.close();
				DispCJDo();
			break;
			case R.id.bnSetCJDoDel:
				db.execSQL("DELETE FROM CJDo WHERE CJ=? and ModuleID = ? and Light=? and Device=?", new String[]{cj,moduleId,light,SelSN});
				DispCJDo();
				break;
			case R.id.bnSetCJDoClear:
				// Removes every row of the scene for all devices, not just the selected one.
				db.execSQL("DELETE FROM CJDo WHERE CJ=?", new String[]{cj});
				DispCJDo();
				break;
			// Unparseable text falls back to 1, then the value steps up and is clamped into 1 to
			// 255. For example "7" gives 8, "255" stays 255, "abc" gives 2, and "-5" becomes -4,
			// which is clamped to 255.
			case R.id.btn_add1:								//1的增加
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etCj.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if( ia < 255 )
					ia++;
				if( ia < 1 || ia > 255 )
					ia = 255;
				etCj.setText(Integer.toString(ia));
    			DbGetName(0);
                DbGetName(1);
    			DbGetName(2);
               	DispCJDo();
				break;
			case R.id.btn_add2:								//2的增加
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etModule.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if( ia < 255 )
					ia++;
				if( ia < 1 || ia > 255 )
					ia = 255;
				etModule.setText(Integer.toString(ia));
                // Module and channel names depend on the module, but the list is not redrawn
                // because it always shows the whole scene.
                DbGetName(1);
    			DbGetName(2);
               	
				break;
			case R.id.btn_add3:								//3的增加
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etLight.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Channel numbers run 1 to 16: "16" stays 16 and "20" becomes 16.
				if( ia < 16 )
					ia++;
				if( ia < 1 || ia > 16 )
					ia = 16;
				etLight.setText(Integer.toString(ia));
    			DbGetName(2);
      	
				break;
			case R.id.btn_sub1:							//减1
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etCj.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Steps down with the same fallback, clamping to 1. For example "0" gives 1, "abc"
				// stays 1, and "300" becomes 299, which is out of range and so becomes 1.
				if( ia > 1)
					ia--;
				if( ia < 1 || ia > 255 )
					ia = 1;
				etCj.setText(Integer.toString(ia));
    			DbGetName(0);
                DbGetName(1);
				DbGetName(2);
               	DispCJDo();
				break;
			case R.id.btn_sub2:						//减2
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etModule.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if( ia > 1)
					ia--;
				if( ia < 1 || ia > 255 )
					ia = 1;
				etModule.setText(Integer.toString(ia));
                DbGetName(1);
    			DbGetName(2);
				break;
			case R.id.btn_sub3:						//减3
				ia = 1; 
				try
				{
					ia = Integer.parseInt(etLight.getText().toString());
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				if( ia > 1)
					ia--;
				if( ia < 1 || ia > 16 )
					ia = 1;
				etLight.setText(Integer.toString(ia));
    			DbGetName(2);
				break;
		}
	}
	/**
	 * Lists every CJDo row whose scene equals the scene field's text and looks up each row's
	 * channel name. It then rebinds a fresh adapter and click listener, so it must be called after
	 * any change to CJDo or to the scene field.
	 */
	private void DispCJDo(){
		listItem.clear();				//每次先清空列表			
		ListView lv = (ListView)findViewById(R.id.listCJDo);		//显示用的列表
		EditText etCj = (EditText)findViewById(R.id.etSet1);		//得到场景
		String cj = etCj.getText().toString();
		Cursor cursor;
		Cursor cursor1=null; 
		cursor = db.rawQuery("select * from CJDo WHERE CJ=?", new String[]{cj});	//在场景中进行查询
		String str="";
		String str1="";
		String str2="";
		if (cursor.moveToFirst()) 
		{
		  do
		  {
			  HashMap<String,Object> map=new HashMap<String,Object>();													
			  // The row's own device is kept so the name lookup and a later delete use it rather
			  // than SN.
			  str = cursor.getString(cursor.getColumnIndex("Device"));
			  map.put("ItemTitle1",str);
			  str = cursor.getString(cursor.getColumnIndex("ModuleID"));	//从场景中拿出对应的值用于显示
			  str1 = cursor.getString(cursor.getColumnIndex("Light"));
			  map.put("ItemTitle2",str);
			  map.put("ItemTitle3",str1);
			  str2 = cursor.getString(cursor.getColumnIndex("Do"));
			  map.put("ItemTitle4",str2);
			  // The name column is blank when no Light row of the row's own device matches.
			  cursor1 = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?", new String[]{str,str1,map.get("ItemTitle1").toString()});
	    	  if( cursor1.moveToFirst())
	    	  {
	    		  // When several Light rows match, the first one returned supplies the name.
	    		  str = cursor1.getString(cursor1.getColumnIndex("Name"));
	    	  }
	    	  else
	    	  {
	    		  str = "";
	    	  }
	    	  cursor1.close();
	    	  map.put("ItemTitle5",str);  
		     listItem.add(map);	
	      }while(cursor.moveToNext());      
	   }
		cursor.close();
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(context, listItem,//数据源 
	    	        R.layout.listview_setcjdo,//显示布局
	    	        new String[] {"ItemTitle1", "ItemTitle2", "ItemTitle3","ItemTitle4","ItemTitle5"},  
	    	        new int[] {R.id.ItemTitle1, R.id.ItemTitle2,R.id.ItemTitle3,R.id.ItemTitle4,R.id.ItemTitle5}
	    	        );
	    	lv.setAdapter(mSimpleAdapter);//为ListView绑定适配器
	    	//listview单击事件
	    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    	{
	    		// Copies the row's module, channel and action into the form and its device into
	    		// SelSN. The scene field and SN are left as they are. If the stored action is
	    		// neither value, the switch keeps its state.
	    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    		{
	    			HashMap<String,Object> map1 = listItem.get(position);
	    			SelSN = map1.get("ItemTitle1").toString();
	    			EditText et1 = (EditText)findViewById(R.id.etSet2);
	    			et1.setText(map1.get("ItemTitle2").toString());
	    			et1 = (EditText)findViewById(R.id.etSet3);
	    			et1.setText(map1.get("ItemTitle3").toString());
	    			String Do = map1.get("ItemTitle4").toString();
	    			Switch sw = (Switch)findViewById(R.id.switch1);
	    			if( Do.equals("打开"))
	    				sw.setChecked(true);
	    			if( Do.equals("关闭"))
	    				sw.setChecked(false);
	    		} 	    		
	    	});

	}
	
	/**
	 * sel 0 shows the scene name from CJ, 1 the module name from Module for the current SN, and 2
	 * the channel name from Light for module, channel and SN. A missing row blanks the label, and
	 * any other sel does nothing.
	 */
	private void DbGetName(int sel){							
		TextView nameView = null;
		EditText etCj = (EditText)findViewById(R.id.etSet1);
		String cj = etCj.getText().toString();
		
		EditText etModule = (EditText)findViewById(R.id.etSet2);
		String moduleId = etModule.getText().toString();

		EditText etLight = (EditText)findViewById(R.id.etSet3);
		String light = etLight.getText().toString();
		
		Cursor cursor;
		switch(sel){
			case 0:
				cursor = db.rawQuery("select * from CJ WHERE CJ=?", new String[]{cj});
				nameView = (TextView)findViewById(R.id.textSet1Name);
		    	if( cursor.moveToFirst())
		    	{
		    		String str = cursor.getString(cursor.getColumnIndex("Name"));
		    		nameView.setText(str);
		    	}
		    	else
		    		nameView.setText("");
		    	cursor.close();
		    break;
			case 1:
				cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?", new String[]{moduleId,SN});
				nameView = (TextView)findViewById(R.id.textSet2Name);
		    	if( cursor.moveToFirst())
		    	{
		    		String str = cursor.getString(cursor.getColumnIndex("Name"));
		    		nameView.setText(str);
		    	}
		    	else
		    		nameView.setText("");
		    	cursor.close();
			 break;
			case 2:
				cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?", new String[]{moduleId,light,SN});
				nameView = (TextView)findViewById(R.id.textSet3Name);
				if( cursor.moveToFirst())
		    	{
		    		String str = cursor.getString(cursor.getColumnIndex("Name"));
		    		nameView.setText(str);
		    	}
		    	else
		    		nameView.setText("");
		    	cursor.close();
			 break;		
		}	
	}
}
