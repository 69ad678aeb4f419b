/*
 * A JUnit rule around each test. before clears the app's static state, closes the last UDP socket
 * and starts a StandIn on free ports. after tears down every activity the test started, then
 * closes the StandIn and the UDP socket. In between, helpers start screens, fill the device table,
 * drive views and run the main looper with fake time kept near real time, so answers arriving on
 * real sockets are handled in order.
 */
package com.draletro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

/**
 * Runs the app in Robolectric against the stand-in of stubs/, on loopback only: the phone's
 * ANDROID_ID is set, comm.UDPServerIp points at 127.0.0.1, and the statics the app keeps across
 * screens start afresh in every test (Robolectric keeps one class loader for all tests).
 */
public class AppRig extends ExternalResource {
    /**
     * Written as the phone's ANDROID_ID before MainActivity starts.
     */
    static final String PHONE_ID = "0a1b2c3d4e5f6071";

    StandIn standIn;
    /**
     * Every controller that start built, in start order, so after can take each one down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        // Cleared first, so nothing the previous test left in comm or UDPBuild is seen by the new
        // StandIn or screens.
        resetStatics();
        // free ports, so a run never meets another one's sockets
        System.setProperty("standin.serverPort", "0");
        System.setProperty("standin.wifiPort", "0");
        standIn = StandIn.start();
    }

    @Override
    protected void after() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen that finished itself is already gone
            }
        }
        standIn.close();
        try {
            // closeUdp throws checked exceptions, which after cannot declare, so they are rethrown
            // unchecked.
            closeUdp();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The serial the stand-in gateway answers to, as the device table keeps it. */
    String serial() {
        // A standin.serial system property overrides the default.
        return System.getProperty("standin.serial", "A1B2C3D4E5F6");
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's database, as its screens open it. */
    SQLiteDatabase db() {
        // Each call builds a new helper and database handle. The name and version must match the
        // app's so that the same file is opened.
        return new MyDBOpenHelper(app(), "my.db", null, 1).getWritableDatabase();
    }

    /** A row of the app's device table (DeviceLink), written before MainActivity reads it. */
    void addDevice(String device, String memo, String type, int def) {
        // Values bind in column order (device, def, type, memo), which differs from the parameter
        // order.
        db().execSQL("insert into DeviceLink(Device,Def,Type,Memo) values(?,?,?,?)",
                new Object[]{device, def, type, memo});
    }

    /** Starts the main screen as the launcher does and points the server at loopback. */
    MainActivity startMain() {
        // Set before start so the screen's creation already finds it.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, PHONE_ID);
        MainActivity main = start(MainActivity.class);
        // Assigned after start returns, replacing whatever the screen's startup left in these
        // fields.
        comm.UDPServerIp = "127.0.0.1";
        comm.UDPServerPort = standIn.serverPort();
        return main;
    }

    /** MainActivity with the stand-in gateway as its one device, on the network route. */
    MainActivity startWithGateway() {
        addDevice(serial(), "gw", "网络", 1);
        MainActivity main = startMain();
        // Fails the test after 15 s if SendTo and DeviceIndex never both reach 1.
        waitFor("device selected", () -> comm.SendTo == 1 && comm.DeviceIndex == 1);
        return main;
    }

    <T extends Activity> T start(Class<T> type) {
        return start(type, null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        // 200 ms of looper time lets messages posted during startup run before the test looks.
        idle(200);
        return controller.get();
    }

    /** Lets fake time run on for ms, in step with real time, so network answers come in. */
    void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        // The loop is a do-while, so even idle(0) runs one step, and idle(200) runs about 20.
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    private void step() {
        try {
            // The real sleep gives socket threads time to deliver. idleFor then runs every
            // main-looper task due in the next 10 ms of fake time.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper, fake time in step with real time, until done holds (at most 15 s). */
    void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        // done is checked before each step, so a condition that is already true returns without
        // running the looper.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            step();
        }
    }

    void waitForToast(String text) {
        // Only the latest toast counts, so a match that another toast later replaced is missed.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    void waitForAlert(String text) {
        waitFor("alert " + text, () -> {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // Matches the latest alert's message only; its title and buttons are not compared.
            return alert != null && text.equals(shadowOf(alert).getMessage().toString());
        });
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when the view has no click listener, which fails the test.
        if (!view.performClick()) fail("nothing took the click on " + view);
    }

    static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void clickItem(AdapterView<?> list, int position) {
        // No row view is passed, so listeners that read the clicked view get null.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** The text of the view id in every row of list, as the adapter shows it. */
    static List<String> column(ListView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position.
            View row = list.getAdapter().getView(i, null, list);
            values.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return values;
    }

    /** How many of the cursors and databases that method (Class.method) opened are still open. */
    static long stillOpen(String method) {
        // CloseGuard records where each unclosed resource was opened. StackTraceElement class
        // names are fully qualified, so method must take the form package.Class.method.
        return ShadowCloseGuard.getErrors().stream().filter(opened -> Arrays.stream(opened.getStackTrace())
                .anyMatch(at -> method.equals(at.getClassName() + "." + at.getMethodName()))).count();
    }

    /** comm's fields back to their initial values, as a new process has them. */
    private static void resetStatics() throws Exception {
        closeUdp();
        // MsgToast is a private static of MainActivity, so it is cleared through reflection.
        Field toast = MainActivity.class.getDeclaredField("MsgToast");
        toast.setAccessible(true);
        toast.set(null, null);
        comm.mBluetoothLeService = null;
        comm.DeviceSN = "";
        comm.bChangeIP = false;
        comm.bChangeCJ = false;
        comm.BJ_IPChangeStatus = 0;
        comm.bOpenUDP = false;
        comm.UDPServerIp = null;
        comm.UDPServerPort = 0;
        comm.BJ_IP_Port = null;
        comm.mDeviceAddress = null;
        comm.mDeviceName = null;
        // The module arrays are zeroed in place, keeping the same array objects.
        for (byte[] module : comm.ModuleData) Arrays.fill(module, (byte) 0);
        Arrays.fill(comm.ModuleType, 0);
        comm.MessStr.clear();
        comm.DeviceList.clear();
        comm.DeviceIndex = 0;
        comm.hMsg = null;
        comm.hMsgSetLight = null;
        comm.hMsgSetKey = null;
        comm.hMsgSetFunction = null;
        comm.hMsgSetLocation = null;
        comm.hMsgSetID = null;
        comm.hMsgDeviceUser = null;
        comm.hMsgLanScan = null;
        comm.hMsgPage1 = null;
        comm.hMsgPage3 = null;
        comm.hMsgDeviceLink = null;
        comm.NoReceiveTime = 0;
        comm.TimeUdpHeart = 0;
        comm.TimeLoadEn = 0;
        comm.FunctionSel = 0;
        comm.DispID = 0;
        comm.TimeSetWifi = 0;
        comm.UdpRxdIp = null;
        comm.bBLEConnected = false;
        comm.bBLEAutoConnecte = false;
        comm.SendTo = 0;
        comm.ReturnMessOfSn = 0;
        comm.BleConnecting = 0;
    }

    /** Closes the UDP socket of the last run, whose handler belongs to its MainActivity. */
    private static void closeUdp() throws Exception {
        // udpBuild and socket are private, hence the reflection. Closing the socket makes the read
        // thread's receive throw, which ends its loop.
        Field single = UDPBuild.class.getDeclaredField("udpBuild");
        single.setAccessible(true);
        UDPBuild udp = (UDPBuild) single.get(null);
        if (udp != null) {
            Field socket = UDPBuild.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((DatagramSocket) socket.get(udp)).close();
            // Clearing the singleton lets the next getUdpBuild build a socket bound to the new
            // run's handler.
            single.set(null, null);
        }
        comm.udpBuild = null;
    }
}
