package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;

/** LanScan finds the gateway by broadcast and hands its address to DeviceLink. */
@RunWith(RobolectricTestRunner.class)
public class LanScanTest {
    @Rule
    public AppRig rig = new AppRig();

    private void loopbackWifi() throws Exception {
        // Sets the Wi-Fi connection info's address to loopback for the scan to use.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) rig.app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    @Test
    public void listsTheGatewayAndHandsItsAddressBack() throws Exception {
        loopbackWifi();
        rig.startMain();
        DeviceLink link = rig.start(DeviceLink.class);
        AppRig.click(link, R.id.radioLanNet);
        AppRig.click(link, R.id.bn4);
        ShadowActivity.IntentForResult request = shadowOf(link).getNextStartedActivityForResult();
        // In LAN mode, bn4 starts the scan with request code 1.
        assertEquals(1, request.requestCode);

        LanScan scan = rig.start(LanScan.class, request.intent);
        ListView found = (ListView) scan.findViewById(R.id.lv_bleList);
        // The test waits for the first answer, then idles 1.5 s more so a repeated answer would
        // show up as a duplicate row.
        rig.waitFor("gateway listed", () -> found.getAdapter().getCount() > 0);
        rig.idle(1500);
        assertEquals(1, found.getAdapter().getCount());
        // The row shows the gateway's IP as its name and its MAC as its address.
        assertEquals("127.0.0.1", AppRig.column(found, R.id.device_name).get(0));
        assertEquals("11:22:33:44:55:66", AppRig.column(found, R.id.device_address).get(0));

        AppRig.clickItem(found, 0);
        // The tap finishes with result code 1; handing the result intent back fills et1 with the
        // IP and keeps LAN checked.
        assertEquals(1, shadowOf(scan).getResultCode());
        shadowOf(link).receiveResult(request.intent, 1, shadowOf(scan).getResultIntent());
        assertEquals("127.0.0.1", AppRig.text(link, R.id.et1));
        assertTrue(((RadioButton) link.findViewById(R.id.radioLanNet)).isChecked());
    }

    @Test
    public void aScreenDestroyedWithoutAPickBroadcastsNoMore() throws Exception {
        loopbackWifi();
        rig.startMain();
        ActivityController<LanScan> scan = Robolectric.buildActivity(LanScan.class).setup();
        ListView found = (ListView) scan.get().findViewById(R.id.lv_bleList);
        rig.waitFor("gateway listed", () -> found.getAdapter().getCount() > 0);

        scan.pause().stop().destroy(); // as a rotation or the system does
        try (DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.0.0.255", 0))) {
            comm.UDPServerPort = lan.getLocalPort(); // where the next scan broadcast would go
            // 2.5 s of idling gives a scan that kept running time to broadcast again.
            rig.idle(2500);
            // A 1 ms receive ends in a timeout when nothing is queued; a received packet reaches
            // fail instead.
            lan.setSoTimeout(1);
            lan.receive(new DatagramPacket(new byte[16], 16));
            fail("a scan broadcast after the screen was destroyed");
        } catch (SocketTimeoutException expected) {
            // nothing came
        }
    }
}
