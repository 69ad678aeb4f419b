/*
 * Drives SetKey's entry list (module, light and on/off switch) and its save and load buttons. It
 * checks the bytes the gateway behind rig.standIn keeps for a key's table and the rows that load
 * back. Entries are four bytes each, and a table ends with 0xFF bytes, which is also what a
 * never-saved table reads. The last test preloads the table through answer() with frames built by
 * writeEntries, so loading has to span more than one read.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The key table screen: the entries a key of a module switches, kept by the stand-in gateway. */
@RunWith(RobolectricTestRunner.class)
public class SetKeyTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetKey open() {
        rig.startWithGateway();
        return rig.start(SetKey.class);
    }

    /**
     * The switch decides the state column: 打开 when checked, 关闭 when not.
     */
    private static void add(SetKey screen, String module, String light, boolean on) {
        AppRig.setText(screen, R.id.etSet3, module);
        AppRig.setText(screen, R.id.etSet4, light);
        ((Switch) screen.findViewById(R.id.switch1)).setChecked(on);
        AppRig.click(screen, R.id.bnSetCJDoAdd);
    }

    @Test
    public void savesAKeyTableAndLoadsItBack() {
        SetKey screen = open();
        ListView list = (ListView) screen.findViewById(R.id.listCJDo);
        // etSet1 picks the module, 2 here and the first argument of read below. etSet2's key 3
        // puts the table 2 * 1024 past 0x4400, where key 1's table starts in the other tests.
        AppRig.setText(screen, R.id.etSet1, "2");
        AppRig.setText(screen, R.id.etSet2, "3");
        add(screen, "4", "5", true);
        add(screen, "6", "7", false);
        assertEquals(2, list.getAdapter().getCount());

        AppRig.click(screen, R.id.bnSave);
        rig.waitForToast("保存配置完成");
        byte[] stored = rig.standIn.gateway().read(2, 0x4400 + 2 * 1024, 12);
        // (4, 5, on) becomes 4 5 1 0 and (6, 7, off) becomes 6 7 0 0; four 0xFF bytes then end the
        // table.
        assertArrayEquals(new byte[] {4, 5, 1, 0, 6, 7, 0, 0, -1, -1, -1, -1}, stored);

        AppRig.click(screen, R.id.bnSetCJDoClear);
        assertEquals(0, list.getAdapter().getCount());
        // The name row goes in only after the save, so the 门灯 shown after loading is looked up by
        // the load. Module 6 light 7 has no row and shows an empty name.
        rig.db().execSQL("insert into Light(ModuleID,Light,Name,Device) values(?,?,?,?)",
                new Object[]{4, 5, "门灯", rig.serial()});
        AppRig.click(screen, R.id.bnLoad);
        rig.waitForToast("读取配置完成");
        assertEquals(Arrays.asList("4", "6"), AppRig.column(list, R.id.ItemTitle1));
        assertEquals(Arrays.asList("5", "7"), AppRig.column(list, R.id.ItemTitle2));
        assertEquals(Arrays.asList("打开", "关闭"), AppRig.column(list, R.id.ItemTitle3));
        assertEquals(Arrays.asList("门灯", ""), AppRig.column(list, R.id.ItemTitle4));
    }

    @Test
    public void savesATableLongerThanOneFrameAndAnEmptyTable() {
        SetKey screen = open();
        ListView list = (ListView) screen.findViewById(R.id.listCJDo);
        List<String> loops = new ArrayList<>();
        // 46 entries take 184 bytes, more than the 180 a single read brings, so both save and load
        // must go past one frame.
        for (int i = 1; i <= 46; i++) {
            add(screen, "1", Integer.toString(i), true);
            loops.add(Integer.toString(i));
        }
        AppRig.click(screen, R.id.bnSave);
        rig.waitForToast("保存配置完成");
        AppRig.click(screen, R.id.bnSetCJDoClear);
        AppRig.click(screen, R.id.bnLoad);
        rig.waitForToast("读取配置完成");
        assertEquals(loops, AppRig.column(list, R.id.ItemTitle2));

        AppRig.click(screen, R.id.bnSetCJDoClear);
        AppRig.click(screen, R.id.bnSave);
        rig.waitForToast("保存配置完成");
        // With the module and key fields untouched, the table sits at module 1, 0x4400. Saving an
        // empty list leaves only the end marker there.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, rig.standIn.gateway().read(1, 0x4400, 4));
    }

    @Test
    public void anEntryWithoutAModuleIsNotSaved() {
        SetKey screen = open();
        add(screen, "", "5", true);
        AppRig.click(screen, R.id.bnSave);
        rig.waitForToast("模块ID错误");
        // The refused save leaves the table reading as one never written.
        assertArrayEquals(new byte[] {-1, -1, -1, -1}, rig.standIn.gateway().read(1, 0x4400, 4));
    }

    /** A config write of entries (module 1, loop, state) at offset of key 1 of module 1. */
    private static byte[] writeEntries(int offset, int firstLoop, int count) {
        int n = 4 * count;
        // The frame holds 12 header bytes, n entry bytes and a two-byte CRC. The header runs 0xA5
        // 0x5A, total length, 0xF8 0x31, module 1 high byte first, then the address low byte first
        // and the data length.
        byte[] f = new byte[14 + n];
        int addr = 0x4400 + offset;
        f[0] = (byte) 0xA5;
        f[1] = 0x5A;
        f[2] = (byte) f.length;
        f[3] = (byte) 0xF8;
        f[4] = 0x31;
        f[5] = 0;
        f[6] = 1;
        f[7] = (byte) addr;
        f[8] = (byte) (addr >> 8);
        f[9] = (byte) n;
        f[10] = 1; // sn
        for (int k = 0; k < count; k++) {
            f[12 + 4 * k] = 1;
            f[13 + 4 * k] = (byte) (firstLoop + k);
            // Each entry's fourth byte stays 0. Odd loops get state 1 and even loops 0, so loop 1
            // reads 打开 and loop 50 reads 关闭.
            f[14 + 4 * k] = (byte) ((firstLoop + k) % 2);
        }
        // The CRC covers byte 3 up to just before the CRC itself, skipping 0xA5, 0x5A and the
        // length byte, and is stored low byte first.
        int crc = subprog.CRC16(0xFFFF, f, 3, f.length - 5);
        f[f.length - 2] = (byte) crc;
        f[f.length - 1] = (byte) (crc >> 8);
        return f;
    }

    @Test
    public void loadReadsOnPastOneReplyUntilTheEndMarker() {
        // 50 entries: more than the 45 that one 180-byte read brings
        rig.standIn.gateway().answer(writeEntries(0, 1, 44));
        // 44 entries fill offsets 0 to 175, so the second frame starts at 176 with loops 45 to 50.
        // Nothing is written past byte 200, where the unwritten 0xFF bytes end the table.
        rig.standIn.gateway().answer(writeEntries(176, 45, 6));
        SetKey screen = open();

        AppRig.click(screen, R.id.bnLoad);
        rig.waitForToast("读取配置完成");
        List<String> loops = new ArrayList<>();
        for (int i = 1; i <= 50; i++) loops.add(Integer.toString(i));
        ListView list = (ListView) screen.findViewById(R.id.listCJDo);
        assertEquals(loops, AppRig.column(list, R.id.ItemTitle2));
        assertEquals("打开", AppRig.column(list, R.id.ItemTitle3).get(0));
        assertEquals("关闭", AppRig.column(list, R.id.ItemTitle3).get(49));
    }
}
