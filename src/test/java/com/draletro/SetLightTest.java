/*
 * Reads the brightness into seekbar1 and saves the on and off thresholds from seekbar2 and
 * seekbar3 to four bytes at 0x4002 of module 0xFFF8. It then reads those thresholds back into the
 * bars. The second test shows that equal thresholds are refused with an alert.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Brightness and the on/off brightness thresholds of the gateway. */
@RunWith(RobolectricTestRunner.class)
public class SetLightTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetLight open() {
        rig.startWithGateway();
        return rig.start(SetLight.class);
    }

    private static SeekBar bar(SetLight screen, int id) {
        return (SeekBar) screen.findViewById(id);
    }

    @Test
    public void readsBrightnessAndSavesAndReadsBackTheThresholds() {
        SetLight screen = open();

        AppRig.click(screen, R.id.bn1);
        rig.waitForToast("读取完成");
        // 300 is the value the read is expected to put on the brightness bar.
        assertEquals(300, bar(screen, R.id.seekbar1).getProgress());

        bar(screen, R.id.seekbar2).setProgress(200);
        bar(screen, R.id.seekbar3).setProgress(600);
        AppRig.click(screen, R.id.bn3);
        rig.waitForToast("保存配置完成");
        // Each threshold is two bytes, low byte first: 200 is stored as 0xC8 0x00, and 600
        // (0x0258) as 0x58 0x02.
        assertArrayEquals(new byte[] {(byte) 200, 0, 0x58, 0x02}, rig.standIn.gateway().read(0xFFF8, 0x4002, 4));

        bar(screen, R.id.seekbar2).setProgress(10);
        // The bars are moved off the saved values first, so the read has to bring back 200 and
        // 600.
        bar(screen, R.id.seekbar3).setProgress(20);
        AppRig.click(screen, R.id.bn2);
        rig.waitFor("thresholds read", () -> bar(screen, R.id.seekbar2).getProgress() == 200);
        assertEquals(600, bar(screen, R.id.seekbar3).getProgress());
    }

    @Test
    public void refusesAnOnThresholdNotBelowTheOffThreshold() {
        SetLight screen = open();
        bar(screen, R.id.seekbar2).setProgress(500);
        // The on threshold must be strictly below the off threshold, so equal values already fail.
        bar(screen, R.id.seekbar3).setProgress(500);

        AppRig.click(screen, R.id.bn3);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开灯亮度应小于关灯亮度", shadowOf(alert).getMessage().toString());
        // Idling 1.5 s gives any write time to arrive before checking that the four bytes stayed
        // zero.
        rig.idle(1500);
        assertArrayEquals(new byte[4], rig.standIn.gateway().read(0xFFF8, 0x4002, 4));
    }
}
