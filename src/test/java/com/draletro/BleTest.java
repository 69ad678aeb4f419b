package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import com.ixreno.BleActivity;
import com.ixreno.BleScan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The BLE route: scan, binding, serial read, page 1 and the serial terminal, against BlePeer. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * The binding and page 1 tests expect the device at ADDRESS named NAME; the terminal tests
     * register their own device instead.
     */
    static final String ADDRESS = "C8:47:8C:01:02:03";
    static final String NAME = "gw-ble";

    @Rule
    public AppRig rig = new AppRig();

    private BlePeer peer() {
        return new BlePeer(rig.standIn.gateway());
    }

    @Test
    public void scanListsEachDeviceOnceAndATapReturnsIt() {
        BlePeer peer = peer();
        BluetoothDevice gateway = peer.device(ADDRESS, NAME, true);
        BluetoothDevice other = peer.device("00:11:22:33:44:55", "other", true);
        BleScan scan = rig.start(BleScan.class);

        // The scan registered exactly one LE callback, so feeding results to it directly stands in
        // for the radio.
        BluetoothAdapter.LeScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        callback.onLeScan(gateway, -60, new byte[0]);
        callback.onLeScan(other, -70, new byte[0]);
        // The gateway is reported a second time with a different signal strength; the list must
        // still show it once, in first-seen order.
        callback.onLeScan(gateway, -58, new byte[0]);
        ListView list = scan.findViewById(R.id.lv_bleList);
        assertEquals(Arrays.asList(NAME, "other"), AppRig.column(list, R.id.device_name));
        assertEquals(Arrays.asList(ADDRESS, "00:11:22:33:44:55"), AppRig.column(list, R.id.device_address));

        // Tapping row 0 finishes the scan with result code 0 and the name and addr extras of that
        // device.
        AppRig.clickItem(list, 0);
        assertTrue(scan.isFinishing());
        assertEquals(0, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(NAME, result.getStringExtra("name"));
        assertEquals(ADDRESS, result.getStringExtra("addr"));
    }

    /** DeviceLink after the scan screen returned the device at ADDRESS, as BleScan does. */
    private DeviceLink linkScannedDevice() {
        rig.startMain();
        DeviceLink link = rig.start(DeviceLink.class);
        // BLE is chosen before bn4, so bn4 launches BleScan for a result, which the next lines
        // check.
        AppRig.click(link, R.id.radioBLE);
        AppRig.click(link, R.id.bn4);
        Intent scan = shadowOf(link).getNextStartedActivityForResult().intent;
        assertEquals(BleScan.class.getName(), scan.getComponent().getClassName());
        // The result is delivered by hand with code 0 and the same extras BleScan sets, so
        // DeviceLink goes on as after a real pick.
        shadowOf(link).receiveResult(scan, 0, new Intent().putExtra("name", NAME).putExtra("addr", ADDRESS));
        return link;
    }

    @Test
    public void deviceLinkBindsTheBleDeviceAndReadsItsSerialOnce() {
        BlePeer peer = peer();
        peer.device(ADDRESS, NAME, true);
        DeviceLink link = linkScannedDevice();
        // Binding completes asynchronously, so the test waits until the shared comm flag reports a
        // connection and the serial-read button bn5 is enabled.
        rig.waitFor("connected", () -> comm.bBLEConnected && link.findViewById(R.id.bn5).isEnabled());

        // bn1 adds the linked device to the table; the BLE row shows the address as its title and
        // 蓝牙 as its type.
        AppRig.click(link, R.id.bn1);
        ListView devices = (ListView) link.findViewById(R.id.listDevice);
        assertEquals(Arrays.asList(ADDRESS), AppRig.column(devices, R.id.ItemTitle1));
        assertEquals(Arrays.asList("蓝牙"), AppRig.column(devices, R.id.ItemTitle3));

        // bn5 sends serialRead() over BLE; the serial in et1 comes from the peer's answer, and the
        // WAN radio ends up checked.
        AppRig.click(link, R.id.bn5);
        rig.waitFor("serial shown", () -> AppRig.text(link, R.id.et1).equals(rig.serial()));
        assertTrue(((RadioButton) link.findViewById(R.id.radioWanNet)).isChecked());

        // the answer ends the read: no resend every second, no 通讯故障 after the last try
        rig.idle(3500);
        // Frames are compared by content in the peer's write log; after 3.5 s of idling, a second
        // copy would mean the read had been resent.
        assertEquals(1, count(peer.written, serialRead()));
        assertFalse(ShadowToast.showedToast("通讯故障"));
    }

    @Test
    public void page1SwitchesOneLightAndAllLightsOverBle() {
        peer().device(ADDRESS, NAME, true);
        rig.addDevice(ADDRESS, NAME, "蓝牙", 1);
        MainActivity main = rig.startMain();
        // Page 1 connects by itself from the stored row added with type 蓝牙; the test waits for
        // comm.SendTo to read 2 and for the connection flag.
        rig.waitFor("connected", () -> comm.SendTo == 2 && comm.bBLEConnected);
        // the service was bound once, and its broadcasts reach one receiver
        assertEquals(1, shadowOf(rig.app()).getBoundServiceConnections().size());
        // Counts the receivers listening for the GATT connected action; a second registration
        // would handle every broadcast twice.
        assertEquals(1, shadowOf(rig.app()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")).count());

        AppRig.click(main, R.id.bnOn1);
        rig.waitFor("light 1 on", () -> Page1Test.image(main, R.id.im1) == R.drawable.on);
        assertEquals(1, rig.standIn.gateway().light(1, 0));

        AppRig.click(main, R.id.bnAllOn); // a 44-byte frame, written as three packets
        rig.waitFor("all on", () -> Page1Test.image(main, R.id.im16) == R.drawable.on);
        // All 16 lights of module 1 must be on in the gateway, which shows the whole multi-packet
        // frame reached it.
        for (int i = 0; i < 16; i++) assertEquals(1, rig.standIn.gateway().light(1, i));
    }

    @Test
    public void terminalSendsItsHexTextShowsTheBytesNotifiedBackAndDisconnects() {
        peer().device("84:C2:E4:D6:2F:1B", "ch573_ble-uart", true);
        BleActivity terminal = rig.start(BleActivity.class);
        String connected = terminal.getString(R.string.connected);
        // The terminal connects by itself to the peer's ch573_ble-uart device; the test waits
        // until the state label shows the connected string.
        rig.waitFor("connected", () -> AppRig.text(terminal, R.id.connection_state).equals(connected));

        StringBuilder hex = new StringBuilder();
        // Turns the 13-byte frame into 26 uppercase hex characters, for example 0xA5 becomes "A5";
        // the 0xFF mask stops negative bytes from sign-extending.
        for (byte b : serialRead()) hex.append(String.format("%02X", b & 0xFF));
        AppRig.setText(terminal, R.id.tx_text, hex.toString());
        AppRig.click(terminal, R.id.tx_button);
        // The tx label reports the byte count, 13 for this frame.
        assertEquals("发送数据：13", AppRig.text(terminal, R.id.tx));
        // Puts a space before each pair of serial characters, for example "1A2B" becomes " 1A 2B",
        // to match the terminal's spaced hex display.
        String serial = rig.serial().replaceAll("(..)", " $1");
        rig.waitFor("answer shown", () -> AppRig.text(terminal, R.id.rx_data_id_1).contains(serial));
        // The notified answer must begin with the fixed header bytes, followed directly by the
        // spaced serial.
        assertTrue(AppRig.text(terminal, R.id.rx_data_id_1).startsWith(" A5 5A 12 F8 23 FF FC 00 C0 06" + serial));

        // its disconnect button leaves the device disconnected
        AppRig.click(terminal, R.id.button_off_conn);
        // One second of idling lets the disconnect finish before the state label is read.
        rig.idle(1000);
        assertEquals(terminal.getString(R.string.disconnected), AppRig.text(terminal, R.id.connection_state));
    }

    @Test
    public void theTerminalLeftBeforeItsServiceIsBoundClosesWithoutACrash() {
        peer().device("84:C2:E4:D6:2F:1B", "ch573_ble-uart", true);
        // The controller goes through create, start and resume without idling the main looper, so
        // the service binding is never delivered; teardown must then not throw, which is the whole
        // check.
        ActivityController<BleActivity> terminal = Robolectric.buildActivity(BleActivity.class).create().start().resume();
        terminal.pause().stop().destroy(); // before the main looper delivers the binding
    }

    @Test
    public void aDeviceWithoutTheUartServiceIsRefused() {
        // The false argument registers the device without the UART service.
        peer().device(ADDRESS, NAME, false);
        DeviceLink link = linkScannedDevice();
        rig.waitFor("refusal toast", () -> ShadowToast.showedToast("提示！此设备不为本公司产品"));
        // A short idle gives any late enabling a chance to happen before the test checks that bn5
        // stays disabled.
        rig.idle(200);
        assertFalse(link.findViewById(R.id.bn5).isEnabled());
    }

    /** The serial read DeviceLink's bn5 sends: 6 bytes from 0xC000 of pack 0xFFFC. */
    private static byte[] serialRead() {
        // Bytes 11 and 12 start as zero and receive the checksum below.
        byte[] frame = {(byte) 0xA5, 0x5A, 0x0D, (byte) 0xF8, 0x23, (byte) 0xFF, (byte) 0xFC, 0x00, (byte) 0xC0, 6, 0, 0, 0};
        // The checksum comes from subprog.CRC16 seeded with 0xFFFF, called on the frame with 3 and
        // 8 as its bounds.
        int crc = subprog.CRC16(0xFFFF, frame, 3, 8);
        // The low byte goes first and the high byte second: for example, crc 0x1234 stores 0x34 at
        // index 11 and 0x12 at index 12.
        frame[11] = (byte) crc;
        frame[12] = (byte) (crc >> 8);
        return frame;
    }

    /**
     * Compares with Arrays.equals because byte[] equality is otherwise by identity, so equal
     * frames logged as separate arrays still count.
     */
    private static int count(List<byte[]> items, byte[] item) {
        int n = 0;
        for (byte[] each : items) if (Arrays.equals(each, item)) n++;
        return n;
    }
}
