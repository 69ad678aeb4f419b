/*
 * Screen for a device's light settings. A spinner selects the device and its transport in shared
 * comm state. Two read buttons send read frames for the current brightness and for the on/off
 * thresholds, and a save button writes the thresholds back. Replies arrive through hMsgSetLight,
 * registered by Init as comm.hMsgSetLight, and are decoded into CurrLight, OnLight and OffLight
 * and shown on three seek bars. Frames are built in the shared comm.NeedSendData buffer and queued
 * on comm.hMsg.
 */
package com.draletro;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.util.ArrayList;

public class SetLight extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    private int year;
    private String SN = "";
    private int month;
    private int day;
    private int hour, minute, second;
    private int week;
    private int utc;
    private Spinner mSpinner;
    private SeekBar sb1, sb2, sb3;

    Context context;
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    LocationManager locationManager;
    /**
     * 定位的方式
     */
    private String locationProvider;

    /**
     * CurrLight comes from the address-6 reply. OnLight and OffLight come from the 0x4002 reply or
     * from the seek bars. All three start at 0.
     */
    int CurrLight, OnLight, OffLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.set_light);
        // The helper opened here is closed in onDestroy.
        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
        db = myDBHelper.getWritableDatabase();
        Init(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myDBHelper.close();
    }

    /**
     * Spinner position p maps to comm.DeviceIndex p+1 and to comm.DeviceList entry p.
     * GetDeviceList and DeviceList must therefore list devices in the same order.
     */
    private void DeviceInit() {
        mSpinner = (Spinner) findViewById(R.id.sp_btn);
        //数据
        ArrayList<String> DevName = new ArrayList<>();
        MainActivity.GetDeviceList(DevName);

        //数据适配器
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, DevName);
        //设置样式
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        //加载适配器
        mSpinner.setAdapter(adapter);

        //设置事件监听
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Re-selecting the current device does nothing, so Init's setSelection to the
                // stored index neither reconnects Bluetooth nor changes SendTo.
                if (comm.DeviceIndex != position + 1) {
                    comm.DeviceIndex = position + 1;
                    comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
                    String str = comm.DeviceList.get(position).get("Type").toString();

                    // The Type string picks comm.SendTo: Bluetooth gives 2 and reconnects, network
                    // gives 1 and LAN gives 3. Any other type leaves SendTo as it was, while the
                    // index and serial still change.
                    if (str.equals("蓝牙")) {
                        comm.SendTo = 2;
                        MainActivity.ReConnecteBLE();
                    }

                    if (str.equals("网络")) {
                        comm.SendTo = 1;
                    }

                    if (str.equals("LAN")) {
                        comm.SendTo = 3;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void Init(Context context) {

        sb1 = (SeekBar) findViewById(R.id.seekbar1);
        sb1.setOnSeekBarChangeListener(this);
        // sb1 only displays the read brightness; onProgressChanged pushes any drag back to
        // CurrLight.
        sb1.setClickable(false);

        sb2 = (SeekBar) findViewById(R.id.seekbar2);
        sb2.setOnSeekBarChangeListener(this);

        sb3 = (SeekBar) findViewById(R.id.seekbar3);
        sb3.setOnSeekBarChangeListener(this);

        Button bt = (Button) findViewById(R.id.bn1);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bn2);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bn3);
        bt.setOnClickListener(this);

        ImageButton back = (ImageButton) findViewById(R.id.btn_SetBack);
        back.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();//关闭当前页面
            }
        });

        DeviceInit();

        // comm.DeviceIndex is 1-based, and 0 leaves the spinner at its default position.
        if (comm.DeviceIndex > 0) {
            mSpinner.setSelection(comm.DeviceIndex - 1);

        }

        // Registered after the seek bars are looked up, because the handler writes to them.
        comm.hMsgSetLight = hMsgSetLight;
    }

    HandleMsg hMsgSetLight = new HandleMsg() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1:
                    //读取返回的亮度值显示到滑块

                    if (((comm.ReadData[2] & 0xFF) << 8) + (comm.ReadData[3] & 0xFF) != comm.sAddrGK) {
                        // Replies are dropped if bytes 2–3, read high byte first, do not equal
                        // comm.sAddrGK.
                        return;
                    }

                    // The address is little-endian in bytes 4–5, matching bytes 7–8 of the read
                    // frames: 0x02, 0x40 gives 0x4002.
                    int Addr = (comm.ReadData[4] & 0xFF) + ((comm.ReadData[5] & 0xFF) << 8);
                    // Only read replies are decoded. "读取完成" is shown for any address once the
                    // command byte matches.
                    if ((comm.ReadData[1] & 0xFF) == comm.sReadRam) {

                        if (Addr == 6) {

                            // Values are little-endian, so bytes 0x2C, 0x01 give 300. setProgress
                            // clamps to the bar's range, and for sb2 and sb3 onProgressChanged
                            // then copies the shown value back into OnLight or OffLight.
                            CurrLight = (comm.ReadData[7] & 0xFF) + ((comm.ReadData[8] & 0xFF) << 8);
                            sb1.setProgress(CurrLight);
                        }

                        if (Addr == 0x4002) {

                            OnLight = (comm.ReadData[7] & 0xFF) + ((comm.ReadData[8] & 0xFF) << 8);
                            sb2.setProgress(OnLight);

                            OffLight = (comm.ReadData[9] & 0xFF) + ((comm.ReadData[10] & 0xFF) << 8);
                            sb3.setProgress(OffLight);
                        }

                        MainActivity.showMessage("读取完成");
                    }

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.seekbar1:

                // This undoes user changes. When the handler sets sb1, CurrLight already holds
                // that value, so the call repeats it.
                sb1.setProgress(CurrLight);
                break;

            case R.id.seekbar2:

                OnLight = seekBar.getProgress();

                break;
            case R.id.seekbar3:

                OffLight = seekBar.getProgress();

                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            // Reads address 6 from bytes 7–8, low byte first. The frame is 13 bytes long, with a
            // CRC over bytes 3–10 (start 3, count 8) in bytes 11–12.
            case R.id.bn1:
                //读取
                comm.NeedSendData[0] = (byte) 0xA5;
                comm.NeedSendData[1] = (byte) 0x5A;
                comm.NeedSendData[3] = (byte) 0xf8;
                comm.NeedSendData[4] = comm.sReadRam;

                comm.NeedSendData[5] = (byte) 0xff;
                comm.NeedSendData[6] = (byte) 0xf8;
                comm.NeedSendData[7] = (byte) 0x06;
                comm.NeedSendData[8] = (byte) 0x00;
                comm.NeedSendData[9] = (byte) 0x02;
                comm.NeedSendData[10] = (byte) 0x00;

                comm.NeedSendData[2] = (byte) 13;

                int crc = subprog.CRC16(0xffff, comm.NeedSendData, 3, 8);

                comm.NeedSendData[11] = (byte) crc;
                comm.NeedSendData[12] = (byte) (crc >> 8);

                Message msg = new Message();
                // 0xF809 is the low word, and the same 6 as in bytes 7–8 sits above it.
                msg.what = 0x06F809;
                msg.arg1 = 2;
                msg.arg2 = comm.NeedSendData[2] & 0xFF;
                msg.arg2 += comm.DeviceIndex << 16;
                comm.hMsg.sendMessage(msg);

                break;
            // Reads address 0x4002, whose reply carries OnLight in bytes 7–8 and OffLight in bytes
            // 9–10.
            case R.id.bn2:
                //读取
                comm.NeedSendData[0] = (byte) 0xA5;
                comm.NeedSendData[1] = (byte) 0x5A;
                comm.NeedSendData[3] = (byte) 0xf8;
                comm.NeedSendData[4] = comm.sReadRam;

                comm.NeedSendData[5] = (byte) 0xff;
                comm.NeedSendData[6] = (byte) 0xf8;
                comm.NeedSendData[7] = (byte) 0x02;
                comm.NeedSendData[8] = (byte) 0x40;
                comm.NeedSendData[9] = (byte) 0x04;
                comm.NeedSendData[10] = (byte) 0x00;

                comm.NeedSendData[2] = (byte) 13;

                crc = subprog.CRC16(0xffff, comm.NeedSendData, 3, 8);

                comm.NeedSendData[11] = (byte) crc;
                comm.NeedSendData[12] = (byte) (crc >> 8);

                msg = new Message();
                // 0x4002 sits above the 0xF809 low word, in the same way as the address-6 read.
                msg.what = 0x4002F809;
                msg.arg1 = 2;
                msg.arg2 = comm.NeedSendData[2] & 0xFF;
                msg.arg2 += comm.DeviceIndex << 16;
                comm.hMsg.sendMessage(msg);

                break;
            case R.id.bn3:

                // With nothing read or moved, both values are 0, so saving is refused until they
                // are set.
                if (OnLight >= OffLight) {
                    new AlertDialog.Builder(context).setTitle("提示").setMessage("开灯亮度应小于关灯亮度").setPositiveButton("确定", null).show();
                    break;
                }
                //保存
                comm.NeedSendData[0] = (byte) 0xA5;
                // Write frame: same header as the 0x4002 read, but with comm.sWriteRamsNo at byte
                // 4. Bytes 10–11 hold the sequence number, 12–13 OnLight and 14–15 OffLight, all
                // low byte first, so OnLight 300 becomes 0x2C, 0x01.
                comm.NeedSendData[1] = (byte) 0x5A;
                comm.NeedSendData[3] = (byte) 0xf8;
                comm.NeedSendData[4] = comm.sWriteRamsNo;

                comm.NeedSendData[5] = (byte) 0xff;
                comm.NeedSendData[6] = (byte) 0xf8;
                comm.NeedSendData[7] = (byte) 0x02;
                comm.NeedSendData[8] = (byte) 0x40;
                comm.NeedSendData[9] = (byte) 0x04;

                int sn = subprog.getNum(1, 32766);

                comm.NeedSendData[10] = (byte) sn;
                comm.NeedSendData[11] = (byte) (sn >> 8);

                comm.NeedSendData[12] = (byte) OnLight;
                comm.NeedSendData[13] = (byte) (OnLight >> 8);
                comm.NeedSendData[14] = (byte) OffLight;
                comm.NeedSendData[15] = (byte) (OffLight >> 8);

                // The frame is 18 bytes: 16 data bytes plus a CRC over bytes 3–15 (start 3, count
                // 13), stored in bytes 16–17.
                comm.NeedSendData[2] = (byte) 18;

                crc = subprog.CRC16(0xffff, comm.NeedSendData, 3, 13);

                comm.NeedSendData[16] = (byte) crc;
                comm.NeedSendData[17] = (byte) (crc >> 8);

                msg = new Message();
                // sn sits above the 0xF809 low word, so sn 5 gives 0x0005F809. The same sn keys
                // the completion text in comm.MessStr.
                msg.what = 0xF800 + 9 + (sn << 16);
                msg.arg1 = 5;
                msg.arg2 = comm.NeedSendData[2] & 0xFF;
                msg.arg2 += comm.DeviceIndex << 16;
                comm.hMsg.sendMessage(msg);

                comm.MessStr.put(sn, "保存配置完成");

                break;
            default:
                break;
        }
    }


}
