/*
 * Keeps one TCP client connection for the process. getTcpThread hands out a single shared
 * instance, and startConn connects on one thread and reads on a second that waits for the first.
 * TcpSend writes through a thread pool so callers never block on the socket. Each received chunk
 * lands in comm.TcpRxdBuf and is announced by an sTcpReceive message on the handler given at first
 * creation. comm.bTcpLink ties them together: a successful connect sets it, end of stream, read
 * errors and stopConn clear it, and the read loop and TcpSend check it.
 */
package com.draletro;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TcpThread  extends Thread{
    private static TcpThread tcpThread;

    private Thread  readThread=null;
    protected  Socket socket;

    HandleMsg hOptMsg =null;
    Context mct=null;

    private static final int POOL_SIZE = 5;
    private ExecutorService mThreadPool;

    private TcpThread(HandleMsg hmsg,Context ct){
        int cpuNumbers = Runtime.getRuntime().availableProcessors();
        // The pool holds five threads per processor, so four processors give 20 threads for queued
        // sends.
        mThreadPool = Executors.newFixedThreadPool(cpuNumbers * POOL_SIZE);
        hOptMsg = hmsg;
        mct=ct;
    }

    /**
     * Only the first call builds the instance; the handler and context passed on later calls are
     * ignored.
     */
    public static TcpThread getTcpThread(HandleMsg hmsg,Context ct) {
        if (tcpThread == null) {
            synchronized (TcpThread.class) {
                if (tcpThread == null) {
                    tcpThread = new TcpThread(hmsg,ct);
                }
            }
        }
        return tcpThread;
    }

    // 接收消息
    public  void receiveMessage() {
        comm.bTcpLink = socket.isConnected() && !socket.isClosed();
        try {
            while (comm.bTcpLink) {
                // read blocks until data arrives and fills the shared 1024-byte buffer from index
                // 0. It returns -1 at end of stream, which the else branch treats as the peer
                // closing and which ends both loops.
                comm.TcpRxdLeng =socket.getInputStream().read(comm.TcpRxdBuf);
                if (comm.TcpRxdLeng > 0) {
                    Message msg = new Message();
                    msg.what = comm.sTcpReceive;
                    // The message carries no copy of the data, so a handler reading comm.TcpRxdBuf
                    // sees whatever the latest read has left there.
                    hOptMsg.sendMessage(msg);
                    if (TcpReceiveCallback != null) {
                        TcpReceiveCallback.OnParserComplete(comm.TcpRxdBuf,comm.TcpRxdLeng);
                    }
                    MainActivity.showMessage(new String(comm.TcpRxdBuf, 0, comm.TcpRxdLeng));
                } else {
                    comm.bTcpLink = false;
                    stopConn();
                    break;
                }

            }
        } catch (Exception e){
            Log.v("tcpserver",e.getMessage());
            comm.bTcpLink = false;
            stopConn();
        }
    }


    /**
     * Clears the link flag. Once startConn has created the read thread, it also shuts and closes
     * the socket through abortRead, which ends a read blocked in receiveMessage. Both paths return
     * false.
     */
    public  boolean stopConn()
    {
        comm.bTcpLink = false;
        if (readThread==null) {
            return false;
        } else {
            abortRead();
            return false;
        }
    }


    public void abortRead() {
        if (socket == null) {
            return;
        }
        try {
            // Both directions are shut before close; if either shutdown fails, the failure is
            // printed and close still runs in its own try.
            socket.shutdownInput();
            socket.shutdownOutput();
        } catch (IOException e) {
             e.printStackTrace();
        }
        try {
            socket.close();
        } catch (IOException e) {
             e.printStackTrace();
        }
        comm.bTcpLink = false;
    }


    public boolean startConn(final String IP,final int Port){
        Thread tcpLinkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // A closed socket cannot be reconnected, so a fresh one replaces it. An already
                // connected socket ends this thread without touching the flag.
                if(socket==null )
                {
                    socket = new Socket();
                }
                if(socket!=null)
                {
                    if(socket.isClosed())
                    {
                        socket = new Socket();
                    }
                }

                if(socket.isConnected())
                {
                    return;
                }
                SocketAddress remoteAddr = new InetSocketAddress(IP, Port);
                try
                {
                    //创建连接超时
                    socket.connect(remoteAddr, 2000);
                    comm.bTcpLink =true;
                }
                catch (IOException e)
                {
                    // After a failed connect the socket is replaced, so the next startConn starts
                    // from an unused one. The flag goes false, so the read thread's loop never
                    // runs.
                    socket = new Socket();
                    Log.v("tcpserver",e.getMessage());
                    comm.bTcpLink = false;
                    return;
                }

            }
        });
        tcpLinkThread.start();

        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    tcpLinkThread.join();//连接完成后再读, 否则读的出错处理会关掉刚建立的连接
                } catch (InterruptedException e) {
                    return;
                }
                while (comm.bTcpLink) {
                    receiveMessage();
                }
            }
        });
        readThread.start();
        return comm.bTcpLink;
    }

    public boolean sendData(byte[] data) throws IOException {
        OutputStream out = socket.getOutputStream();
        if (out == null) {
            return false;
        }
        out.write(data);
        return true;
    }

    public  void TcpSend(final byte[] pData)
    {
        if(!comm.bTcpLink){return;}
        /**
         * 发送数据
         */
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An IOException here, such as from a closed socket, is only printed; the
                    // caller of TcpSend never learns of it.
                    sendData(pData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public interface OnTcpReceiveCallbackBlock {
        //会带参数 TcpRxdLeng
        void OnParserComplete(byte[]  pData,int sRxdLeng );
    }
    private OnTcpReceiveCallbackBlock TcpReceiveCallback;
}
