/*
 * Enters the ID range 5 to 9 in SetID and starts coding. It checks the status text, the toast and
 * the six bytes at address 0 of module 0xFFFF. It then stops coding and waits until the gateway's
 * codingId() returns 0.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Module address coding over an ID range. */
@RunWith(RobolectricTestRunner.class)
public class SetIDTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetID open() {
        rig.startWithGateway();
        return rig.start(SetID.class);
    }

    @Test
    public void startsAndStopsCoding() {
        SetID screen = open();
        AppRig.setText(screen, R.id.etSet1, "5");
        AppRig.setText(screen, R.id.etSet2, "9");

        AppRig.click(screen, R.id.bn1);
        // The range start shows padded to three digits, so 5 appears as 005.
        rig.waitFor("coding shown", () -> AppRig.text(screen, R.id.tv1).equals("正在编码005，请在对应的模块上按任意键完成编码。"));
        rig.waitForToast("已开始编码");
        // 5 and 9 are stored as 16-bit values, low byte first; the 0x5A and 0 after them are
        // compared as they stand.
        assertArrayEquals(new byte[] {5, 0, 9, 0, 0x5A, 0}, rig.standIn.gateway().read(0xFFFF, 0, 6));

        AppRig.click(screen, R.id.bn2);
        // The status text clears on the click itself, before the gateway reports coding stopped.
        assertEquals("", AppRig.text(screen, R.id.tv1));
        rig.waitFor("coding stopped", () -> rig.standIn.gateway().codingId() == 0);
        rig.waitForToast("已停止编码");
    }
}
