/*
 * Screen that names modules, lights or CJ entries in the local SQLite database my.db, with
 * comm.FunctionSel choosing which. Init shows the fields that mode needs and wires up the device
 * spinner, the buttons and the ID fields. Every change to the IDs or the device, and the refresh
 * button, calls DbGetName, which puts the stored name for the current keys into etSet3. Save
 * writes etSet3 back with a select followed by an update or an insert on the same keys, so
 * repeated saves rename one row instead of adding rows.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Save, refresh and the four plus and minus buttons all go through onClick.
 */
public class SetMain extends AppCompatActivity implements View.OnClickListener{

    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context=this;
        setContentView(R.layout.set_module);

        // The database stays open for the activity's life and is closed along with the helper in
        // onDestroy.
        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
        db = myDBHelper.getWritableDatabase();

        Init(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        myDBHelper.close();
    }

    private Spinner mSpinner;

    private void DeviceInit(){
        mSpinner = (Spinner) findViewById(R.id.sp_btn);

        ArrayList<String> spinners=new ArrayList<String>();

        MainActivity.GetDeviceList(spinners);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,spinners);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same 1-based DeviceIndex and transport switch as in SetLocation; only a change
                // of device updates them or reconnects BLE.
                if (comm.DeviceIndex != (i+1)) {
                    comm.DeviceIndex = (i + 1);
                    comm.DeviceSN=comm.DeviceList.get(i).get("Device").toString();
                    String str=comm.DeviceList.get(i).get("Type").toString();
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
                // Runs on every selection, even of the same device, so etSet3 always reflects the
                // current comm.DeviceSN.
                DbGetName();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void Init(Context context)
    {

        // Mode 0 shows only the module ID row and mode 1 adds the light row llSet2. Mode 2
        // relabels the first row for CJ without changing visibility. Any other value keeps the
        // layout's defaults, and DbGetName and save then do nothing.
        switch (comm.FunctionSel){
            case 0:{
                TextView tv=(TextView) findViewById(R.id.textSet1);
                tv.setText(R.string.strModule);

                LinearLayout ll = (LinearLayout)findViewById(R.id.llSet1);
                ll.setVisibility(View.VISIBLE);
                break;
            }
            case 1:{
                LinearLayout ll = (LinearLayout)findViewById(R.id.llSet1);
                ll.setVisibility(View.VISIBLE);

                ll = (LinearLayout)findViewById(R.id.llSet2);
                ll.setVisibility(View.VISIBLE);

                break;
            }
            case 2:{
                TextView tv=(TextView) findViewById(R.id.textSet1);
                tv.setText(R.string.strCJ);
                break;
            }
        }

        DeviceInit();
        // Restores the chosen device; DeviceIndex is 1-based, with 0 meaning none.
        if(comm.DeviceIndex>0)
        {
            mSpinner.setSelection(comm.DeviceIndex-1);
        }

        ImageButton ibn=(ImageButton)findViewById(R.id.btn_SetBack);
        ibn.setOnClickListener(new ImageButton.OnClickListener(){

            public void onClick(View v) {
                //点击之后的响应
                finish();
            }
        });

        Button bt=(Button)findViewById(R.id.bnSetSave);
        bt.setOnClickListener(this);

        bt=(Button)findViewById(R.id.bnSetRefresh);
        bt.setOnClickListener(this);

        ibn=(ImageButton)findViewById(R.id.btn_add1);
        ibn.setOnClickListener(this);

        ibn=(ImageButton)findViewById(R.id.btn_add2);
        ibn.setOnClickListener(this);

        ibn=(ImageButton)findViewById(R.id.btn_sub1);
        ibn.setOnClickListener(this);

        ibn=(ImageButton)findViewById(R.id.btn_sub2);
        ibn.setOnClickListener(this);

        EditText et;


        et=(EditText)findViewById(R.id.etSet1);
        et.setOnKeyListener(new EditText.OnKeyListener(){


            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Looks the name up after every key release, so etSet3 follows the ID as it is
                // typed. Returning false lets the EditText still handle the key.
                if(keyEvent.getAction()==KeyEvent.ACTION_UP){
                    DbGetName();
                }
                return false;
            }

        });

        // Fires both when the field gains focus and when it loses it, since b is not checked.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                DbGetName();
            }
        });

        et=(EditText)findViewById(R.id.etSet2);
        et.setOnKeyListener(new EditText.OnKeyListener(){

            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getAction()==KeyEvent.ACTION_UP){
                    DbGetName();
                }
                return false;
            }
        });

        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                DbGetName();
            }
        });

        // Initial fill for the IDs the layout starts with.
        DbGetName();

    }

    @Override
    public void onClick(View v) {

        EditText et;

        // All three fields are read before the switch. Only save uses the text values, while the
        // plus and minus cases write back to et1 and et2.
        EditText et1=(EditText)findViewById(R.id.etSet1);
        String str1=et1.getText().toString();

        EditText et2=(EditText)findViewById(R.id.etSet2);
        String str2=et2.getText().toString();

        et=(EditText)findViewById(R.id.etSet3);
        String str3=et.getText().toString();

        int ia;

        switch (v.getId()) {

            case R.id.bnSetSave:
                switch (comm.FunctionSel)
                {
                    case 0: {

                        // Upsert keyed by module ID and the selected device's DeviceSN: an
                        // existing row gets the new name, otherwise one row is inserted. Values
                        // are bound as parameters rather than joined into the SQL text.
                        Cursor cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?", new String[]{str1, comm.DeviceSN});

                        if (cursor.moveToFirst()) {
                            db.execSQL("UPDATE Module SET Name = ? WHERE ModuleID = ? and Device=?", new String[]{str3, str1, comm.DeviceSN});
                        } else {
                            db.execSQL("insert into Module(ModuleID,Name,Device) values(?,?,?)", new String[]{str1, str3,comm.DeviceSN});
                        }
                        cursor.close();
                    }
                    break;


                    case 1:{

                        // Same upsert, keyed by module ID, light number and device.
                        Cursor cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?", new String[]{str1, str2,comm.DeviceSN});

                        if (cursor.moveToFirst()) {
                            db.execSQL("UPDATE Light SET Name = ? WHERE ModuleID = ? and  Light = ? and Device=?", new String[]{str3, str1, str2,comm.DeviceSN});
                        } else {
                            db.execSQL("insert into Light(ModuleID,Light,Name,Device) values(?,?,?,?)", new String[]{str1, str2, str3,comm.DeviceSN});
                        }
                        cursor.close();
                    }
                    break;

                    case 2:{

                        // CJ rows are keyed by CJ alone, so one name is shared across all devices.
                        Cursor cursor = db.rawQuery("select * from CJ WHERE CJ=?", new String[]{str1});

                        if (cursor.moveToFirst()) {
                            db.execSQL("UPDATE CJ SET Name = ? WHERE CJ = ?", new String[]{str3,str1});
                        } else {
                            db.execSQL("insert into CJ(CJ,Name) values(?,?)", new String[]{str1, str3});
                        }
                        cursor.close();
                        // Set only on the CJ path; module and light saves leave the flag
                        // unchanged.
                        comm.bChangeCJ = true;
                    }
                        break;



                }


                break;
            case R.id.bnSetRefresh:
                DbGetName();
                break;

            case R.id.btn_add1: {
                // Text that doesn't parse counts as 1, and the value rises by one only while it is
                // below 255: 7 becomes 8, 255 stays 255, and empty text becomes 2.
                ia = 1;
                try {
                    ia = Integer.parseInt(et1.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia < 255){
                    ia++;
                }
                et1.setText(Integer.toString(ia));

                DbGetName();


            }
            break;
            // Same clamp as btn_add1, applied to the light number in etSet2.
            case R.id.btn_add2: {

                ia = 1;
                try {
                    ia = Integer.parseInt(et2.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia < 255){
                    ia++;
                }
                et2.setText(Integer.toString(ia));

                DbGetName();

            }
            break;
            // Mirror of add with a floor of 1: 7 becomes 6, 1 stays 1, and unparsable text becomes
            // 1.
            case R.id.btn_sub1: {
                ia = 1;
                try {
                    ia = Integer.parseInt(et1.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia > 1){
                    ia--;
                }
                et1.setText(Integer.toString(ia));

                DbGetName();
            }
            break;
            // Same floor as btn_sub1, applied to the light number in etSet2.
            case R.id.btn_sub2: {
                ia = 1;
                try {
                    ia = Integer.parseInt(et2.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia > 1){
                    ia--;
                }
                et2.setText(Integer.toString(ia));

                DbGetName();
            }
            break;
        }
    }


    /**
     * Puts the stored name for the current IDs and device into etSet3, or empty text when no row
     * matches. A FunctionSel outside 0 to 2 leaves etSet3 unchanged.
     */
    private void DbGetName() {
        EditText et;

        et=(EditText)findViewById(R.id.etSet1);
        String str1=et.getText().toString();

        et=(EditText)findViewById(R.id.etSet2);
        String str2=et.getText().toString();

        et=(EditText)findViewById(R.id.etSet3);

        switch (comm.FunctionSel) {
            case 0: {

                Cursor cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?", new String[]{str1,comm.DeviceSN});

                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    et.setText(name);
                } else {

                    et.setText("");
                }
                cursor.close();
            }
            break;
            case 1: {

                Cursor cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?", new String[]{str1, str2,comm.DeviceSN});

                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    et.setText(name);
                } else {

                    et.setText("");
                }
                cursor.close();
            }
            break;
            case 2: {

                // The CJ lookup ignores the device, matching how CJ rows are saved.
                Cursor cursor = db.rawQuery("select * from CJ WHERE CJ=?", new String[]{str1});

                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    et.setText(name);
                } else {

                    et.setText("");
                }
                cursor.close();
            }
            break;
        }
    }


}
