/*
 * Fills SetLan's two keep-alive times and its IP field, saves, and compares the five bytes at
 * 0x4000 of module 0xFFFC. The second test walks each bound, expects an alert every time, and
 * expects nothing written.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The gateway's network settings (keep-alive times, network, IP). */
@RunWith(RobolectricTestRunner.class)
public class SetLanTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetLan open() {
        rig.startWithGateway();
        return rig.start(SetLan.class);
    }

    private static void fill(SetLan screen, String time1, String time2, String ip) {
        AppRig.setText(screen, R.id.et1, time1);
        AppRig.setText(screen, R.id.et2, time2);
        AppRig.setText(screen, R.id.et3, ip);
    }

    /** Clicks save and returns the message of the alert it opened. */
    private static String alertOnSave(SetLan screen) {
        // getLatestAlertDialog returns the old dialog when no new alert opens, so keeping the
        // previous one lets assertNotSame fail on a missing alert instead of matching the earlier
        // message.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppRig.click(screen, R.id.bn1);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame("no alert", before, alert);
        return shadowOf(alert).getMessage().toString();
    }

    @Test
    public void savesTheSettingsWithTheSmallerTimeFirst() {
        SetLan screen = open();
        fill(screen, "90", "30", "100");
        ((RadioButton) screen.findViewById(R.id.radioLanNet)).setChecked(true);
        ((RadioButton) screen.findViewById(R.id.radioAppoint)).setChecked(true);

        AppRig.click(screen, R.id.bn1);
        rig.waitForToast("保存配置完成");
        // 90 was typed first and 30 second, yet 30 is stored before 90.
        assertArrayEquals(new byte[] {2, 30, 90, 1, 100}, rig.standIn.gateway().read(0xFFFC, 0x4000, 5));
    }

    @Test
    public void refusesTimesOutside20To120AndAnIpOutside2To254() {
        SetLan screen = open();
        String badTime = "保活时间应在20～120S范围内";
        fill(screen, "19", "30", "100");
        assertEquals(badTime, alertOnSave(screen));
        fill(screen, "30", "121", "100");
        assertEquals(badTime, alertOnSave(screen));
        fill(screen, "30", "", "100");
        // An empty time field counts as out of range too.
        assertEquals(badTime, alertOnSave(screen));

        String badIp = "IP应在2～254范围内";
        // These cases get the IP message instead, so 20 and 120 pass the time check.
        fill(screen, "20", "120", "0");
        assertEquals(badIp, alertOnSave(screen));
        fill(screen, "20", "120", "256");
        assertEquals(badIp, alertOnSave(screen));
        fill(screen, "20", "120", "1");
        assertEquals(badIp, alertOnSave(screen));
        fill(screen, "20", "120", "255");
        assertEquals(badIp, alertOnSave(screen));

        rig.idle(1500);
        // After every refused save and 1.5 s of idle time, the five bytes are still zero.
        assertArrayEquals(new byte[5], rig.standIn.gateway().read(0xFFFC, 0x4000, 5));
    }
}
