/*
 * Tests the SetWifi screen under Robolectric: open() starts the app with a gateway, opens the
 * screen and aims comm.UdpRxdIp and UdpRxdPort at rig.standIn's loopback Wi-Fi port. Each test
 * then fills etSet1 and etSet2, clicks bn1 and polls with rig.waitFor for the outcome.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Wi-Fi credentials sent to the gateway's set-up access point. */
@RunWith(RobolectricTestRunner.class)
public class SetWifiTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetWifi open() {
        rig.startWithGateway();
        SetWifi screen = rig.start(SetWifi.class);
        // the module's access point is the stand-in on loopback
        comm.UdpRxdIp = "127.0.0.1";
        comm.UdpRxdPort = rig.standIn.wifiPort();
        return screen;
    }

    @Test
    public void sendsTheCredentials() {
        SetWifi screen = open();
        AppRig.setText(screen, R.id.etSet1, "home-net");
        AppRig.setText(screen, R.id.etSet2, "secret1");

        AppRig.click(screen, R.id.bn1);
        assertEquals(screen.getString(R.string.MessWifi_2), AppRig.text(screen, R.id.textView6));
        rig.waitFor("ssid taken", () -> "home-net".equals(rig.standIn.lastSsid()));
    }

    @Test
    public void anEmptySsidIsAskedForAgainAndTheAskCountsDown() {
        SetWifi screen = open();
        AppRig.setText(screen, R.id.etSet1, "");
        AppRig.setText(screen, R.id.etSet2, "secret1");

        AppRig.click(screen, R.id.bn1);
        rig.waitFor("AT+REQWIFI taken", () -> comm.TimeSetWifi > 0);
        // The earlier wait for a nonzero TimeSetWifi means this one proves that the count fell
        // back to zero, not that it never started.
        rig.waitFor("counted down", () -> comm.TimeSetWifi == 0);
    }
}
