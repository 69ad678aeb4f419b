/*
 * Sends a Wi‑Fi name and password as one AT command line over UDP. onCreate loads the layout, and
 * Init wires the buttons and points comm.UdpRxdIp and comm.UdpRxdPort at a fixed target. A
 * once-a-second message on hMsgSetWifi then ticks until onDestroy removes it. The OK button reads
 * both fields, escapes them, encodes the command and hands it to comm.udpBuild.
 */
package com.draletro;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SetWifi extends AppCompatActivity implements View.OnClickListener  {

    Context context;
    LinearLayout setWifiLayout;
    /**
     * Reposts message 1 to itself every 1000 ms. On each tick where comm.TimeSetWifi is positive
     * it takes one off and keeps the layout visible, so a value of 3 lasts three ticks and later
     * ticks only repost.
     */
    HandleMsg hMsgSetWifi = new HandleMsg() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if(comm.TimeSetWifi>0)
                    {
                        comm.TimeSetWifi--;
                        setWifiLayout.setVisibility(View.VISIBLE);
                    }
                    sendEmptyMessageDelayed(1,1000);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        setContentView(R.layout.set_wifi);
        setWifiLayout = (LinearLayout)findViewById(R.id.SetWifiLay);

        Init(this.context);
        hMsgSetWifi.sendEmptyMessageDelayed(1,1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the once-a-second repost started in onCreate.
        hMsgSetWifi.removeMessages(1);
    }


    private void Init(Context mContext) {
        ImageButton BtnBack;
        Button  BtnOk;
        BtnBack = (ImageButton)findViewById(R.id.btn_SetBack);
        BtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SetWifi.this.finish();
            }
        });

        BtnOk = (Button)findViewById(R.id.bn1);
        BtnOk.setOnClickListener(this);

        // With the countdown at zero, the handler's ticks change nothing unless comm.TimeSetWifi
        // is raised again.
        comm.TimeSetWifi = 0;
        comm.UdpRxdIp = "192.168.4.1" ;
        comm.UdpRxdPort = comm.sUdpRxdPort;
        setWifiLayout.setVisibility(View.VISIBLE);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.bn1:
            {
                EditText editSSID;
                EditText edPassWord;
                TextView textMess;

                editSSID = (EditText) findViewById(R.id.etSet1);
                String SSID =editSSID.getText().toString();

                edPassWord = (EditText) findViewById(R.id.etSet2);
                String PassWord =edPassWord.getText().toString();

                // A quote, comma or backslash in the name or password goes out with a backslash before it.
                String str_wifi = String.format("AT+CWJAP=\"%1$s\",\"%2$s\"\r\n",SSID.replaceAll("[\\\\\",]","\\\\$0"),PassWord.replaceAll("[\\\\\",]","\\\\$0"));
                // getBytes() uses the platform default charset, which is UTF-8 on Android, so a
                // non-ASCII name takes several bytes per character; that is why the byte array
                // length, not the string length, goes to the send.
                byte[] bytes = str_wifi.getBytes();


                comm.udpBuild.Udpsend(bytes, bytes.length, comm.UdpRxdIp, comm.UdpRxdPort);

                textMess = (TextView)findViewById(R.id.textView6);
                // The text changes as soon as the packet is handed over; nothing here waits for a
                // reply.
                textMess.setText(getString(R.string.MessWifi_2));

            }
            break;
            default:
                break;
        }
    }

}
