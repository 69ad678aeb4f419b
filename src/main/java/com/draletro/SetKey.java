/*
 * Edits the list of actions stored for one key of one module, and loads or saves that list through
 * comm.NeedSendData frames passed to comm.hMsg. etSet1 and etSet2 give the module ID (1-255) and
 * key (1-16); etSet3, etSet4 and switch1 give one entry (module, loop, on/off) that AddList puts
 * into listItem, the backing list of the ListView. Names come from the local Module and Light
 * tables, filtered by the device serial chosen in the spinner. Save resets index and posts what=1
 * to hMsgSetKey, which sends one batch per message. Load resets RAddr and sends a read; each
 * what=2 parses comm.ReadData and asks for the next chunk until RAddr reaches 1024.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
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
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class SetKey extends AppCompatActivity implements View.OnClickListener {

    Context context;
    SimpleAdapter mSimpleAdapter;
    private Spinner mSpinner;

    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;

    /**
     * Serial of the device picked in the spinner; every name lookup binds it as the Device column,
     * so names follow the selected device.
     */
    private String SN= "";
    /**
     * Rows of the on-screen list; each map holds ItemTitle1 (module), ItemTitle2 (loop),
     * ItemTitle3 ("打开" or "关闭") and ItemTitle4 (loop name), all as strings.
     */
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<>();
    /**
     * Count of listItem entries already sent during a save; it also sets the write address of the
     * next batch, at 4 bytes per entry.
     */
    int index;
    /**
     * Position of the last tapped list row; it stays 0 until a row is tapped, so Delete with no
     * tap removes the first row.
     */
    int selindex;
    /**
     * Byte offset inside the key's 1024-byte region for the next read; 0xffff marks that the end
     * marker was seen.
     */
    int RAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.set_key);
        //可以通过构造一个SQLiteOpenHelper帮我们实现数据库的创建
        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
        //当我们执行myDBHelper的getWritableDatabase()或getReadableDatabase()后
        //如果没有相应的数据库文件创建
        //则创建数据库文件，并创建表
        //当然，在这执行的getWritableDatabase()是不会 执行更改表的动作的，除非数据库的version发生变化
        //换句话说，我们并不需要每次再执行创建表的Sql语句了，直接取出数据库的连接初始化db值即可
        db = myDBHelper.getWritableDatabase();

        Init(context);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared handler only if comm still points at this instance, so a newer SetKey
        // that registered its own handler keeps it.
        if (comm.hMsgSetKey == hMsgSetKey) comm.hMsgSetKey = null;
        myDBHelper.close();
    }

    /**
     * Fills the spinner from MainActivity.GetDeviceList; spinner position p matches
     * comm.DeviceList entry p.
     */
    private void DeviceInit(){
        mSpinner = (Spinner)findViewById(R.id.sp_btn);
        ArrayList<String> spinners = new ArrayList<>();
        MainActivity.GetDeviceList(spinners);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                spinners);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // comm.DeviceIndex is 1-based (position 0 is stored as 1), so the link settings
                // change only when a different device is picked.
                if (comm.DeviceIndex != position + 1) {
                    comm.DeviceIndex = position + 1;
                    comm.DeviceSN = comm.DeviceList.get(position).get("Device").toString();
                    String type = comm.DeviceList.get(position).get("Type").toString();
                    // Maps the device type to comm.SendTo: Bluetooth gives 2 and reconnects,
                    // network gives 1, LAN gives 3; any other type leaves SendTo unchanged.
                    if(type.equals("蓝牙"))
                    {
                        comm.SendTo = 2;
                        MainActivity.ReConnecteBLE();
                    }
                    if(type.equals("网络"))
                    {
                        comm.SendTo = 1;
                    }
                    if(type.equals("LAN"))
                    {
                        comm.SendTo = 3;
                    }
                }
                // SN is updated on every selection, even a repeat of the current device, and all
                // three names are then looked up again for it.
                SN = comm.DeviceList.get(position).get("Device").toString();
                DbGetName(0);
                DbGetName(1);
                DbGetName(2);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Wires the inputs and buttons, shows the first names, builds the device spinner and the list,
     * and last registers hMsgSetKey in comm.
     */
    private void Init(Context context) {

        EditText et = (EditText) findViewById(R.id.etSet1); //获取EditText
        // Looks up the module name again when the module ID field loses focus, so names typed in
        // by hand are refreshed too.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {//EditText的焦点改变监听器
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false){
                    DbGetName(0);
                }
            }
        });

        et = (EditText) findViewById(R.id.etSet3); //获取EditText
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {//EditText的焦点改变监听器
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false){
                    DbGetName(1);
                    DbGetName(2);
                }
            }
        });

        et = (EditText) findViewById(R.id.etSet4); //获取EditText
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {//EditText的焦点改变监听器
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus == false){
                    DbGetName(1);
                    DbGetName(2);
                }
            }
        });


        ImageButton back = (ImageButton) findViewById(R.id.btn_SetBack);
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SetKey.this.finish();
            }
        });

        Button bt = (Button) findViewById(R.id.bnLoad);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bnSave);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bnSetCJDoAdd);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bnSetCJDoDel);
        bt.setOnClickListener(this);

        bt = (Button) findViewById(R.id.bnSetCJDoClear);
        bt.setOnClickListener(this);

        ImageButton ibn;
        ibn = (ImageButton) findViewById(R.id.btn_add1);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_add2);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_add3);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_add4);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_sub1);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_sub2);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_sub3);
        ibn.setOnClickListener(this);

        ibn = (ImageButton) findViewById(R.id.btn_sub4);
        ibn.setOnClickListener(this);

        DbGetName(0);
        DbGetName(1);
        DbGetName(2);
        DeviceInit();
        // Restores the device chosen earlier; with DeviceIndex 0 the spinner keeps its default
        // position.
        if (comm.DeviceIndex > 0)
            mSpinner.setSelection(comm.DeviceIndex-1);

        ListView lv = (ListView) findViewById(R.id.listCJDo);
        // The four map keys feed the four TextViews of one listview_setkeydo row in the same
        // order.
        mSimpleAdapter = new SimpleAdapter(context, listItem, R.layout.listview_setkeydo,
                new String[]{"ItemTitle1","ItemTitle2", "ItemTitle3","ItemTitle4"},
                new int[]{R.id.ItemTitle1,R.id.ItemTitle2,R.id.ItemTitle3, R.id.ItemTitle4});
        lv.setAdapter(mSimpleAdapter);

        // Loads the tapped entry back into the entry fields so it can be edited and added again,
        // which replaces it by module and loop.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selindex = position;
                HashMap<String, Object> map = listItem.get(position);

                EditText et1= (EditText) findViewById(R.id.etSet3);
                et1.setText(map.get("ItemTitle1").toString());
                et1= (EditText) findViewById(R.id.etSet4);
                et1.setText(map.get("ItemTitle2").toString());

                String title3 = map.get("ItemTitle3").toString();
                Switch sw = (Switch) findViewById(R.id.switch1);
                // Any other text in ItemTitle3 leaves the switch as it was.
                if(title3.equals("打开"))
                {
                    sw.setChecked(true);
                }
                if(title3.equals("关闭"))
                {
                    sw.setChecked(false);
                }

                DbGetName(1);
                DbGetName(2);
            }
        });

        // Publishing the handler lets code outside this activity post messages to hMsgSetKey.
        comm.hMsgSetKey = hMsgSetKey;
    }

    /**
     * Adds the entry from etSet3, etSet4 and switch1 at the end of the list, first dropping rows
     * with the same module and loop text. Matching is on exact strings, so "5" and "05" count as
     * different.
     */
    private void AddList(){
        EditText et1;
        EditText et2;
        et1= (EditText) findViewById(R.id.etSet3);
        String m = et1.getText().toString();
        et2= (EditText) findViewById(R.id.etSet4);
        String k = et2.getText().toString();
        String state;
        Switch sw = (Switch) findViewById(R.id.switch1);
        if(sw.isChecked())
        {
            state = "打开";
        }
        else
        {
            state = "关闭";
        }

        //删除相同模块和回路的旧项
        for (int i = 0; i < listItem.size(); i++) {
            HashMap<String, Object> map1 = listItem.get(i);
            if (m.equals(map1.get("ItemTitle1").toString()) && k.equals(map1.get("ItemTitle2").toString())) {
                listItem.remove(map1);
                i--;
            }
        }

        HashMap<String, Object> map = new HashMap<>();
        map.put("ItemTitle1",m);
        map.put("ItemTitle2", k);
        map.put("ItemTitle3", state);

        // Takes the loop name as the screen shows it, which is whatever the last DbGetName(2) call
        // put there.
        TextView tv4 = (TextView) findViewById(R.id.textSet4Name);
        map.put("ItemTitle4", tv4.getText().toString());

        listItem.add(map);
        mSimpleAdapter.notifyDataSetChanged();
    }
    /**
     * The bounds check also covers selindex pointing past the end after earlier deletes; selindex
     * is not changed here, so a second Delete removes whatever row now has that position.
     */
    private void DelList(){
        if(listItem.size()==0 || selindex>=listItem.size())
            return;
        listItem.remove(selindex);
        mSimpleAdapter.notifyDataSetChanged();
    }
    private void ClearList(){
        listItem.clear();
        mSimpleAdapter.notifyDataSetChanged();
    }

    /**
     * The four fields are looked up up front because the +/- cases read and write them; the other
     * buttons ignore them.
     */
    public void onClick(View v) {
        EditText et1;
        EditText et2;
        EditText et3;
        EditText et4;

        et1= (EditText) findViewById(R.id.etSet1);
        et2= (EditText) findViewById(R.id.etSet2);
        et3= (EditText) findViewById(R.id.etSet3);
        et4= (EditText) findViewById(R.id.etSet4);

        Message msg;
        switch (v.getId()){
            case R.id.bnLoad:
                RAddr = 0;
                ReadConfig();
                break;
            case R.id.bnSave:
                // A save always starts from entry 0; the handler then calls SaveConfig once for
                // each what=1 message.
                index = 0;
                msg = new Message();
                msg.what = 1;
                hMsgSetKey.sendMessage(msg);
                break;
            case R.id.bnSetCJDoAdd:
                AddList();
                break;
            case R.id.bnSetCJDoClear:
                ClearList();
                break;
            case R.id.bnSetCJDoDel:
                DelList();
                break;
            case R.id.btn_add1:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et1.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // A non-numeric field counts as 1, so + gives 2. A value outside 1-255 after the
                // step becomes 255.
                if (ia<255) ia++;
                {
                    if(ia<1||ia>255) ia = 255;
                }
                et1.setText(Integer.toString(ia));
                DbGetName(0);
                break;}
            case R.id.btn_add2:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et2.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Same clamp as the first field but for 1-16: "abc" gives 2, 16 stays 16, 40
                // becomes 16.
                if (ia<16) ia++;
                if(ia<1||ia>16) ia = 16;
                et2.setText(Integer.toString(ia));
                break;
            }
            case R.id.btn_add3:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et3.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia<255) ia++;
                {
                    if(ia<1||ia>255) ia = 255;
                }
                et3.setText(Integer.toString(ia));
                DbGetName(1);
                DbGetName(2);
                break;}
            case R.id.btn_add4:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et4.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if (ia<16) ia++;
                if(ia<1||ia>16) ia = 16;
                et4.setText(Integer.toString(ia));
                DbGetName(2);
                break;}
            case R.id.btn_sub1:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et1.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                // Minus counterpart: a non-numeric field counts as 1 and stays 1, 0 is not lowered
                // and becomes 1, and 300 becomes 299 and then resets to 1.
                if(ia>1)  ia--;
                if(ia<1||ia>255) ia = 1;
                et1.setText(Integer.toString(ia));
                DbGetName(0);
                break;}
            case R.id.btn_sub2:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et2.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(ia>1)  ia--;
                if(ia<1||ia>16) ia = 1;
                et2.setText(Integer.toString(ia));
                break;
            }
            case R.id.btn_sub3:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et3.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(ia>1)  ia--;
                if(ia<1||ia > 255) ia = 1;
                et3.setText(Integer.toString(ia));
                DbGetName(1);
                DbGetName(2);
                break;}
            case R.id.btn_sub4:{
                int ia=1;
                try{
                    ia = Integer.parseInt(et4.getText().toString());
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(ia>1)  ia--;
                if(ia<1||ia>16) ia = 1;
                et4.setText(Integer.toString(ia));
                DbGetName(2);
                break;}
            default: break;
        }
    }

    /**
     * Reads the current field texts and shows one name: sel 0 looks up Module for etSet1 in
     * textSet1Name, sel 1 looks up Module for etSet3 in textSet3Name, sel 2 looks up the Light for
     * etSet3 and etSet4 in textSet4Name. With no matching row the label is cleared.
     */
    private void DbGetName(int sel){
        EditText et1 = (EditText) findViewById(R.id.etSet1);
        String n1 = et1.getText().toString();
        et1= (EditText) findViewById(R.id.etSet3);
        String n3 = et1.getText().toString();
        et1= (EditText) findViewById(R.id.etSet4);
        String n4 = et1.getText().toString();
        Cursor cursor;
        switch (sel){
            case 0:
                cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?",new String[]{n1,SN});
                TextView tt1 = (TextView) findViewById(R.id.textSet1Name);
                if(cursor.moveToFirst()){
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    tt1.setText(name);
                }else {
                    tt1.setText("");
                }
                cursor.close();
                break;
            case 1:
                cursor = db.rawQuery("select * from Module WHERE ModuleID=? and Device=?",new String[]{n3,SN});
                tt1 = (TextView) findViewById(R.id.textSet3Name);
                if(cursor.moveToFirst()){
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    tt1.setText(name);
                }else {
                    tt1.setText("");
                }
                cursor.close();
                break;
            case 2:
                // Loop names need both the module and the loop number, so this lookup is run again
                // whenever either etSet3 or etSet4 changes.
                cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?",new String[]{n3,n4,SN});
                tt1 = (TextView) findViewById(R.id.textSet4Name);
                if(cursor.moveToFirst()){
                    String name = cursor.getString(cursor.getColumnIndex("Name"));
                    tt1.setText(name);
                }else {
                    tt1.setText("");
                }
                cursor.close();
                break;
            default:break;
        }

    }
    /**
     * Sends one write batch of up to 44 entries, beginning at listItem[index]. Module ID and key
     * are checked first; a bad value shows a message and sends nothing. Example with 100 entries:
     * batches of 44, 44 and 12 go to offsets 0, 176 and 352, and index ends at 100.
     */
    private void  SaveConfig() {
        int ID;
        int key;
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet1);
            ID = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("模块ID错误");
            e.printStackTrace();
            return;
        }
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet2);
            key = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("按键错误");
            e.printStackTrace();
            return;
        }
        if(ID<1||ID>255)
        {
            MainActivity.showMessage("模块ID错误");
            return;
        }
        if(key<1||key>16)
        {
            MainActivity.showMessage("按键错误");
            return;
        }
        // Each key owns a 1024-byte region starting at sAddrKeyDo (0x4400), so key 3 maps to 0x4400 + 2 * 1024
        // = 0x4C00. Each save batch is addressed to the place of its first entry in that region.
        int addr = comm.sAddrKeyDo+(key-1)*1024+index*4;
        // Frame layout: bytes 0,1,3 are constants, byte 4 is the command, 5-6 the module ID high
        // byte first, 7-8 the address low byte first, 9 the payload size, 10-11 the sequence
        // number, then 4 bytes per entry and a 2-byte CRC.
        if(index<=listItem.size()) {
            comm.NeedSendData[0] = (byte)0xa5;
            comm.NeedSendData[1] = 0x5a;
            comm.NeedSendData[3] = (byte)0xf8;
            comm.NeedSendData[4] = comm.sWriteRamsNo;
            comm.NeedSendData[5] = (byte)(ID>>8);
            comm.NeedSendData[6] = (byte)ID;
            comm.NeedSendData[7] = (byte)addr;
            comm.NeedSendData[8] = (byte)(addr>>8);
            // The sequence number tags the message code, comm.ReturnMessOfSn and the text stored
            // in comm.MessStr for this batch.
            int sn = subprog.getNum(1, 0x7ffe);
            comm.NeedSendData[10] = (byte) sn;
            comm.NeedSendData[11] = (byte) (sn >> 8);

            HashMap<String, Object> map;
            int k = 0;
            // k counts entries in this batch; entry k takes bytes 12+4k to 15+4k as module, loop
            // and a 16-bit state (1 for on, 0 for off) low byte first. A module or loop that isn't
            // a number aborts the save with nothing sent.
            for (int i = index; i<listItem.size();i++) {
                map = listItem.get(i);
                try{
                    int id =  Integer.valueOf(map.get("ItemTitle1").toString());
                    comm.NeedSendData[(k) * 4 + 12] = (byte)id;
                    id =  Integer.valueOf(map.get("ItemTitle2").toString());
                    comm.NeedSendData[(k) * 4+13] = (byte)id;
                }catch (Exception e) {
                    MainActivity.showMessage("模块ID错误");
                    e.printStackTrace();
                    return;
                }
                int state;
                if(map.get("ItemTitle3").toString().equals("打开")) {
                    state = 1;
                } else {
                    state = 0;
                }
                comm.NeedSendData[(k) * 4+14] = (byte)state;
                comm.NeedSendData[(k++) * 4 +15] = (byte)(state>>8);
                if(k>=44)
                {
                    break;
                }
            }
            // An empty list is sent as one entry of four 0xff bytes, the same loop value 0xff that
            // ReadDataCL reads as the end of the list.
            if(listItem.size()==0)
            {
                comm.NeedSendData[12] = (byte)0xff;
                comm.NeedSendData[13] = (byte)0xff;
                comm.NeedSendData[14] = (byte)0xff;
                comm.NeedSendData[15] = (byte)0xff;
                k = 1;
            }
            // Moving index past this batch is what stops the handler: with 100 entries index
            // reaches 100, so the next what=1 shows the completion text. An empty list leaves
            // index at 1, with the same result.
            index+=k;
            comm.NeedSendData[9] = (byte) ( k*4);

            // Byte 2 is the whole frame length including the CRC: for k=2 it is 22, for bytes 0 to
            // 21.
            comm.NeedSendData[2] = (byte) ( k*4 + 14);

            int crc = subprog.CRC16(0xffff, comm.NeedSendData, 3, 9 + k*4);
            // The CRC is stored low byte first right after the last entry, at 12+4k and 13+4k.
            comm.NeedSendData[12 + k * 4] = (byte) crc;
            comm.NeedSendData[13 + k * 4] = (byte) (crc >> 8);

            Message msg = new Message();
            // Packs the sequence number, module ID and the low code 9 into what: sn 0x0123 and ID
            // 5 give 0x01230509. arg2 holds the frame length in its low bits and the device index
            // from bit 16 up.
            msg.what = (sn<<16) +9 +((ID&0xff)<<8);
            msg.arg1 = 5;
            msg.arg2 = (comm.NeedSendData[2]&0xff) +(comm.DeviceIndex<<16);

            comm.ReturnMessOfSn = 0x10000+sn;
            comm.hMsg.sendMessage(msg);
            comm.MessStr.put(sn,"保存配置完成");
        }
    }
    /**
     * Asks module ID for a chunk of the key's region starting at offset RAddr, with the same
     * checks on ID and key as SaveConfig.
     */
    private void  ReadConfig() {
        int ID;
        int key;
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet1);
            ID = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("模块ID错误");
            e.printStackTrace();
            return;
        }
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet2);
            key = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("按键错误");
            e.printStackTrace();
            return;
        }
        if(ID<1||ID>255)
        {
            MainActivity.showMessage("模块ID错误");
            return;
        }
        if(key<1||key>16)
        {
            MainActivity.showMessage("按键错误");
            return;
        }

        // Each key owns 1024 bytes from comm.sAddrKeyDo, so key 2 at RAddr 180 reads from
        // sAddrKeyDo + 1024 + 180.
        int addr = comm.sAddrKeyDo+(key-1)*1024+RAddr;
        comm.NeedSendData[0] = (byte)0xa5;
        comm.NeedSendData[1] = 0x5a;
        comm.NeedSendData[3] = (byte)0xf8;
        comm.NeedSendData[4] = comm.sReadRam;
        comm.NeedSendData[5] = (byte)(ID>>8);
        comm.NeedSendData[6] = (byte)ID;
        comm.NeedSendData[7] = (byte)addr;
        comm.NeedSendData[8] = (byte)(addr>>8);

        // 180 bytes, read with byte 10 as the high byte, is room for 45 four-byte entries per
        // reply.
        comm.NeedSendData[9] = (byte) (180);
        comm.NeedSendData[10] = 0;

        comm.NeedSendData[2] = 13;

        int crc = subprog.CRC16(0xffff, comm.NeedSendData, 3,8);
        comm.NeedSendData[11] = (byte)crc;
        comm.NeedSendData[12] = (byte)(crc>>8);

        Message msg = new Message();
        // The message code has the module ID in bits 8-15: ID 5 gives 0x40040509.
        msg.what = 0x40040009+(ID<<8);
        msg.arg1 = 5;
        msg.arg2 = (comm.NeedSendData[2]&0xff) +(comm.DeviceIndex<<16);

        comm.hMsg.sendMessage(msg);
    }
    /**
     * Parses the reply in comm.ReadData into listItem. A reply is ignored when its module ID
     * differs from etSet1 or its address falls outside the current key's region; RAddr is then
     * left as it was.
     */
    private void ReadDataCL(){
        int ID;
        int key;
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet1);
            ID = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("模块ID错误");
            e.printStackTrace();
            return;
        }
        try{
            EditText et1 = (EditText) findViewById(R.id.etSet2);
            key = Integer.valueOf(et1.getText().toString());
        }catch (Exception e) {
            MainActivity.showMessage("按键错误");
            e.printStackTrace();
            return;
        }
        if(ID<1||ID>255)
        {
            MainActivity.showMessage("模块ID错误");
            return;
        }
        if(key<1||key>16)
        {
            MainActivity.showMessage("按键错误");
            return;
        }

        // The reply carries the module ID in bytes 2-3 high byte first, and the address in bytes
        // 4-5 low byte first.
        int id = ((comm.ReadData[2]&0xff)<<8)+(comm.ReadData[3]&0xff);
        if(ID!=id)
            return;
        int addr = (comm.ReadData[4]&0xff)+((comm.ReadData[5]&0xff)<<8);
        int addr2 = comm.sAddrKeyDo+(key-1)*1024;
        if((addr<addr2)||(addr>=addr2+1024))
            return;
        // A reply for the start of the region is the first chunk, so the list is rebuilt from
        // empty rather than added to.
        if(addr==addr2)
        {
            listItem.clear();
        }

        int leng = (comm.ReadData[6]&0xff);
        int i=0;

        int state;
        // Byte 6 gives the payload length; entries start at byte 7 as module, loop and a 16-bit
        // state, low byte first, and a trailing part shorter than 4 bytes is still read as one
        // entry.
        while (leng>0) {
            //回路号为0xff表示配置结束
            if(((comm.ReadData[i+8]) & 0xff)==0xff)
            {
                // Setting RAddr above 1024 makes the handler stop reading and report completion.
                RAddr = 0xffff;
                break;
            }

            HashMap<String, Object> map = new HashMap<>();
            String module = Integer.toString(comm.ReadData[7 + i]&0xff);
            map.put("ItemTitle1",module);
            String light = Integer.toString(comm.ReadData[8 + i]&0xff);
            map.put("ItemTitle2", light);

            String itemtitle;
            // Any nonzero state counts as on, not just 1.
            state = (comm.ReadData[9+i]&0xff)+((comm.ReadData[10+i]&0xff)<<8);
            if(state>0) {
                itemtitle = "打开";
            } else {
                itemtitle = "关闭";
            }
            map.put("ItemTitle3", itemtitle);

            String name;
            Cursor cursor = db.rawQuery("select * from Light WHERE ModuleID=? and Light=? and Device=?",new String[]{module,light,SN});
            if(cursor.moveToFirst()){
                 name = cursor.getString(cursor.getColumnIndex("Name"));
            }else {
                 name = "";
            }
            cursor.close();
            map.put("ItemTitle4", name);

            listItem.add(map);

            i += 4;
            leng-=4;
            // RAddr grows by 4 per parsed entry, so a full 180-byte reply moves it by 180 and the
            // next read starts where this one ended.
            RAddr+=4;
        }
        mSimpleAdapter.notifyDataSetChanged();
    }

    /**
     * Runs both transfers as message loops: what=1 sends the next save batch and what=2 handles a
     * read reply. Both work on the fields of this activity.
     */
    HandleMsg hMsgSetKey = new HandleMsg(){
        public void handleMessage(Message msg) { // handle message
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The index==0 test lets an empty list reach SaveConfig once, so its end
                    // marker is written.
                    if((index<listItem.size()||index==0)){
                        SaveConfig();
                    }else {
                        MainActivity.showMessage("保存配置完成");
                    }
                    break;
                case 2:
                    ReadDataCL();
                    // While RAddr is under 1024 each reply triggers the next read; a reply that
                    // was ignored leaves RAddr unchanged, so the same chunk is asked for again.
                    if(RAddr<1024)
                        ReadConfig();
                    else
                        MainActivity.showMessage("读取配置完成");
                    break;
                default:
                    break;
            }
        }
    };

}
