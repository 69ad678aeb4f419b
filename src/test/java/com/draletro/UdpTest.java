/*
 * Checks one UDP exchange under Robolectric: after rig.startWithGateway() with comm.UDPServerPort
 * aimed at a FakeServer, it waits for the heartbeat, replies with an address item and waits for
 * comm.BJ_IP_Port to hold that address.
 */
package com.draletro;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** UDPBuild carries the heartbeat to the server and the server's answer to UdpReceiveCL. */
@RunWith(RobolectricTestRunner.class)
public class UdpTest {
    @Rule
    public AppRig rig = new AppRig();

    @Test
    public void heartbeatReachesTheServerAndItsAnswerIsRead() throws Exception {
        try (FakeServer server = new FakeServer()) {
            rig.startWithGateway();
            comm.UDPServerPort = server.socket.getLocalPort();
            byte[] phone = {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f, 0x60, 0x71};
            byte[] heartbeat = new byte[3 + phone.length];
            heartbeat[0] = 1;
            // An item is command low byte, command high byte, then its whole length, so this one
            // starts 01 00 0B because 3 + 8 = 11.
            heartbeat[2] = (byte) heartbeat.length;
            System.arraycopy(phone, 0, heartbeat, 3, phone.length);
            rig.waitFor("heartbeat", () -> Arrays.equals(heartbeat, server.poll()));

            byte[] address = "127.0.0.1:40000".getBytes();
            byte[] item = new byte[3 + address.length];
            item[0] = 2;
            // This is command 0x0002, with length 3 + 15 = 18 for the 15-character address text.
            item[2] = (byte) item.length;
            System.arraycopy(address, 0, item, 3, address.length);
            server.reply(item);
            rig.waitFor("answer read", () -> "127.0.0.1:40000".equals(comm.BJ_IP_Port));
        }
    }
}
