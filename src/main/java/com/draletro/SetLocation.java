/*
 * Screen that sets a device's location and clock, and reads the device's clock back. The spinner
 * picks the target device and transport in the shared comm state. Longitude and latitude come from
 * the last known location fix or from typed values. The save buttons pack them, or the phone's
 * current time, into the shared comm.NeedSendData frame and post it to comm.hMsg. The read-time
 * reply comes back through hMsgSetLocation, which Init registers in comm and onDestroy clears.
 */
package com.draletro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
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
import java.util.Calendar;
import java.util.List;

public class SetLocation extends AppCompatActivity implements View.OnClickListener  {
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    Context context;
    private String SN="";

    /**
     * Whole-hour offset of the zone's standard time from UTC, truncated toward zero by integer
     * division: a +5:30 zone (19800000 ms) gives 5 and a -3:30 zone gives -3.
     */
    private int utc;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int week;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.set_location);
        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
        db = myDBHelper.getWritableDatabase();
        Init(context);

    }

    private Spinner mSpinner;

    private void DeviceInit(){
        mSpinner =  (Spinner) findViewById(R.id.sp_btn);

        ArrayList<String> spinners=new ArrayList<String>();

        // GetDeviceList fills the spinner labels; the listener below assumes spinner position i
        // matches comm.DeviceList entry i.
        MainActivity.GetDeviceList(spinners);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,spinners);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // DeviceIndex is the 1-based position, with 0 meaning none chosen. The guard keeps
                // a re-selection of the current device, such as the one Init makes to restore it,
                // from re-running the transport switch and the BLE reconnect.
                if (comm.DeviceIndex != (i+1)) {
                    comm.DeviceIndex = (i + 1);
                    comm.DeviceSN=comm.DeviceList.get(i).get("Device").toString();
                    String str=comm.DeviceList.get(i).get("Type").toString();
                    // The Type text picks comm.SendTo: 蓝牙 gives 2 and also reconnects BLE, 网络
                    // gives 1 and LAN gives 3. Any other type leaves SendTo unchanged.
                    if(str.equals("蓝牙")){
                        comm.SendTo=2;
                        MainActivity.ReConnecteBLE();
                    }

                    if(str.equals("网络")){
                        comm.SendTo=1;
                    }
                    if(str.equals("LAN")){
                        comm.SendTo=3;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void Init(Context context)
    {
        Button bt=(Button)findViewById(R.id.bn1);
        bt.setOnClickListener(this);

        bt=(Button)findViewById(R.id.bn2);
        bt.setOnClickListener(this);

        bt=(Button)findViewById(R.id.bn3);
        bt.setOnClickListener(this);

        bt=(Button)findViewById(R.id.bn4);
        bt.setOnClickListener(this);

        ImageButton ibn=(ImageButton)findViewById(R.id.btn_SetBack);
        ibn.setOnClickListener(new ImageButton.OnClickListener(){

            public void onClick(View v) {
                //点击之后的响应
                finish();
            }
        });

        DeviceInit();
        // Restores the previously chosen device; index 0 leaves the spinner on its default first
        // item.
        if(comm.DeviceIndex>0)
        {
            mSpinner.setSelection(comm.DeviceIndex-1);
        }

        // Loaded here so that utc is set before the label below is built.
        initDateTime();

        TextView tv=(TextView)findViewById(R.id.textUTC);
        // The minus sign comes from the number itself: utc 8 shows UTC+8, utc -5 shows UTC-5, and
        // 0 shows UTC+0.
        tv.setText((utc<0?"UTC":"UTC+")+Integer.toString(utc));

        // hMsgSetLocation fills MK_Time from comm.ReadData when it gets what == 1. It is
        // registered before the permission checks, so replies reach it on a first launch too.
        comm.hMsgSetLocation=hMsgSetLocation;

        // Returning on a missing permission skips jingwd() on this pass.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // After the user grants the permission, pressing bn1 runs jingwd to fill the fields.
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_FINE_LOCATION},200);
            return;
        }

        // Reached only when fine location is granted; a missing coarse permission ends the pass
        // the same way.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},11003);

            return;
        }
        jingwd();

    }

    @Override
    public void onClick(View v) {

        // bn1 reads the location, bn2 sends the coordinates, bn3 sends the phone's time and bn4
        // asks the device for its time.
        switch (v.getId()) {



            case R.id.bn1:
                jingwd();
                break;
            case R.id.bn2:
                SaveJWD();
                break;
            case R.id.bn3:
                SaveTime();
                break;
            case R.id.bn4:
                ReadTime();
                break;
        }
    }

    private void jingwd() {



        // Looked up before the permission test; getLastKnownLocation repeats that test and returns
        // null without either permission, so no provider is queried then.
        Location location=getLastKnownLocation();

        // Stops only when neither fine nor coarse location is granted; either one is enough.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED){
            return;
        }

        // With no cached fix on any enabled provider, the two fields keep their current text.
        if(location==null){
            return;
        }
        showLocation(location);
    }



    /**
     * Takes a cached fix without waiting for a new one. It also stores the LocationManager in the
     * field that onDestroy checks, so that field stays null if this never ran.
     */
    private Location getLastKnownLocation() {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Passing true limits the list to enabled providers.
        List<String> providers = locationManager.getProviders(true);

        Location bestLocation = null;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED  && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return  bestLocation;
        }
        // Providers with a null cached fix are skipped. Because of the break, the first provider
        // in list order that has a fix is returned, and its name is kept in locationProvider.
        for (String provider : providers) {

            Location l = locationManager.getLastKnownLocation(provider);

            if (l == null) {

                continue;
            }

            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
                locationProvider=provider;
                break;
            }
        }

        return bestLocation;
    }


    /**
     * Writes each update into the fields through showLocation, as jingwd does; onDestroy removes
     * it from locationManager.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    LocationManager locationManager;

    private String locationProvider;

    /**
     * Writes longitude into etSet1 and latitude into etSet2 as full double text, which SaveJWD
     * later parses back as float; a null location is ignored.
     */
    private void showLocation(Location location) {

        if(location==null){
            return;
        }
        double jingD = location.getLongitude();
        double weiD = location.getLatitude();

        EditText et=(EditText)findViewById(R.id.etSet1);
        et.setText(Double.toString(jingD));

        et=(EditText)findViewById(R.id.etSet2);
        et.setText(Double.toString(weiD));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when getLastKnownLocation never ran, for example when a permission request ended
        // Init early.
        if (locationManager != null) {
            // 移除监听器
            locationManager.removeUpdates(locationListener);
        }
        // Clears the shared handler only if it is still this instance's, so a newer SetLocation
        // that has already registered its own keeps it.
        if (comm.hMsgSetLocation == hMsgSetLocation) comm.hMsgSetLocation = null;
        myDBHelper.close();
    }


    /**
     * Sends the two edited coordinates as a 22-byte frame built in the shared comm.NeedSendData
     * buffer, then posts it to comm.hMsg.
     */
    private void SaveJWD(){
        float jingD;
        float weiD;

        try {

            EditText et=(EditText)findViewById(R.id.etSet1);
            // Float.valueOf throws on empty or non-numeric text. The catch then returns before the
            // buffer is touched, so nothing is sent.
            jingD= Float.valueOf(et.getText().toString());

            et=(EditText)findViewById(R.id.etSet2);
            weiD=  Float.valueOf(et.getText().toString());

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The raw IEEE 754 bits are sent, so the float arrives exactly; 1.0f, for example, becomes
        // 0x3F800000.
        int j=Float.floatToIntBits(jingD);
        int w=Float.floatToIntBits(weiD);

        // Byte 4 carries the write command from comm.sWriteRamsNo. Bytes 7 to 9 are 0, 0x40, 8
        // here and 6, 0xC0, 7 in SaveTime's frame.
        comm.NeedSendData[0]=(byte)0xA5;comm.NeedSendData[1]= 0x5A;
        comm.NeedSendData[3]=(byte)0xF8;comm.NeedSendData[4]= comm.sWriteRamsNo;
        comm.NeedSendData[5]=(byte)0xFF;comm.NeedSendData[6]=(byte)0xFF;
        comm.NeedSendData[7]=0;comm.NeedSendData[8]=0x40;comm.NeedSendData[9]=8;

        // Random serial, stored low byte first. The same value keys MessStr and fills the upper
        // half of msg.what.
        int sn=subprog.getNum(1,32766);
        comm.NeedSendData[10]=(byte)(sn);
        comm.NeedSendData[11]=(byte)(sn>>8);

        // Each float is stored little-endian: 0x3F800000 gives bytes 00 00 80 3F at offsets 12 to
        // 15.
        comm.NeedSendData[12]=(byte)(j&0xFF);
        comm.NeedSendData[13]=(byte)((j&0XFF00)>>8);
        comm.NeedSendData[14]=(byte)((j&0XFF0000)>>16);
        comm.NeedSendData[15]=(byte)((j&0XFF000000)>>24);

        comm.NeedSendData[16]=(byte)(w&0xFF);
        comm.NeedSendData[17]=(byte)((w&0XFF00)>>8);
        comm.NeedSendData[18]=(byte)((w&0XFF0000)>>16);
        comm.NeedSendData[19]=(byte)((w&0XFF000000)>>24);

        // Total length is 2 + 1 + 7 + 2 + 8 + 2 = 22, matching offsets 0 to 21.
        comm.NeedSendData[2]=22;
        // CRC16 seeded with 0xFFFF over the buffer from offset 3, stored low byte first right
        // after the payload.
        int crc16= subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 17);
        comm.NeedSendData[20]=(byte)(crc16);
        comm.NeedSendData[21]=(byte)(crc16>>8);

        Message msg = new Message();

        // The upper 16 bits carry the serial and the lower 16 bits are 0xFF09, so sn 5 gives
        // 0x0005FF09. arg2 packs the frame length low and the device index above it: length 22 for
        // device 2 gives 0x20016.
        msg.what=(sn<<16)+9+0xFF00;
        msg.arg1=5;
        msg.arg2=comm.NeedSendData[2] +(comm.DeviceIndex<<16);

        comm.hMsg.sendMessage(msg);

        // Records the completion text under the serial used in the frame and in msg.what.
        comm.MessStr.put(sn,"保存经纬度完成");
    }

    private void initDateTime(){
        Calendar calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;// 0-11
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        utc=calendar.get(Calendar.ZONE_OFFSET)/3600000;

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Where weeks start on Sunday, this shifts
        // it so Monday is 1 and Sunday is 7 (1 - 1 = 0 becomes 7); other locales keep the raw
        // value.
        week = calendar.get(Calendar.DAY_OF_WEEK);
        boolean isFirstSunday = (calendar.getFirstDayOfWeek() == Calendar.SUNDAY);
        if (isFirstSunday) {
            week = week - 1;
            if (week == 0) {
                week = 7;
            }
        }
    }

    /**
     * Sends the phone's current time as a 21-byte frame. It uses the same header, serial and
     * message scheme as SaveJWD, but with a 7-byte payload.
     */
    private void SaveTime() {

        // Re-read on each press, so the frame carries the moment of the click, not the moment the
        // screen opened.
        initDateTime();

        comm.NeedSendData[0] = (byte) 0xA5;
        comm.NeedSendData[1] = 0x5A;
        comm.NeedSendData[3] = (byte) 0xF8;
        comm.NeedSendData[4] = comm.sWriteRamsNo;

        comm.NeedSendData[5] = (byte) 0xFF;
        comm.NeedSendData[6] = (byte) 0xFF;
        comm.NeedSendData[7] = 6;
        comm.NeedSendData[8] = (byte) 0xC0;
        comm.NeedSendData[9] = 7;

        int sn = subprog.getNum(1, 32766);
        comm.NeedSendData[10] = (byte) (sn);
        comm.NeedSendData[11] = (byte) (sn >> 8);

        // The payload runs from seconds up to year; the reply handler reads comm.ReadData[7] to
        // [12] in the same order.
        comm.NeedSendData[12] = (byte) second;
        comm.NeedSendData[13] = (byte) minute;
        comm.NeedSendData[14] = (byte) hour;
        comm.NeedSendData[15] = (byte) day;
        comm.NeedSendData[16] = (byte) month;
        // Two-digit year counted from 2000; the reply handler puts the 20 prefix back.
        comm.NeedSendData[17] = (byte) (year - 2000);
        // Signed whole-hour offset; a negative offset such as -5 is stored as byte 0xFB.
        comm.NeedSendData[18] = (byte) utc;

        // Total length is 2 + 1 + 7 + 2 + 7 + 2 = 21, matching offsets 0 to 20.
        comm.NeedSendData[2] = 21;
        // CRC from offset 3, stored low byte first at offsets 19 and 20.
        int crc16 = subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 16);
        comm.NeedSendData[19] = (byte) (crc16);
        comm.NeedSendData[20] = (byte) (crc16 >> 8);

        Message msg = new Message();

        msg.what = (sn << 16) + 9 + 0xFF00;
        msg.arg1 = 5;
        msg.arg2 = comm.NeedSendData[2] + (comm.DeviceIndex << 16);

        comm.hMsg.sendMessage(msg);

        comm.MessStr.put(sn, "同步时间完成");
    }

    /**
     * Asks the device for its clock with a 13-byte read frame. The answer is shown later by
     * hMsgSetLocation, not by this method.
     */
    private void ReadTime() {
        initDateTime();

        comm.NeedSendData[0] = (byte) 0xA5;
        comm.NeedSendData[1] = 0x5A;
        comm.NeedSendData[3] = (byte) 0xF8;
        // Read command from comm.sReadRam in place of the write command; byte 9 is 6 here.
        comm.NeedSendData[4] = comm.sReadRam;

        comm.NeedSendData[5] = (byte) 0xFF;
        comm.NeedSendData[6] = (byte) 0xFF;
        comm.NeedSendData[7] = 6;
        comm.NeedSendData[8] = (byte) 0xC0;
        comm.NeedSendData[9] = 6;

        // A single zero byte at offset 10 replaces the two-byte serial, and no payload follows it.
        int sn = 0;
        comm.NeedSendData[10] = (byte) (sn);
        // Total length is 2 + 1 + 7 + 1 + 2 = 13, matching offsets 0 to 12.
        comm.NeedSendData[2] = 13;
        // CRC from offset 3, stored low byte first at offsets 11 and 12.
        int crc16 = subprog.CRC16(0xFFFF, comm.NeedSendData, 3, 8);
        comm.NeedSendData[11] = (byte) (crc16);
        comm.NeedSendData[12] = (byte) (crc16 >> 8);

        // sAddrTime << 16 is 0xC0060000, which sets the sign bit, so msg.what is negative. MessStr
        // below uses the same sAddrTime as its key.
        Message msg = new Message();

        // fixed key sAddrTime (0xC006) instead of a random serial number
        msg.what = (comm.sAddrTime << 16) + 9 + 0xFF00;
        msg.arg1 = 5;
        // The low half is 13, the frame length, with the device index above it as in the save
        // methods.
        msg.arg2 = comm.NeedSendData[2] + (comm.DeviceIndex << 16);

        comm.hMsg.sendMessage(msg);

        comm.MessStr.put(comm.sAddrTime, "读时间完成");
    }


    /**
     * The reply layout expected at comm.ReadData[7] to [12] is seconds, minutes, hours, day, month
     * and two-digit year, the same order SaveTime writes; other message codes are ignored.
     */
    HandleMsg hMsgSetLocation=new HandleMsg(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case 1:
                {
                    TextView tv1 = (TextView) findViewById(R.id.MK_Time);

                    // Masking with 0xFF turns each signed byte into 0 to 255, so a value such as
                    // 200 doesn't print as negative.
                    int y = (comm.ReadData[12]) & 0xFF;
                    int mon = (comm.ReadData[11]) & 0xFF;
                    int d = (comm.ReadData[10]) & 0xFF;
                    int h = (comm.ReadData[9]) & 0xFF;
                    int m = (comm.ReadData[8]) & 0xFF;
                    int s = (comm.ReadData[7]) & 0xFF;

                    // Each field is zero-padded to two digits, and the year byte follows the
                    // literal 20.
                    String str = String.format("20%02d年%02d月%02d日 %02d:%02d:%02d", y, mon, d, h, m, s);

                    tv1.setText(str);

                }

                break;
                default:
                {
                    break;
                }

            }
        }

    };

}
