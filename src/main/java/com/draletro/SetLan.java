/*
 * Screen that reads two keep-alive times and an IP value from text fields, plus radio-button
 * choices, and validates them. It then packs them into the shared comm.NeedSendData buffer as a
 * 19-byte write frame. The frame is queued on comm.hMsg with the sequence number and device index
 * packed into the Message. A completion text is stored in comm.MessStr under the same sequence
 * number.
 */
package com.draletro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

public class SetLan extends AppCompatActivity  implements View.OnClickListener{


    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.set_lan);
        Init(context);
    }

    private void Init(Context context) {

        Button bt = (Button) findViewById(R.id.bn1);
        bt.setOnClickListener(this);

        ImageButton back = (ImageButton) findViewById(R.id.btn_SetBack);
        back.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();//关闭当前页面
            }
        });
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {

            case R.id.bn1:


                int time1 = 0;
                int time2 = 0;
                int ip = 0;
                EditText et1 = (EditText) findViewById(R.id.et1);
                EditText et2 = (EditText) findViewById(R.id.et2);
                EditText et3 = (EditText) findViewById(R.id.et3);

                // A failed parse stops at that field, so it and the later fields stay 0. A 0 time
                // or IP then fails one of the range checks below, so bad input only produces a
                // dialog.
                try {
                    time1 = Integer.parseInt(et1.getText().toString());
                    time2 = Integer.parseInt(et2.getText().toString());
                    ip = Integer.parseInt(et3.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (time1 < 20 || time1 > 120 || time2 < 20 || time2 > 120) {

                    new AlertDialog.Builder(context).setTitle("提示").setMessage("保活时间应在20～120S范围内").setPositiveButton("确定", null).show();
                    break;
                }

                // Orders the times so the smaller goes to byte 13 and the larger to byte 14; 90
                // and 30 are sent as 30 and 90.
                if (time1 > time2) {

                    int t = time1;
                    time1 = time2;
                    time2 = t;
                }

                if (ip < 2 || ip > 254) {

                    new AlertDialog.Builder(context).setTitle("提示").setMessage("IP应在2～254范围内").setPositiveButton("确定", null).show();
                    break;

                }


                // op1 takes the last checked of the three network radios (1, 2 or 3) and stays 0
                // if none is checked. op2 is 1 only when radioAppoint is checked.
                int op1 = 0;
                int op2 = 0;

                RadioButton rb = (RadioButton) findViewById(R.id.radioWanNet);
                if(rb.isChecked()){op1=1;}

                rb = (RadioButton) findViewById(R.id.radioLanNet);
                if(rb.isChecked()){op1=2;}

                rb = (RadioButton) findViewById(R.id.radioLan3Net);
                if(rb.isChecked()){op1=3;}

                rb = (RadioButton) findViewById(R.id.radioAppoint);
                if(rb.isChecked()){op2=1;}


                // Frame layout in the shared buffer: bytes 0–9 are header, with comm.sWriteRamsNo
                // at byte 4. Bytes 10–11 hold the sequence number low byte first, 12–16 the
                // payload and 17–18 the CRC.
                comm.NeedSendData[0] = (byte) 0xA5;
                comm.NeedSendData[1] = (byte) 0x5A;
                comm.NeedSendData[3] = (byte) 0xf8;
                comm.NeedSendData[4] = comm.sWriteRamsNo;


                comm.NeedSendData[5] = (byte) 0xff;
                comm.NeedSendData[6] = (byte) 0xFC;
                comm.NeedSendData[7] = (byte) 0x00;
                comm.NeedSendData[8] = (byte) 0x40;
                comm.NeedSendData[9] = (byte) 0x05;

                int sn = subprog.getNum(1, 32766);

                comm.NeedSendData[10] = (byte) sn;
                comm.NeedSendData[11] = (byte) (sn >> 8);

                comm.NeedSendData[12] = (byte) op1;
                // Times are at most 120 and fit a signed byte. An ip above 127, such as 200,
                // becomes a negative byte but keeps its bit pattern 0xC8.
                comm.NeedSendData[13] = (byte) time1;
                comm.NeedSendData[14] = (byte) time2;
                comm.NeedSendData[15] = (byte) op2;
                comm.NeedSendData[16] = (byte) ip;


                // Total length is 17 data bytes plus 2 CRC bytes. It must be set before arg2 reads
                // it below.
                comm.NeedSendData[2] = (byte) 19;

                // Start 3 and count 14 cover bytes 3–16, leaving bytes 0–2 outside the CRC. The
                // CRC is stored low byte first.
                int crc = subprog.CRC16(0xffff, comm.NeedSendData, 3, 14);

                comm.NeedSendData[17] = (byte) crc;
                comm.NeedSendData[18] = (byte) (crc >> 8);

                Message msg = new Message();
                // The low 16 bits are 0xFC09 and the sequence number sits above them, so sn 3
                // gives 0x0003FC09. arg2 holds the length 19 low and the device index above it;
                // device 2 gives 0x00020013.
                msg.what = 0xFC00 + 9 + (sn << 16);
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

    @Override
    public void onBackPressed() {

        finish();
    }

}
