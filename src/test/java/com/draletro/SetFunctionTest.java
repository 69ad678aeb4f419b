/*
 * Fills SetFunction's GK, JWD, weekday, ON and OFF check boxes and the group 1 time, then writes.
 * The 68 bytes the gateway holds at 0x4004 of module 1 are compared with a hand-built image. The
 * form is then cleared and read back from the gateway. The other test shows that one empty time
 * field stops the whole write.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The module function screen (GK, JWD and timer groups) against the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class SetFunctionTest {
    @Rule
    public AppRig rig = new AppRig();

    /**
     * Holds one box for each byte the expected image sets, so checking and clearing BOXES covers
     * every field the write test compares.
     */
    private static final int[] BOXES = {R.id.checkBoxGK1, R.id.checkBoxGK3, R.id.checkBoxJWD2,
            R.id.checkBoxWeek1_1, R.id.checkBoxWeek1_7, R.id.checkBoxON1_2, R.id.checkBoxOFF1_16};

    private SetFunction open() {
        rig.startWithGateway();
        return rig.start(SetFunction.class);
    }

    private static void check(SetFunction screen, boolean checked) {
        for (int id : BOXES) ((CheckBox) screen.findViewById(id)).setChecked(checked);
    }

    @Test
    public void writesTheConfigAndReadsItBackIntoTheForm() {
        // The Module row gives module 1 the name the screen shows beside etSet2 when it opens.
        rig.db().execSQL("insert into Module(ModuleID,Name,Device) values(?,?,?)", new Object[]{1, "客厅", rig.serial()});
        SetFunction screen = open();
        assertEquals("1", AppRig.text(screen, R.id.etSet2));
        assertEquals("客厅", AppRig.text(screen, R.id.textSet2Name));
        assertEquals(0, AppRig.stillOpen("com.draletro.SetFunction.DbGetName"));
        check(screen, true);
        AppRig.setText(screen, R.id.Time1_H, "07");
        AppRig.setText(screen, R.id.Time1_M, "30");

        AppRig.click(screen, R.id.bnWrite);
        rig.waitForToast("已写入配置");
        byte[] expected = new byte[68];
        expected[0] = 0x05;              // GK 1 and 3
        expected[2] = 0x02;              // JWD 2
        expected[4] = 0x41;              // group 1: Monday and Sunday
        expected[6] = 7;                 // 07:30
        expected[7] = 30;
        // Masks count from bit 0, so ON light 2 is 0x02. OFF spans bytes 10 and 11 low byte first,
        // so light 16 is bit 15, 0x80 in byte 11.
        expected[8] = 0x02;              // ON light 2
        expected[11] = (byte) 0x80;      // OFF light 16
        assertArrayEquals(expected, rig.standIn.gateway().read(1, 0x4004, 68));

        check(screen, false);
        // Emptying the time fields as well makes the read, not the form, the source of 07 and 30.
        AppRig.setText(screen, R.id.Time1_H, "");
        AppRig.setText(screen, R.id.Time1_M, "");
        AppRig.click(screen, R.id.bnRead);
        rig.waitForToast("已读出配置");
        for (int id : BOXES) assertTrue(((CheckBox) screen.findViewById(id)).isChecked());
        // Boxes next to the set ones stay clear, so the read does not simply tick everything.
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxGK2)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkBoxON2_2)).isChecked());
        assertEquals("07", AppRig.text(screen, R.id.Time1_H));
        assertEquals("30", AppRig.text(screen, R.id.Time1_M));
        // Group 2's hour was never filled in and reads back as 00, padded to two digits.
        assertEquals("00", AppRig.text(screen, R.id.Time2_H));
    }

    @Test
    public void anEmptyTimeFieldWritesNothing() {
        SetFunction screen = open();
        check(screen, true);
        // Only group 2's minute is emptied, yet nothing at all is written.
        AppRig.setText(screen, R.id.Time2_M, "");
        AppRig.click(screen, R.id.bnWrite);
        // One second of idle time lets any write land before the all-zero check.
        rig.idle(1000);
        assertArrayEquals(new byte[68], rig.standIn.gateway().read(1, 0x4004, 68));
    }
}
