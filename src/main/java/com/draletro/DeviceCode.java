/*
 * Lets the user change a password for the device named in the launching intent and, when the admin
 * radio is picked, list and delete that device's users. Each button click builds a Message with a
 * comma-joined string and posts it to comm.hMsg. Replies come back through hMsgDeviceUser, which
 * Init installs in comm, and are dispatched on msg.what. The row list, the picked index UserSel
 * and the picked name StrUser are shared between the click handlers and the reply handler.
 */
package com.draletro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DeviceCode extends AppCompatActivity implements View.OnClickListener {
	public final static String DEVICE_NAME		= "";

	Context		context;
	/**
	 * StrDevice is read once from the intent extra keyed by DEVICE_NAME; StrUser holds the first
	 * column of the picked row, and "" means nothing is picked.
	 */
	String		StrDevice, StrUser;
	/**
	 * Index into listItem of the picked row; set to -1 after a reload or a delete so a stale index
	 * is never removed.
	 */
	int			UserSel;
	ListView	lv;
	Button		BnReadUser, BnDelUser;
	RadioButton	rb1, rb2;
	EditText	et1,et2,et3;
	LinearLayout groupUser;

	/**
	 * Backing rows for the list; each map uses the keys ItemTitle1 to ItemTitle3 that
	 * ListViewUpdate binds to the row views.
	 */
	ArrayList<HashMap<String, Object>> listItem	= new ArrayList<HashMap<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context	= this;
		setContentView(R.layout.device_code);
		Init(context);
	}

	private void Init(Context context) {
		TextView	t1;
		
		((TextView) findViewById(R.id.txt_title)).setText("设备管理");
		t1 = (TextView) findViewById(R.id.tvDeviceSn);
		t1.setText(StrDevice = getIntent().getStringExtra(DEVICE_NAME));
		Button bt	= (Button) findViewById(R.id.bn1);
		bt.setOnClickListener(this);
		BnReadUser	= (Button) findViewById(R.id.bn2);
		BnReadUser.setOnClickListener(this);
		BnReadUser.setEnabled(false);
		BnDelUser	= (Button) findViewById(R.id.bn3);
		BnDelUser.setOnClickListener(this);
		BnDelUser.setEnabled(false);
		ImageButton imb = (ImageButton) findViewById(R.id.btn_SetBack);
		imb.setOnClickListener(this);
		rb1	= (RadioButton) findViewById(R.id.radioUser);
		rb1.setOnClickListener(this);
		rb2	= (RadioButton) findViewById(R.id.radioAdmin);
		rb2.setOnClickListener(this);
		groupUser	= (LinearLayout) findViewById(R.id.GroupUser);
		et1	= (EditText)findViewById(R.id.et1);
		et2	= (EditText)findViewById(R.id.et2);
		et3	= (EditText)findViewById(R.id.et3);
		// Installs this screen's handler in comm so that replies to the requests below are
		// delivered to it.
		comm.hMsgDeviceUser	= hMsgDeviceUser;
		// 获取控件对象
		lv	= (ListView) findViewById(R.id.listDevice);
		listItem.clear();
		StrUser	= "";
		ListViewUpdate();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				HashMap<String, Object> map	= listItem.get(position);
				UserSel	= position;
				StrUser	= map.get("ItemTitle1").toString();
			}
		});
	}
	
	/**
	 * Builds a fresh adapter on each call, so it must run after every change to listItem for the
	 * list to show it.
	 */
	private void ListViewUpdate() {
		// 生成适配器的Item和动态数组对应的元素
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(
				context, listItem,
				R.layout.listview_device_user, 
				new String[] { "ItemTitle1", 
							   "ItemTitle2",
							   "ItemTitle3"	},// 与下面数组元素要一一对应
				new int[] { R.id.ItemTitle1, 
						    R.id.ItemTitle2,
						    R.id.ItemTitle3 });
		lv.setAdapter(mSimpleAdapter);// 添加并且显示
	}

	@Override
	public void onClick(View v) {
		String str;
		Message msg;

		// This local shadows the field: here StrUser is the et1 text, and the picked row is
		// reached as this.StrUser.
		String StrUser	= et1.getText().toString().trim();
		String StrOld	= et2.getText().toString().trim();
		String StrNew	= et3.getText().toString().trim();
		switch(v.getId())
		{
			case R.id.home:
			case R.id.btn_SetBack:
				onBackPressed();
				break;
				
			case R.id.bn1:
				// et2 and et3 must match before anything is sent. arg1 is 2 with the admin radio
				// and 1 otherwise; device "D1", user "u" and "p" give the string "D1,u,p".
				if(StrOld.equals(StrNew))
				{
					msg			= new Message();
					msg.what	= comm.sMsgChangeCode;
					if(rb2.isChecked()) 	msg.arg1	= 2;
					else					msg.arg1	= 1;
					str	= StrDevice+","+StrUser+","+StrNew;
					msg.obj		= str;
					if(comm.hMsg != null)	comm.hMsg.sendMessage(msg);
				}
				else
				{
					new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("新密码与确认密码不同!")
					.setPositiveButton("确定", null)
					.show();
				}
				break;
			case R.id.bn2:
				msg			= new Message();
				msg.what	= comm.sMsgReadDeviceUser;
				msg.arg1	= 0;
				// Sends "device,et1 text", for example "D1,u"; rows arrive later in separate
				// replies.
				str			= StrDevice+","+StrUser;
				msg.obj		= str;
				if(comm.hMsg  != null)	comm.hMsg.sendMessage(msg);
				// The list is emptied now; each later reply of type 12 with arg1 > 0 adds one row.
				// The picked row goes with it, so a delete needs a new pick.
				listItem.clear();
				UserSel		= -1;
				this.StrUser	= "";
				ListViewUpdate();
				break;
			case R.id.bn3:
				// Deletion needs a row picked first; StrUser starts as "" in Init and after a reload
				// or a delete.
				if(!this.StrUser.equals(""))
				{
					msg			= new Message();
					msg.what	= comm.sMsgDelDeviceUser;
					msg.arg1	= 1;
					// Field order here is et1 text, device, picked name, for example "u,D1,bob",
					// unlike the other two requests.
					str			= StrUser+","+StrDevice+","+this.StrUser;
					msg.obj		= str;
					if(comm.hMsg  != null)	comm.hMsg.sendMessage(msg);
				}
				break;
			// The admin radio shows the user group and enables read and delete; the user radio
			// hides the group and disables them again.
			case R.id.radioAdmin:
				groupUser.setVisibility(View.VISIBLE);
				BnReadUser.setEnabled(true);
				BnDelUser.setEnabled(true);
				break;
			case R.id.radioUser:
				groupUser.setVisibility(View.GONE);
				BnReadUser.setEnabled(false);
				BnDelUser.setEnabled(false);
				break;
		}
		
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	HandleMsg hMsgDeviceUser = new HandleMsg() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String str;

			// Only the low byte of what selects the case.
			switch (msg.what & 0xff) {
			case comm.sMsgReadDeviceUser:
				if (msg.arg1 > 0) {
					str	= msg.obj.toString();
					List<String> ls	= new ArrayList<String>();
					subprog.StrSplit(str, ",", ls);
					// Pads the split fields to three so the get calls below cannot go out of
					// range; a reply of just "a" becomes "a", "", "".
					while(ls.size()<3)
					{
						ls.add("");
					}
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemTitle1", ls.get(0));
					map.put("ItemTitle2", ls.get(1));
					map.put("ItemTitle3", ls.get(2));
					listItem.add(map);
					// Each positive reply appends one row and redraws, so rows build up one reply
					// at a time after bn2 cleared the list.
					ListViewUpdate();
				} else {
					new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("管理员密码错误!")
					.setPositiveButton("确定", null)
					.show();
				}
				break;
			case comm.sMsgChangeCode:
				// Only arg1 values 0 and 1 show a message; any other value is ignored.
				switch (msg.arg1) {
				case 0:
					MainActivity.showMessage("密码错误!");
					break;
				case 1:
					MainActivity.showMessage("修改密码成功!");
					break;
				}
				break;
			case comm.sMsgDelDeviceUser:
				switch (msg.arg1) {
				// On failure the row and the current pick are kept, so the delete can be retried
				// without picking again.
				case 0:
					new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("管理员密码错误,删除设备用户失败!")
					.setPositiveButton("确定", null)
					.show();
					break;
				case 1:
					new AlertDialog.Builder(context)
					.setTitle("提示")
					.setMessage("删除设备用户成功!")
					.setPositiveButton("确定", null)
					.show();
					// Removes the row whose index was stored on the last list click, unless the list
					// was reloaded since; the pick is used up either way.
					if(UserSel >= 0)	listItem.remove(UserSel);
					UserSel	= -1;
					DeviceCode.this.StrUser	= "";
					ListViewUpdate();
					break;
				}
				break;
			}
		}
	};
}
