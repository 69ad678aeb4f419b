/*
 * Shows the settings menu and opens the screen that matches the tapped row. Each row of
 * sSetMenuItem gets the same arrow icon through a SimpleAdapter, and the click handler switches on
 * row position. Rows 0, 3 and 4 all open SetMain, telling it apart only by comm.FunctionSel. Row
 * 10 opens a password dialog instead of an activity. hMsgPage3 is published in comm.hMsgPage3; on
 * what 1 it compares comm.strDg with two code strings and opens SetID or SetLan.
 */
package com.draletro;

import android.content.Context;
import android.content.Intent;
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

import com.ixreno.BleActivity;
import com.ixreno.BleScan;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFragment3 extends Fragment {
    /**
     * Array order sets list positions, and onItemClick relies on those positions, so reordering or
     * inserting entries means renumbering the switch cases too.
     */
    private static final String[] sSetMenuItem = { "模块名称设置", "模块功能设置", "模块按键设置", "灯名称设置", "场景名称设置", "场景动作设置",
            "经纬度及时间设置", "通讯设备绑定", "Wifi通讯设备网络设置", "光控亮度设置", "模块编码" };
    LinearLayout la;
    Context context;
    private ListView lv;
    Intent intent;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = super.getContext();
        View view = inflater.inflate(R.layout.page3, container, false);
        la = (LinearLayout)view.findViewById(R.id.page3lay);
        lv = (ListView)view.findViewById(R.id.list3);
        //生成动态数组，加入数据
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        // One map per menu entry; the keys must match the from array given to the adapter below.
        for(int i=0;i<sSetMenuItem.length;i++)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("ItemImage", R.drawable.icon_alarm_arrow_right);
            map.put("ItemTitle", sSetMenuItem[i]);
            listItem.add(map);
        }
        //生成适配器的Item和动态数组对应的元素
        SimpleAdapter mSimpleAdapter = new SimpleAdapter(context,listItem,
                R.layout.listview_item3,	//ListItem的XML实现
                //动态数组与ImageItem对应的子项
                new String[] {"ItemImage","ItemTitle"},
                //ImageItem的XML文件里面的一个ImageView,一个TextView ID
                new int[] {R.id.ItemImage,R.id.ItemTitle}
        );
        //添加并且显示
        lv.setAdapter(mSimpleAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Positions follow sSetMenuItem order, not the order of the cases below.
                switch (position){
                    case 0:{
                        // The same SetMain activity serves rows 0, 3 and 4; comm.FunctionSel is
                        // set to 0, 1 or 2 before the start, so it must be written before
                        // startActivity.
                        comm.FunctionSel = 0;
                        intent = new Intent();
                        intent.setClass(context, SetMain.class);
                        startActivity(intent);
                    }break;
                    case 3:{
                        comm.FunctionSel = 1;
                        intent = new Intent();
                        intent.setClass(context, SetMain.class);
                        startActivity(intent);
                    }break;
                    case 4:{
                        comm.FunctionSel = 2;
                        intent = new Intent();
                        intent.setClass(context, SetMain.class);
                        startActivity(intent);
                    }break;
                    case 2:{
                        intent = new Intent();
                        intent.setClass(context, SetKey.class);
                        startActivity(intent);
                    }break;
                    case 1:{
                        intent = new Intent();
                        intent.setClass(context, SetFunction.class);
                        startActivity(intent);
                    }break;
                    case 6:{
                        intent = new Intent();
                        intent.setClass(context, SetLocation.class);
                        startActivity(intent);
                    }break;
                    case 5:{
                        intent = new Intent();
                        intent.setClass(context, SetCJDo.class);
                        startActivity(intent);
                    }break;
                    case 7:{
                        intent = new Intent();
                        intent.setClass(context, DeviceLink.class);
                        startActivity(intent);
                    }break;
                    case 9:{
                        intent = new Intent();
                        intent.setClass(context, SetLight.class);
                        startActivity(intent);
                    }break;
                    case 8:{
                        intent = new Intent();
                        intent.setClass(context, SetWifi.class);
                        startActivity(intent);
                    }break;
                    case 13:{
                        intent = new Intent();
                        intent.setClass(context, SetLocation.class);
                        startActivity(intent);
                    }break;
                    case 10:{
                        // The dialog gets a prompt title and empty data and unit values through
                        // its arguments Bundle.
                        DialogPassword dfrag = new DialogPassword();   //声明一个DialogFragment子类的实例
                        Bundle args = new Bundle();
                        args.putString("ItemTitle", "请输入密码");
                        args.putString("ItemData", "");
                        args.putString("ItemUnit", "");
                        dfrag.setArguments(args);
                        // Uses the activity's platform FragmentManager rather than this support
                        // Fragment's own manager.
                        dfrag.show(getActivity().getFragmentManager(), "dialogPassword");   //显示对话框，getFragmentManager()
                    }break;
                    case 11:{
                        intent = new Intent();
                        intent.setClass(context, BleScan.class);
                        startActivity(intent);
                    }break;
                    case 12:{
                        intent = new Intent();
                        intent.setClass(context, BleActivity.class);
                        startActivity(intent);
                    }break;
                    default:break;
                }
            }
        });
        // Stores the handler in shared state so other code can post to this page; each new view
        // replaces the stored handler.
        comm.hMsgPage3 = hMsgPage3;
        return view;
    }

    HandleMsg hMsgPage3 = new HandleMsg() {
        @Override
        public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1: {
                        // Trimmed so surrounding spaces still match; the two checks are
                        // independent, and a value matching neither code opens nothing.
                        String strT = comm.strDg.trim();
                        if (strT.equals(getString(R.string.strChangeAddrCode))) {
                            //修改模块地址
                            intent = new Intent();
                            intent.setClass(context, SetID.class);
                            startActivity(intent);
                        }
                        if (strT.equals(getString(R.string.strLanCode))) {
                            //Lan设置
                            intent = new Intent();
                            intent.setClass(context, SetLan.class);
                            startActivity(intent);
                        }
                    }break;
                }
            }
    };

}
