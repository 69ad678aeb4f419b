/*
 * Runs MainActivity's light-on button against FakeServer, which receives the phone's UDP datagrams
 * and sends back answers built by a Gateway holding serial A1B2C3D4E5F6. Each test calls start()
 * first, filters the datagrams down to relay writes, and replies to chosen ones. It then watches
 * the light's image on page 1 or the latest toast. Every reply is prefixed with a serial item, and
 * the third test varies that serial.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Gateway;

/**
 * The rules a light switch rests on: MainActivity resends the relay write every second until the
 * module state read back shows the asked value, gives up with 通讯故障 after five tries, and takes
 * network answers only from the selected device's serial.
 */
@RunWith(RobolectricTestRunner.class)
public class ResendTest {
    @Rule
    public AppRig rig = new AppRig();

    /**
     * Sent as the first reply in place of the write's own answer; the phone still sends the write
     * again afterwards, so this state does not count as confirmation.
     */
    private static final byte[] UPLOAD_MODULE_1 = {0x00, 0x5a, 7, 1, 0, 1, 0};
    private final Gateway module = new Gateway("A1B2C3D4E5F6", "11:22:33:44:55:66", 1);
    private FakeServer server;
    private MainActivity main;

    @After
    public void closeServer() {
        // Null when a test failed before start() created the server.
        if (server != null) server.close();
    }

    private void start() throws Exception {
        server = new FakeServer();
        main = rig.startWithGateway();
        // Overwrites comm.UDPServerPort after startWithGateway has run, so the relay writes that
        // follow go to this server's port.
        comm.UDPServerPort = server.socket.getLocalPort();
    }

    private static boolean isRelayWrite(byte[] datagram) {
        // Scans every offset, so the frame is found wherever it starts in the datagram; the bound
        // i + 4 < length keeps the read at i + 4 in range. Byte i + 2 is not compared, and 0x30
        // after 0xF8 marks a relay write, while SetKeyTest's config frames carry 0x31.
        for (int i = 0; i + 4 < datagram.length; i++) {
            if (datagram[i] == (byte) 0xa5 && datagram[i + 1] == 0x5a && datagram[i + 3] == (byte) 0xf8
                    && datagram[i + 4] == 0x30) return true;
        }
        return false;
    }

    /** Waits for the phone's next relay write and returns it. */
    private byte[] nextWrite() {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the datagram out.
        byte[][] write = new byte[1][];
        rig.waitFor("relay write", () -> {
            // Datagrams that are not relay writes are polled and dropped, so a later call never
            // sees them.
            byte[] datagram = server.poll();
            if (datagram != null && isRelayWrite(datagram)) write[0] = datagram;
            return write[0] != null;
        });
        return write[0];
    }

    private static byte[] serialItem(String serial) {
        // Nine bytes: 1, 0 and 9, then the six serial bytes at indexes 3 to 8, e.g. A1B2C3D4E5F6
        // becomes A1 B2 C3 D4 E5 F6.
        byte[] item = new byte[9];
        item[0] = 1;
        item[2] = 9;
        System.arraycopy(hex(serial), 0, item, 3, 6);
        return item;
    }

    private static byte[] hex(String text) {
        byte[] b = new byte[text.length() / 2];
        // Two hex digits make one byte. Halving the length drops an odd trailing digit, and a
        // non-hex pair throws NumberFormatException.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private int lightImage() {
        return Page1Test.image(main, R.id.im1);
    }

    @Test
    public void relayWriteIsResentUntilTheStateShowsTheAskedValue() throws Exception {
        start();
        AppRig.click(main, R.id.bnOn1);
        nextWrite();
        // The first write gets UPLOAD_MODULE_1 instead of its own answer.
        server.reply(serialItem("A1B2C3D4E5F6"), module.answer(UPLOAD_MODULE_1));
        byte[] again = nextWrite();
        // Answering the resent write with the gateway's own reply is what turns light 1 on.
        server.reply(serialItem("A1B2C3D4E5F6"), module.answer(again));
        rig.waitFor("light 1 on", () -> lightImage() == R.drawable.on);

        int[] more = new int[1];
        // 2.5 s spans more than two one-second resend periods, so any leftover resend would be
        // counted.
        long end = System.currentTimeMillis() + 2500;
        rig.waitFor("no resend for 2.5 s", () -> {
            byte[] datagram = server.poll();
            if (datagram != null && isRelayWrite(datagram)) more[0]++;
            return System.currentTimeMillis() > end;
        });
        assertEquals(0, more[0]);
        assertNotEquals("通讯故障", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unansweredWriteGivesUpAfterFiveTries() throws Exception {
        start();
        AppRig.click(main, R.id.bnOn1);
        int[] writes = new int[1];
        rig.waitFor("通讯故障", () -> {
            byte[] datagram = server.poll();
            if (datagram != null && isRelayWrite(datagram)) writes[0]++;
            return "通讯故障".equals(ShadowToast.getTextOfLatestToast());
        });
        // Exactly five writes must come before the 通讯故障 toast; four or six fail the test.
        assertEquals(5, writes[0]);
    }

    @Test
    public void answerFromAnotherSerialIsIgnored() throws Exception {
        start();
        AppRig.click(main, R.id.bnOn1);
        byte[] write = nextWrite();
        // A correct answer tagged with another serial leaves the light off, and the write is sent
        // again.
        server.reply(serialItem("0102030405FF"), module.answer(write));
        byte[] again = nextWrite();
        assertEquals(R.drawable.off, lightImage());
        server.reply(serialItem("A1B2C3D4E5F6"), module.answer(again));
        rig.waitFor("light 1 on", () -> lightImage() == R.drawable.on);
    }
}
