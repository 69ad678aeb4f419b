/*
 * Covers SetLocation's three jobs. It fills longitude and latitude from the GPS provider's last
 * known fix and saves them. It writes the phone's date to the gateway clock and reads the clock
 * back into MK_Time. Location permissions are granted before the screen starts, except in the last
 * test, which grants them only after the screen has started and still expects the clock read to
 * work.
 */
package com.draletro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/** Position and clock of the gateway, set from the phone. */
@RunWith(RobolectricTestRunner.class)
public class SetLocationTest {
    @Rule
    public AppRig rig = new AppRig();

    private SetLocation open() {
        // Granted before the screen starts, so SetLocation finds them already held.
        shadowOf(rig.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        rig.startWithGateway();
        return rig.start(SetLocation.class);
    }

    @Test
    public void sendsThePhonesLastFix() {
        LocationManager lm = (LocationManager) rig.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.397);
        fix.setLatitude(39.909);
        // The provider is enabled and given a last fix before the screen opens, because the fields
        // are checked right after open().
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        SetLocation screen = open();
        assertEquals("116.397", AppRig.text(screen, R.id.etSet1));
        assertEquals("39.909", AppRig.text(screen, R.id.etSet2));

        AppRig.click(screen, R.id.bn2);
        rig.waitForToast("保存经纬度完成");
        // Longitude then latitude as 32-bit floats, low byte first, at 0x4000 of module 0xFFFF.
        byte[] floats = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(116.397f).putFloat(39.909f).array();
        assertArrayEquals(floats, rig.standIn.gateway().read(0xFFFF, 0x4000, 8));
    }

    @Test
    public void setsTheGatewayClockToThePhonesAndReadsItBack() {
        // the gateway's clock at 2001-01-01 12:00:00
        byte[] f = {(byte) 0xA5, 0x5A, 21, (byte) 0xF8, 0x31, (byte) 0xFF, (byte) 0xFF, 0x06, (byte) 0xC0, 7, 1, 0,
                0, 0, 12, 1, 1, 1, 8, 0, 0};
        // Same frame layout as writeEntries in SetKeyTest: module 0xFFFF, address 0xC006 and seven
        // data bytes, with the CRC over bytes 3 to 18.
        int crc = subprog.CRC16(0xFFFF, f, 3, 16);
        f[19] = (byte) crc;
        f[20] = (byte) (crc >> 8);
        rig.standIn.gateway().answer(f);
        // The year byte starts at 1, so finding today's year minus 2000 there afterwards shows
        // that the sync wrote it.
        assertEquals(1, rig.standIn.gateway().read(0xFFFF, 0xC006, 7)[5]);
        SetLocation screen = open();

        AppRig.click(screen, R.id.bn3);
        rig.waitForToast("同步时间完成");
        LocalDate today = LocalDate.now();
        byte[] clock = rig.standIn.gateway().read(0xFFFF, 0xC006, 7);
        // Bytes 3, 4 and 5 hold day, month and year minus 2000; the other clock bytes are left
        // unchecked.
        assertArrayEquals(new byte[] {(byte) today.getDayOfMonth(), (byte) today.getMonthValue(),
                (byte) (today.getYear() - 2000)}, new byte[] {clock[3], clock[4], clock[5]});

        AppRig.click(screen, R.id.bn4);
        rig.waitFor("clock shown", () -> !AppRig.text(screen, R.id.MK_Time).isEmpty());
        // Only the date prefix, in the yyyy年MM月dd日 pattern plus a space, is compared with MK_Time.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 "));
        assertTrue(AppRig.text(screen, R.id.MK_Time), AppRig.text(screen, R.id.MK_Time).startsWith(date));
    }

    @Test
    public void readsTheClockOnAFirstLaunchThatAsksForTheLocationPermission() {
        rig.startWithGateway();
        // No location permission is held yet when the screen starts.
        SetLocation screen = rig.start(SetLocation.class);
        // the user grants what the screen asked for; the screen goes on as it is
        shadowOf(rig.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);

        AppRig.click(screen, R.id.bn4);
        rig.waitFor("clock shown", () -> !AppRig.text(screen, R.id.MK_Time).isEmpty());
    }
}
