/*
 * Holds the app's shared state as static fields on the Application subclass, so activities,
 * fragments and threads all read and write the same values without passing them around. Constants
 * give the handler message codes, command codes, memory addresses and register operations used
 * elsewhere. The mutable fields carry buffers, timers, link flags and handler references. Being
 * static, these values last for the life of the process and are not saved, and onCreate sets none
 * of them.
 */
package com.draletro;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Bundle;
import android.widget.ImageView;

import com.ixreno.BleService;

import java.util.ArrayList;
import java.util.HashMap;

public class comm extends Application {
    static final String sUDPServerIp = "udp.server.example";
    static final int sUDPServerPort = 18888;
    static final int sUdpRxdPort = 56063;
    public static  BleService mBluetoothLeService=null;

    public static String DeviceSN="";
    public static boolean bChangeIP=false;
    public static boolean bChangeCJ=false;
    public static int BJ_IPChangeStatus=0;
    public static boolean bOpenUDP=false;
    public static String UDPServerIp;
    public static int UDPServerPort;
    public static String BJ_IP_Port;

    static final byte sUdpHeart = 2;
    static final byte sUdpHeartReturn = 3;
    static final byte sUdpReceive = 4;
    /**
     * TcpThread uses this as msg.what for each TCP chunk it receives.
     */
    static final byte sTcpReceive = 5;
    static final byte sUdpSendLink = 6;
    static final byte sUdpUploadEn = 7;
    static final byte sUpdataModuleType = 8;
    static final byte sUdpOut = 9;
    static final byte sReadAll = 10;
    static final byte sMsgChangeCode = 11;
    static final byte sMsgReadDeviceUser = 12;
    static final byte sMsgDelDeviceUser = 13;


    /**
     * Command codes are ints because values such as 43770 exceed both the byte range and the
     * signed short maximum of 32767.
     */
    static final int sComGetLanIP = 43770;
    static final int sComTransmit = 23205;
    static final int sComUploadEn = 23040;
    static final int sComReadDeviceUser = 21572;
    static final int sComDeviceLink = 21573;
    static final int sComChangeCode = 21574;
    static final int sComDelDeviceUser = 21571;

    static final int sTimeLoadEn = 5;
    static final int sComHeart = 1;
    static final int sComHeartReturn = 2;
    static final int sComDest = 3;
    static final int sComDestAndSet = 4;

    /**
     * Addresses such as 0xc000, which is 49152, also lie above the signed short range, so they are
     * held as int.
     */
    static final int sAddrID = 0xc000;

    static final int sComAT = 21569;
    static final int sComChangeServerIP = 0x12;

    static final int sAddrTime = 0xc006;
    static final int sAddrGK = 0xfff8;
    static final int sAddrPowerID = 0xffff;
    static final int sAddrJWD = 0x4000;
    static final int sAddrKeyDo = 0x4400;
    static final int sAddrFuncTime = 0x4004;
    static final int sAddrCode = 0xc600;

    /**
     * Register operation codes all fit in a signed byte; the largest in this group is 112.
     */
    static final byte sReadRam = 0x23;
    static final byte   sReadRam1 = 0x24;
    static final byte   sWriteRams = 0x30;
    static final byte   sWriteRamsNo = 0x31;
    static final byte   sWriteBit = 0x25;
    static final byte   sWriteRam = 0x26;
    static final byte     sReadBit = 0x21;
    static final byte     sJDQNumber = 16;//继电器数量
    static final byte     sJDQOut =1;
    static final byte   sRegister = 110;
    static final byte   sPBusUpdata = 112;
    static final byte     sPBusWriteUpdata = 111;
    static final int     sNetAddr = 0xfffc;
    static final byte     sAlarmUpdata = 0x10;
    static final byte     sLineBLE = (byte) 50;

    static final int sAddrAnalog = 0x00;

    public static String mDeviceAddress;
    public static String mDeviceName;


    public static UDPBuild udpBuild=null;
    /**
     * Both module tables have 256 rows, so every index from 0 to 255, the full range of an
     * unsigned byte, has a row. ModuleData keeps 50 bytes per row.
     */
    public static byte[][] ModuleData = new byte[256][50];
    public static int[] ModuleType = new int[256];
    /**
     * TcpThread reads into this buffer from index 0 on each read, so one chunk is at most 1024
     * bytes. TcpRxdLeng holds the count from the latest read, and the next read overwrites both.
     */
    public static byte []TcpRxdBuf = new byte[1024];
    public static  int TcpRxdLeng=0;
    public static byte []NeedSendData = new byte[256];
    public static byte []ReadData = new byte[256];
    public static Bundle BundleData;//主界面传递的参数

    public static HashMap<Integer, String> MessStr = new HashMap<Integer, String>();


    /*
     * 存储RTU设备
     */
    public static ArrayList<HashMap<String, Object>> DeviceList = new ArrayList<HashMap<String,Object>>();

    public static int DeviceIndex = 0;
	/*
	 * 主UDP处理
	 */
    public static HandleMsg hMsg;
    /*
     * 创建手键盘消息
     */
    public static HandleMsg hMsgSetLight = null;
    public static HandleMsg hMsgSetKey = null;
    public static HandleMsg hMsgSetFunction = null;
    public static HandleMsg hMsgSetLocation = null;
    public static HandleMsg hMsgSetID = null;
    public static HandleMsg hMsgDeviceUser = null;
    public static HandleMsg hMsgLanScan = null;
    public static HandleMsg hMsgPage1 = null;
    public static HandleMsg hMsgPage3 = null;

    public static HandleMsg hMsgDeviceLink = null;

    public static int SetDeviceCount=0;

    /**
     * Sixteen image slots, matching sJDQNumber.
     */
    public static ImageView []im= new ImageView[16];
    /*
     * 开关值0:开，1:关 2:断
     */
    public static int [][]Light = new int[256][16];

    static final int sNoReceiveTime = 300;
    public static int NoReceiveTime = 0;
    static final int sMaxHeartTime = 60;
    static final int sMinHeartTime = 30;
    public static int SetHeartTime =0;
    static final int sTimeUdpHeart = 10;
    public static int TimeUdpHeart =0;

    public static int TimeLoadEn;
    public static int TimeM =0;
    public static int TimeS =0;

    public static int RunTimeS = 0;

    public static int FunctionSel =0;
    public static int DispID =0;
    public static String strDg;

    /**
     * SetWifi sets this to 0 in its Init and counts it down once a second while it is positive.
     */
    public static int TimeSetWifi = 0;
    /**
     * SetWifi's Init fills these with its fixed target and sUdpRxdPort before its OK button sends
     * there.
     */
    public static String UdpRxdIp;
    public static int UdpRxdPort;

    public static  ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public static boolean bBLEConnected =false;
    public static boolean bBLEAutoConnecte =false;
    public static int SendTo=0;
    public static int ReturnMessOfSn=0;

    /**
     * TcpThread's connect thread sets this on success. End of stream, a read error or stopConn
     * clears it, and TcpThread's read loop and TcpSend both check it.
     */
    public static boolean bTcpLink=false;
    public static int BleConnecting=0;

    public  static int BleMTU;
    public  static MyFragment1 myFragment1 =null;
    public  static MyFragment2 myFragment2 =null;
    public  static MyFragment3 myFragment3 =null;
    public  static MyFragment4 myFragment4 =null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
