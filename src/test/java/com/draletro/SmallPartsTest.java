/*
 * Three independent Robolectric checks run under the AppRig rule: the two entries of the QMainMenu
 * dialog, a TcpThread round trip against a local ServerSocket acting as the peer, and what
 * ConfigurationHelper reads from a fixed screen qualifier. The TCP test shares state through
 * comm's static bTcpLink, TcpRxdBuf and TcpRxdLeng, so it polls them with rig.waitFor instead of
 * reading them at once.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Message;
import android.support.v4.content.res.ConfigurationHelper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The menu dialog, the TCP link and the screen configuration helper. */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    @Rule
    public AppRig rig = new AppRig();

    @Test
    public void mainMenuShowsItsTwoEntries() {
        MainActivity main = rig.startMain();
        new QMainMenu(main).show();
        // The dialog's content frame holds one child, the menu, and that menu's children are the
        // entries.
        ViewGroup entries = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup menu = (ViewGroup) entries.getChildAt(0);
        assertEquals(2, menu.getChildCount());
        for (int i = 0; i < 2; i++) {
            TextView entry = (TextView) menu.getChildAt(i);
            assertEquals(i == 0 ? "设置" : "关于", entry.getText().toString());
            // Index 0 of getCompoundDrawables is the left drawable, so each entry must carry an
            // icon on its left.
            assertNotNull(entry.getCompoundDrawables()[0]);
        }
    }

    @Test
    public void tcpThreadSendsHandsWhatItReceivesToItsHandlerAndStopsWhenThePeerCloses() throws Exception {
        rig.startMain();
        int[] received = new int[1];
        HandleMsg handler = new HandleMsg() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == comm.sTcpReceive) received[0]++;
            }
        };
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TcpThread tcp = TcpThread.getTcpThread(handler, rig.app());
            tcp.startConn("127.0.0.1", server.getLocalPort());
            Socket tcpPeer = server.accept();
            rig.waitFor("connected", () -> comm.bTcpLink);
            tcp.TcpSend("ping".getBytes());
            InputStream in = tcpPeer.getInputStream();
            byte[] got = new byte[4];
            int n = 0;
            while (n < 4) n += in.read(got, n, 4 - n);
            assertEquals("ping", new String(got));

            tcpPeer.getOutputStream().write("pong".getBytes());
            rig.waitFor("answer handed on", () -> received[0] == 1);
            assertEquals("pong", new String(comm.TcpRxdBuf, 0, comm.TcpRxdLeng));

            // the reader ends with the connection, and the link stays down
            tcpPeer.close();
            // readThread is reached by reflection, so renaming that field in TcpThread makes
            // getDeclaredField throw and fails the test.
            Field reader = TcpThread.class.getDeclaredField("readThread");
            reader.setAccessible(true);
            Thread readThread = (Thread) reader.get(tcp);
            // The five-second bound turns a reader that never ends into a failed assertion instead
            // of a hung test.
            readThread.join(5000);
            assertFalse(readThread.isAlive());
            assertFalse(comm.bTcpLink);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void configurationHelperGivesTheScreensDpAndDensity() {
        Resources resources = rig.app().getResources();
        // xhdpi maps to 320 dpi, and the smallest width is the lesser of 360 and 640, which is
        // 360.
        assertEquals(360, ConfigurationHelper.getScreenWidthDp(resources));
        assertEquals(640, ConfigurationHelper.getScreenHeightDp(resources));
        assertEquals(360, ConfigurationHelper.getSmallestScreenWidthDp(resources));
        assertEquals(320, ConfigurationHelper.getDensityDpi(resources));
        assertTrue(rig.app().getResources().getDisplayMetrics().densityDpi == 320);
    }
}
