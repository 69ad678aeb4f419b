/*
 * Stands in for the cloud server with a UDP socket on a free loopback port, for tests that read
 * the phone's requests and write the answers themselves. poll reads one datagram with a 10 ms
 * timeout and remembers its packet. reply sends to that packet's sender, so a poll that returned
 * data must come before any reply.
 */
package com.draletro;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** A loopback UDP socket in the server's place, for tests that answer the phone by hand. */
class FakeServer implements AutoCloseable {
    final DatagramSocket socket;
    DatagramPacket last;

    FakeServer() throws IOException {
        // Port 0 lets the system pick a free port, which tests read from socket.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // The 10 ms timeout keeps poll from blocking a test that polls in a loop.
        socket.setSoTimeout(10);
    }

    /** The next datagram received, or null when none came within 10 ms. */
    byte[] poll() {
        // The buffer holds 1024 bytes, so longer datagrams are cut short.
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        last = packet;
        // Copies only the received length, not the whole 1024-byte buffer.
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Answers the sender of the last datagram received. */
    void reply(byte[]... items) throws IOException {
        // The items are joined in order into one datagram: for example, a 10-byte header and a
        // 6-byte body send 16 bytes.
        int len = 0;
        for (byte[] item : items) len += item.length;
        byte[] data = new byte[len];
        int at = 0;
        for (byte[] item : items) {
            System.arraycopy(item, 0, data, at, item.length);
            at += item.length;
        }
        // Uses the sender address of the packet kept by the last successful poll.
        socket.send(new DatagramPacket(data, data.length, last.getSocketAddress()));
    }

    @Override
    public void close() {
        socket.close();
    }
}
