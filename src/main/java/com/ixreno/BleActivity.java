/*
 * Drives a serial-over-BLE screen: it binds BleService, asks it to connect to a stored device
 * address, and lets the user send text or hex from an edit box and watch the bytes that come back.
 * Every connect request goes through the handler as a what=1 message, and the service reports
 * progress as broadcasts that mGattUpdateReceiver turns into calls to displayGattServices and
 * displayData. Two flags track the link. connect_status_bit is set on the connected broadcast,
 * while mConnected is set only once the discovered services pass the service's check, and sending
 * needs both. connect_count limits automatic reconnects after a drop to one per accepted
 * connection.
 */
package com.ixreno;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draletro.R;
import com.draletro.comm;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BleActivity extends Activity {
   private static final long SCAN_PERIOD = 1000L;
   public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
   public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
   private static final String TAG = BleActivity.class.getSimpleName();
   private String mDeviceName;
   private String mDeviceAddress;
   private BleService mBluetoothLeService;
   EditText rx_data_id_1;
   Button send_button;
   Button clear_button;
   private TextView mConnectionState;
   private TextView mDataField;
   private BluetoothAdapter mBluetoothAdapter;
   CheckBox checkBox5;
   CheckBox checkBox1;
   CheckBox checkBox1_tc_send;
   private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
   private boolean mConnected = false;
   boolean connect_status_bit = false;
   int tx_count = 0;
   int connect_count = 0;
   private StringBuffer sbValues;
   Timer timer = new Timer();
   private Handler mHandler;
   boolean send_hex = true;
   boolean rx_hex = true;
   boolean lx_send = false;
   Thread thread;
   TextView tx;
   EditText txd_txt;
   /**
    * Runs on the thread that created the activity. what=1 starts a connect only while the service
    * is bound and mConnected is false, so requests made during an accepted link are ignored.
    * what=1010 sends the edit box text and adds the value returned by sendText to tx_count.
    */
   Handler handler = new Handler() {
      public void handleMessage(Message msg) {
         if (msg.what == 1010) {
            String text = BleActivity.this.txd_txt.getText().toString().trim();
            BleActivity.this.tx_count = BleActivity.this.tx_count + BleActivity.this.mBluetoothLeService.sendText(text, BleActivity.this.send_hex);
            BleActivity.this.tx.setText("发送数据：" + msg.arg1);
         }

         if (msg.what == 1 && BleActivity.this.mBluetoothLeService != null && BleActivity.this.mConnected == false) {
            BleActivity.this.updateConnectionState(R.string.connecting);
            boolean result = BleActivity.this.mBluetoothLeService.connect(BleActivity.this.mDeviceAddress);
            Log.d(BleActivity.TAG, "Connect request result=" + result);
         }

         super.handleMessage(msg);
      }
   };
   /**
    * Stores the bound service instance that the handler, listeners and lifecycle methods all call
    * through.
    */
   private final ServiceConnection mServiceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName componentName, IBinder service) {
         BleActivity.this.mBluetoothLeService = ((BleService.LocalBinder)service).getService();
         if (!BleActivity.this.mBluetoothLeService.initialize()) {
            Log.e(BleActivity.TAG, "无法初始化蓝牙");
            BleActivity.this.finish();
         }

         // Covers the case where the what=1 message queued by StartBLE ran before binding finished
         // and so found mBluetoothLeService null.
         BleActivity.this.mBluetoothLeService.connect(BleActivity.this.mDeviceAddress);
      }

      public void onServiceDisconnected(ComponentName componentName) {
         // After this, the handler, onResume and onPause skip their service calls because they
         // test for null.
         BleActivity.this.mBluetoothLeService = null;
      }
   };
   private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            // Only the link flag is set here; mConnected waits for service discovery and the check
            // in displayGattServices.
            BleActivity.this.connect_status_bit = true;
            BleActivity.this.invalidateOptionsMenu();
         } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
            BleActivity.this.mConnected = false;
            BleActivity.this.updateConnectionState(R.string.disconnected);
            BleActivity.this.connect_status_bit = false;
            BleActivity.this.show_view(false);
            BleActivity.this.invalidateOptionsMenu();
            BleActivity.this.clearUI();
            // Auto-reconnect gate: connect_count is zeroed only after services pass the check, so
            // a drop queues one reconnect at most. Example: connect, services accepted (count 0),
            // link drops (count 1, reconnect queued), link drops again before services are
            // accepted (count still 1), no further retry.
            if (BleActivity.this.connect_count == 0) {
               BleActivity.this.connect_count = 1;
               Message message = new Message();
               message.what = 1;
               BleActivity.this.handler.sendMessage(message);
            }
         } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
            // The discovered services are read back from the service rather than carried in the
            // intent.
            BleActivity.this.displayGattServices(BleActivity.this.mBluetoothLeService.getSupportedGattServices());
         } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
            BleActivity.this.displayData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA"));
         }

      }
   };
   View.OnClickListener listener = new View.OnClickListener() {
      public void onClick(View view) {
         switch(view.getId()) {
         case R.id.clear_button:
            // Clear resets the receive log, the received-byte count and the sent count together,
            // so both displayed counters restart from zero.
            BleActivity.this.sbValues.delete(0, BleActivity.this.sbValues.length());
            BleActivity.this.len_g = 0;
            BleActivity.this.da = "";
            BleActivity.this.rx_data_id_1.setText(BleActivity.this.da);
            BleActivity.this.mDataField.setText(BleActivity.this.len_g + "");
            BleActivity.this.tx_count = 0;
            BleActivity.this.tx.setText("发送数据：" + BleActivity.this.tx_count);
            break;
         case R.id.tx_button:
            // The link flag decides whether the warning toast appears, and mConnected decides
            // whether the send happens; with the link up but services not yet accepted, a tap does
            // nothing.
            if (BleActivity.this.connect_status_bit) {
               if (BleActivity.this.mConnected) {
                  String text = BleActivity.this.txd_txt.getText().toString().trim();
                  BleActivity.this.tx_count = BleActivity.this.tx_count + BleActivity.this.mBluetoothLeService.sendText(text, BleActivity.this.send_hex);
                  BleActivity.this.tx.setText("发送数据：" + Integer.toString(BleActivity.this.tx_count));
               }
            } else {
               Toast toast = Toast.makeText(BleActivity.this, "设备没有连接！", Toast.LENGTH_SHORT);
               toast.show();
            }

            return;
         case R.id.button_conn:
            // Resets the flags and UI to disconnected before switching to a fixed device, so the
            // queued what=1 message passes the handler's mConnected test. connect_count is set to
            // 1 so that a drop before the new device's services are accepted does not trigger an
            // automatic retry.
            BleActivity.this.mConnected = false;
            BleActivity.this.updateConnectionState(R.string.disconnected);
            BleActivity.this.connect_status_bit = false;
            BleActivity.this.show_view(false);
            BleActivity.this.clearUI();
            BleActivity.this.mConnected = false;
            BleActivity.this.mDeviceName = "ch573_ble-uart";
            BleActivity.this.mDeviceAddress = "84:C2:E4:D6:29:EA";
            BleActivity.this.connect_count = 1;
            Message message = new Message();
            message.what = 1;
            BleActivity.this.handler.sendMessage(message);
            break;
         // Setting connect_count to 1 keeps the DISCONNECTED broadcast from this call from queuing
         // an automatic reconnect, so the device stays disconnected.
         case R.id.button_off_conn:
            BleActivity.this.connect_count = 1;
            BleActivity.this.mBluetoothLeService.disconnect();
         }

      }
   };
   /**
    * len_g counts raw bytes received, not characters shown.
    */
   String da = "";
   int len_g = 0;
   private final ExpandableListView.OnChildClickListener servicesListClickListner = new ExpandableListView.OnChildClickListener() {
      public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
         return false;
      }
   };
   /**
    * Overwritten by get_pass with the stored value or the default, and handed to the service by
    * enable_pass.
    */
   String password_value = "123456";
   /**
    * Each run queues the same what=1 connect request that the handler serves.
    */
   TimerTask task = new TimerTask() {
      public void run() {
         Message message = new Message();
         message.what = 1;
         BleActivity.this.handler.sendMessage(message);
      }
   };

   /**
    * Resets comm.BleMTU to 0 and wires up the views and listeners before StartBLE, because
    * StartBLE writes to the address view, the state label and the send button found here.
    */
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setTheme(android.R.style.Theme_DeviceDefault_Light_DarkActionBar);
      this.setContentView(R.layout.gatt_services_characteristics);
      this.setTitle("透传");
      this.mDeviceName = "";
      this.mDeviceAddress = "84:C2:E4:D6:2F:1B";
      comm.BleMTU = 0;
      this.mConnectionState = (TextView)this.findViewById(R.id.connection_state);
      this.mDataField = (TextView)this.findViewById(R.id.data_value);
      this.send_button = (Button)this.findViewById(R.id.tx_button);
      this.send_button.setOnClickListener(this.listener);
      this.clear_button = (Button)this.findViewById(R.id.clear_button);
      this.clear_button.setOnClickListener(this.listener);
      Button B1 = (Button)this.findViewById(R.id.button_conn);
      B1.setOnClickListener(this.listener);
      B1 = (Button)this.findViewById(R.id.button_off_conn);
      B1.setOnClickListener(this.listener);
      this.txd_txt = (EditText)this.findViewById(R.id.tx_text);
      this.txd_txt.setText("01030000FFFF447A");
      this.txd_txt.clearFocus();
      this.rx_data_id_1 = (EditText)this.findViewById(R.id.rx_data_id_1);
      this.rx_data_id_1.setText("");
      this.tx = (TextView)this.findViewById(R.id.tx);
      this.sbValues = new StringBuffer();
      this.mHandler = new Handler();
      this.checkBox5 = (CheckBox)this.findViewById(R.id.checkBox5);
      this.checkBox1 = (CheckBox)this.findViewById(R.id.checkBox1);
      // The checkboxes only set flags that are read later: rx_hex by displayData, send_hex by each
      // send, and lx_send by the background thread.
      this.checkBox5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BleActivity.this.rx_hex = isChecked;
         }
      });
      this.checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BleActivity.this.send_hex = isChecked;
         }
      });
      this.checkBox1_tc_send = (CheckBox)this.findViewById(R.id.checkBox1_tc_send);
      this.checkBox1_tc_send.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BleActivity.this.lx_send = isChecked;
         }
      });
      this.StartBLE();
      this.thread = new Thread(new Runnable() {
         public void run() {
            // Ends with the screen; otherwise each visit would leave a thread spinning for good.
            while(!BleActivity.this.isDestroyed()) {
               if (BleActivity.this.lx_send) {
                  boolean connected = BleActivity.this.mConnected;
               }
            }
         }
      });
      this.thread.start();
   }

   /**
    * Runs from onCreate and again after a device is picked in the scan screen. It queues a
    * connect, binds the service with BIND_AUTO_CREATE and reloads the password.
    */
   public void StartBLE() {
      // Queued before binding starts; if the service is not bound yet, the handler skips it and
      // onServiceConnected makes the connect instead.
      Message message = new Message();
      message.what = 1;
      this.handler.sendMessage(message);
      ((TextView)this.findViewById(R.id.device_address)).setText(this.mDeviceAddress);
      this.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());
      if (this.mBluetoothLeService != null) {
         boolean result = this.mBluetoothLeService.connect(this.mDeviceAddress);
         Log.d(TAG, "Connect request result=" + result);
      }

      this.getActionBar().setTitle(this.mDeviceName + "  透传");
      this.getActionBar().setDisplayHomeAsUpEnabled(true);
      Intent gattServiceIntent = new Intent(this, BleService.class);
      this.bindService(gattServiceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
      this.updateConnectionState(R.string.connecting);
      this.show_view(false);
      this.get_pass();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.ble_menu, menu);
      menu.findItem(R.id.menu_ble_scan).setVisible(true);
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
      case android.R.id.home:
         this.onBackPressed();
         return true;
      case R.id.menu_ble_scan:
         Intent intent = new Intent(this, BleScan.class);
         this.startActivityForResult(intent, 0);
         return true;
      default:
         return false;
      }
   }

   /**
    * Request code 0 is the scan screen started from the menu. Its extras name and addr replace the
    * current device before StartBLE runs again.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == 0 && resultCode == 0 && intent != null) {
         Bundle data = intent.getExtras();
         this.mDeviceName = data.getString("name");
         this.mDeviceAddress = data.getString("addr");
         this.StartBLE();
      }

   }

   /**
    * Gate for a usable connection. A null list is ignored. An empty list or a non-positive
    * get_connected_status result shows a toast and leaves mConnected false, so sending stays
    * disabled.
    */
   private void displayGattServices(List<BluetoothGattService> gattServices) {
      if (gattServices == null) {
         return;
      }

      if (gattServices.size() <= 0 || this.mBluetoothLeService.get_connected_status(gattServices) <= 0) {
         Toast toast = Toast.makeText(this, "提示！此设备不为本公司产品", Toast.LENGTH_SHORT);
         toast.show();
         return;
      }

      // Re-arms the single automatic reconnect for the next drop.
      this.connect_count = 0;
      if (this.connect_status_bit) {
         this.mConnected = true;
         this.show_view(true);
         // After enabling the send button, waits via subprog.Delay_ms(100), then calls
         // enable_ble(0) on the service before the state label shows connected.
         subprog.Delay_ms(100);
         this.mBluetoothLeService.enable_ble(0);
         this.updateConnectionState(R.string.connected);
      } else {
         Toast toast = Toast.makeText(this, "设备没有连接！", Toast.LENGTH_SHORT);
         toast.show();
      }

   }

   /**
    * Appends each packet to sbValues and shows the whole log. In hex mode each byte becomes a
    * space plus two upper-case digits, so bytes 0x01 and 0xA5 append " 01 A5"; Formatter treats a
    * negative byte as unsigned, so it prints A5 rather than a sign-extended value. Text mode
    * decodes with the platform default charset.
    */
   private void displayData(byte[] data) {
      if (data != null && data.length > 0) {
         String da;
         if (this.rx_hex) {
            StringBuilder stringBuilder = new StringBuilder(this.sbValues.length());

            for (byte byteChar : data) {
               stringBuilder.append(String.format(" %02X", byteChar));
            }

            da = stringBuilder.toString();
            this.sbValues.append(da);
            this.rx_data_id_1.setText(this.sbValues.toString());
         } else {
            da = new String(data);
            this.sbValues.append(da);
            this.rx_data_id_1.setText(this.sbValues.toString());
         }

         // Counts bytes as received, so a two-byte packet adds 2 even though hex mode adds 6
         // characters to the log.
         this.len_g = this.len_g + data.length;
         // Moves the cursor to the end of the log; the guard keeps the index within the text just
         // set.
         if (this.sbValues.length() <= this.rx_data_id_1.getText().length()) {
            this.rx_data_id_1.setSelection(this.sbValues.length());
         }

         // Caps the log: once it reaches 5000 characters it is emptied, but the field keeps
         // showing the old text until the next packet, which then appears alone.
         if (this.sbValues.length() >= 5000) {
            this.sbValues.delete(0, this.sbValues.length());
         }

         this.mDataField.setText(this.len_g + "");
      }

   }

   private void clearUI() {
      this.mDataField.setText(R.string.no_data);
   }

   /**
    * Only the send button follows the connection state; clear and the connect buttons stay
    * enabled.
    */
   void show_view(boolean t) {
      this.send_button.setEnabled(t);
   }

   public void enable_pass() {
      subprog.Delay_ms(100);
      this.mBluetoothLeService.set_APP_PASSWORD(this.password_value);
   }

   /**
    * A missing key yields "" from getSharedPreference, and its length of 0 fails the six-character
    * test, so the default is used. Any stored value of another length is replaced the same way.
    */
   public void get_pass() {
      String t = this.getSharedPreference("DEV_PASSWORD_LEY_1000");
      this.password_value = t;
      if (t == null && this.password_value == "") {
         this.password_value = "123456";
      } else if (this.password_value.length() != 6) {
         this.password_value = "123456";
      }

   }

   /**
    * Preferences file "test" opened with MODE_PRIVATE. A missing key returns "".
    */
   public String getSharedPreference(String mark) {
      SharedPreferences mySharedPreferences = this.getSharedPreferences("test", Context.MODE_PRIVATE);
      String name = mySharedPreferences.getString(mark, "");
      return name;
   }

   /**
    * commit writes synchronously and blocks the calling thread until the file is written.
    */
   public void setSharedPreference(String mark, String values) {
      SharedPreferences mySharedPreferences = this.getSharedPreferences("test", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = mySharedPreferences.edit();
      editor.putString(mark, values);
      editor.commit();
   }

   /**
    * Reconnects to the current address when the screen returns, pairing with the disconnect in
    * onPause.
    */
   protected void onResume() {
      super.onResume();
      this.registerReceiver(this.mGattUpdateReceiver, makeGattUpdateIntentFilter());
      if (this.mBluetoothLeService != null) {
         boolean result = this.mBluetoothLeService.connect(this.mDeviceAddress);
         Log.d(TAG, "Connect request result=" + result);
      }

   }

   /**
    * Stops receiving broadcasts and drops the link while the screen is not in front.
    */
   protected void onPause() {
      super.onPause();
      this.unregisterReceiver(this.mGattUpdateReceiver);
      if (this.mBluetoothLeService != null) {
         this.mBluetoothLeService.disconnect();
      }
   }

   /**
    * Unbinds before clearing the field; any later call that tests for null then skips the service.
    */
   protected void onDestroy() {
      super.onDestroy();
      this.unbindService(this.mServiceConnection);
      if (this.mBluetoothLeService != null) {
         this.mBluetoothLeService.disconnect();
      }
      this.mBluetoothLeService = null;
      this.timer.cancel();
      this.timer = null;
   }

   /**
    * runOnUiThread runs the update at once when already on the UI thread and posts it otherwise,
    * so callers on any thread may use it.
    */
   private void updateConnectionState(final int resourceId) {
      this.runOnUiThread(new Runnable() {
         public void run() {
            BleActivity.this.mConnectionState.setText(resourceId);
         }
      });
   }

   /**
    * These four actions are the ones onReceive compares against; an action added here needs a
    * matching branch there.
    */
   private static IntentFilter makeGattUpdateIntentFilter() {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
      intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
      intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
      intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
      return intentFilter;
   }
}
