/*
 * Lists the scenes that have actions stored in the local database and replays a scene's actions
 * when its row is tapped. DispCJ checks scene numbers 1 to 255 against table CJDo and shows each
 * one that has rows, with its name from table CJ. It records which scene each visible row stands
 * for in LineCJ. A tap looks up that scene's CJDo rows and posts one packed message per row to
 * comm.hMsg, 300 ms apart. The list is rebuilt through hMsgPage2 when the page becomes visible and
 * comm.bChangeCJ is set.
 */
package com.draletro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFragment2 extends Fragment implements View.OnClickListener{
    LinearLayout la;
    Context context;
    private ListView lv;
    /**
     * Filled by DispCJ with the scene number of each visible row, in row order, so a ListView
     * position maps straight to a scene; 255 slots cover the largest possible count of scenes 1 to
     * 255.
     */
    int[] LineCJ = new int[255];    //记录当前显示的行对应的场景
    ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = super.getContext();
        View view = inflater.inflate(R.layout.page2, container, false);
        la = (LinearLayout)view.findViewById(R.id.page2lay);
        lv = (ListView)view.findViewById(R.id.list2);       //创建List对象
        // Opens database file my.db at schema version 1; the same handle db is reused by DispCJ
        // and the click handler.
        myDBHelper = new MyDBOpenHelper(context, "my.db", null, 1);
        db = myDBHelper.getWritableDatabase();
        DispCJ();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor;
                // Positions index LineCJ only up to the number of rows DispCJ last wrote, which
                // matches the adapter's row count.
                int CJ = LineCJ[position];
                String sql;
                int dispMax=0;
                // comm.SendTo is changed per row below and put back to this saved value once all
                // rows are queued.
                int OldSendTo = comm.SendTo;
                sql = "select * from CJDo WHERE CJ=?";
                cursor = db.rawQuery(sql, new String[]{Integer.toString(CJ)});
                if (cursor.moveToFirst()){
                    do {
                        String Device = cursor.getString(cursor.getColumnIndex("Device"));
                        if(Device.equals("网络"))
                            comm.SendTo=1;
                        if(Device.equals("蓝牙"))
                            comm.SendTo=2;
                        if(Device.equals("LAN"))
                            comm.SendTo=3;
                        int ToAddr = cursor.getInt(cursor.getColumnIndex("ModuleID"));
                        // Light numbers in the table start at 1, while the port field starts at 0,
                        // so light 3 becomes port 2.
                        int ToPort = cursor.getInt(cursor.getColumnIndex("Light"))-1;
                        String strDO = cursor.getString(cursor.getColumnIndex("Do"));
                        int ToDo;
                        // Any Do value other than the string "打开" is sent as 0.
                        if (strDO.equals("打开"))
                            ToDo = 1;
                        else
                            ToDo = 0;
                        Message msg = new Message();
                        // Packs address, port and action into one int. ModuleID 2, Light 3, Do
                        // "打开" gives (2<<23)+(2<<16)+(1<<8) = 16777216+131072+256 = 16908544, plus
                        // comm.sJDQOut.
                        msg.what = (ToAddr<<23)+(ToPort<<16)+(ToDo<<8)+comm.sJDQOut;
                        msg.arg1 = 3;
                        int j = MainActivity.GetDeviceListIndex(Device);
                        // The device's list index is offset by 65536, so index 2 is sent as 65538.
                        msg.arg2 = j + 65536;
                        // The delay grows with each row, so the first three actions go out at 0,
                        // 300 and 600 ms rather than all at once.
                        comm.hMsg.sendMessageDelayed(msg, dispMax * 300);
                        dispMax++;
                    }while (cursor.moveToNext());
                }
                cursor.close();
                comm.SendTo = OldSendTo;
            }
        });

        return view;
     }

    /**
     * Posting what 1 to this handler rebuilds the scene list on the main thread; other values are
     * ignored.
     */
    HandleMsg hMsgPage2 = new HandleMsg() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:{
                    DispCJ();
                }break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            default:break;
        }
    }

    private void DispCJ()
    {
        String sql;
        Cursor cursor;
        int i, dispMax=0;
        // Clearing first stops a rebuilt list from keeping rows for scenes whose actions were
        // removed.
        listItem.clear();
        for (i=1; i<=255; i++){
            sql = "select * from CJDo WHERE CJ=?";
            cursor = db.rawQuery(sql,new String[]{Integer.toString(i)});

            // Only scenes with at least one CJDo row are listed; the first cursor is closed here
            // because the variable is then pointed at the CJ query.
            if (cursor.moveToFirst()){
                cursor.close();
                sql = "select * from CJ WHERE CJ=?";
                cursor = db.rawQuery(sql,new String[]{Integer.toString(i)});
                String ItemTitle="";
                // A scene with actions but no CJ row is still listed, with an empty name.
                if (cursor.moveToFirst()){
                    ItemTitle = cursor.getString(cursor.getColumnIndex("Name"));
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ItemTitle", "场景"+i);
                map.put("ItemText", ItemTitle);
                listItem.add(map);
                LineCJ[dispMax] = i;
                dispMax++;
            }
            // Closes whichever cursor is current: the CJDo one when the scene had no rows,
            // otherwise the CJ one.
            cursor.close();
        }
        //生成适配器的Item和动态数组对应的元素
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(context,listItem,
                R.layout.listview_item2,	//ListItem的XML实现
                //动态数组与ImageItem对应的子项
                new String[] {"ItemTitle", "ItemText"},
                //ImageItem的XML文件里面的两个TextView ID
                new int[] {R.id.ItemTitle, R.id.ItemText}
        );
        //添加并且显示
        lv.setAdapter(mSimpleAdapter);

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            try {
                // The flag is cleared before posting, so repeated visibility changes queue one
                // refresh, which runs after 1000 ms.
                if (comm.bChangeCJ) {
                    comm.bChangeCJ = false;
                    Message msg = new Message();
                    msg.what = 1;
                    hMsgPage2.sendMessageDelayed(msg, 1000);
                }
            }
            catch (Exception ex){ }
        }
    }
}
