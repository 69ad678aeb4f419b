/*
 * Keeps one process-wide UDP socket. The first getUdpBuild call creates it with broadcast on and
 * starts a daemon thread that blocks in receive and forwards each datagram to the handler. Sends
 * run on a thread pool, so callers never block on name lookup or the socket. The handler and the
 * socket are shared by every caller of the singleton.
 */
package com.draletro;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The UDP transport of the network, LAN and Wi-Fi routes: one socket on a free local port sends
 * every datagram and receives the answers, which reach the handler as comm.sUdpReceive.
 */
public class UDPBuild {
    private static UDPBuild udpBuild;

    private DatagramSocket socket;

    HandleMsg hOptMsg = null;

    private static final int POOL_SIZE = 5;
    private ExecutorService mThreadPool;

    private UDPBuild(HandleMsg hmsg, Context ct) {
        int cpuNumbers = Runtime.getRuntime().availableProcessors();
        // Five pool threads per processor, so 4 cores give 20.
        mThreadPool = Executors.newFixedThreadPool(cpuNumbers * POOL_SIZE);
        hOptMsg = hmsg;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);//LanScan 广播到 a.b.c.255
        } catch (SocketException e) {
            Log.v("udpserver", "no UDP socket: " + e);
            // Without a socket no read thread starts, and Udpsend drops every call.
            return;
        }
        Thread readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receiveMessage();
            }
        });
        // The thread is a daemon, so the blocking receive loop never keeps the process alive.
        readThread.setDaemon(true);
        readThread.start();
    }

    /**
     * Double-checked creation means only the first call builds the instance. The hmsg and ct of
     * later calls are ignored, and all datagrams go to the first handler.
     */
    public static UDPBuild getUdpBuild(HandleMsg hmsg, Context ct) {
        if (udpBuild == null) {
            synchronized (UDPBuild.class) {
                if (udpBuild == null) {
                    udpBuild = new UDPBuild(hmsg, ct);
                }
            }
        }
        return udpBuild;
    }

    // 接收消息: obj 收到的字节, arg1 对方IPv4 (第一段在高字节), arg2 对方端口
    private void receiveMessage() {
        // One buffer is reused for every packet, and datagrams longer than 1024 bytes are cut to
        // it.
        byte[] buf = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                Log.v("udpserver", "receive stopped: " + e);
                return;
            }
            byte[] ip = packet.getAddress().getAddress();
            Message msg = new Message();
            msg.what = comm.sUdpReceive;
            // The data is copied to the packet's length because buf is overwritten by the next
            // receive.
            msg.obj = Arrays.copyOf(packet.getData(), packet.getLength());
            msg.arg1 = ((ip[0] & 0xFF) << 24) | ((ip[1] & 0xFF) << 16) | ((ip[2] & 0xFF) << 8) | (ip[3] & 0xFF);
            msg.arg2 = packet.getPort();
            hOptMsg.sendMessage(msg);
        }
    }

    /**
     * Sends the first len bytes of data to host:port off the main thread. A host that doesn't
     * resolve, or a send that fails, is logged and the datagram dropped.
     */
    public void Udpsend(final byte[] data, final int len, final String host, final int port) {
        if (socket == null) return;
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress address = InetAddress.getByName(host);
                    socket.send(new DatagramPacket(data, len, address, port));
                } catch (IOException e) {
                    Log.v("udpserver", "dropped datagram to " + host + ":" + port + ": " + e);
                }
            }
        });
    }
}
