package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** DeviceLink's device table: network devices through the server, LAN devices locally. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    @Rule
    public AppRig rig = new AppRig();

    private DeviceLink open() {
        rig.startMain();
        return rig.start(DeviceLink.class);
    }

    private String answer(Runnable action) {
        // The dialog from before the action is kept so the wait can tell a new alert from one left
        // over by an earlier step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // The comparison is by identity, so a new dialog with the same text still ends the wait.
        rig.waitFor("the server's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ListView table(DeviceLink screen) {
        return (ListView) screen.findViewById(R.id.listDevice);
    }

    @Test
    public void bindsAndUnbindsANetworkDeviceAsTheServerAnswers() {
        DeviceLink screen = open();
        AppRig.setText(screen, R.id.et1, rig.serial());
        AppRig.setText(screen, R.id.et2, "客厅网关");
        AppRig.setText(screen, R.id.et3, "123");
        assertEquals("设备不存在或密码错误,绑定失败!", answer(() -> AppRig.click(screen, R.id.bn1)));
        assertEquals(0, table(screen).getAdapter().getCount());

        AppRig.setText(screen, R.id.et3, "888888");
        assertEquals("绑定成功", answer(() -> AppRig.click(screen, R.id.bn1)));
        ListView table = table(screen);
        assertEquals(Arrays.asList(rig.serial()), AppRig.column(table, R.id.ItemTitle1));
        assertEquals(Arrays.asList("客厅网关"), AppRig.column(table, R.id.ItemTitle2));
        assertEquals(Arrays.asList("网络"), AppRig.column(table, R.id.ItemTitle3));
        // The only row is also the selected one, so its fourth column shows 选择.
        assertEquals(Arrays.asList("选择"), AppRig.column(table, R.id.ItemTitle4));
        // A second bind of the same serial is answered as already bound.
        assertEquals("已绑定", answer(() -> AppRig.click(screen, R.id.bn1)));

        // bn2 unbinds the device, and the table empties.
        assertEquals("已解绑", answer(() -> AppRig.click(screen, R.id.bn2)));
        assertEquals(0, table(screen).getAdapter().getCount());
    }

    @Test
    public void aBindAnsweredAfterTheScreenWasLeftShowsNothing() {
        rig.startMain();
        // setup runs the lifecycle through resume; the controller is kept so the test can tear the
        // screen down by hand.
        ActivityController<DeviceLink> left = Robolectric.buildActivity(DeviceLink.class).setup();
        AppRig.setText(left.get(), R.id.et1, rig.serial());
        AppRig.setText(left.get(), R.id.et3, "888888");
        AppRig.click(left.get(), R.id.bn1);
        // The bind is still in flight when the screen is left and destroyed.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // 1.5 s lets the server's answer arrive; no dialog may open for the destroyed screen.
        rig.idle(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the server did bind it: binding again says so
        DeviceLink screen = rig.start(DeviceLink.class);
        AppRig.setText(screen, R.id.et1, rig.serial());
        AppRig.setText(screen, R.id.et3, "888888");
        assertEquals("已绑定", answer(() -> AppRig.click(screen, R.id.bn1)));
    }

    @Test
    public void aSerialTypedInLowerCaseIsKeptAsSentAndPage1Answers() {
        MainActivity main = rig.startMain();
        DeviceLink screen = rig.start(DeviceLink.class);
        // The serial is typed in lower case; the table must still show it as rig.serial() returns
        // it.
        AppRig.setText(screen, R.id.et1, rig.serial().toLowerCase());
        AppRig.setText(screen, R.id.et3, "888888");
        assertEquals("绑定成功", answer(() -> AppRig.click(screen, R.id.bn1)));
        assertEquals(Arrays.asList(rig.serial()), AppRig.column(table(screen), R.id.ItemTitle1));

        screen.onBackPressed();
        // Back on page 1, switching light 1 must reach the gateway through the device bound from
        // the lower-case entry.
        AppRig.click(main, R.id.bnOn1);
        rig.waitFor("light 1 shown on", () -> Page1Test.image(main, R.id.im1) == R.drawable.on);
    }

    @Test
    public void bindsLanDevicesAndSetsTheDefault() {
        DeviceLink screen = open();
        // In LAN mode, bn1 adds the typed IP to the table locally with no server answer, so the
        // loop needs no waits.
        AppRig.click(screen, R.id.radioLanNet);
        for (String ip : new String[]{"127.0.0.1", "127.0.0.2"}) {
            AppRig.setText(screen, R.id.et1, ip);
            AppRig.click(screen, R.id.bn1);
        }
        ListView table = table(screen);
        assertEquals(Arrays.asList("LAN", "LAN"), AppRig.column(table, R.id.ItemTitle3));
        // The most recently added row starts as the selection.
        assertEquals(Arrays.asList("", "选择"), AppRig.column(table, R.id.ItemTitle4));

        // Tapping row 0 and then bn3 makes it the default, so the marker moves to it and
        // comm.DeviceSN takes its IP.
        AppRig.clickItem(table, 0);
        AppRig.click(screen, R.id.bn3);
        assertEquals(Arrays.asList("选择", ""), AppRig.column(table(screen), R.id.ItemTitle4));
        assertEquals("127.0.0.1", comm.DeviceSN);

        // Leaving the screen writes the choice to shared comm state: DeviceIndex 1, SendTo 3, and
        // the IP in the first DeviceList entry.
        screen.onBackPressed();
        assertEquals(1, comm.DeviceIndex);
        assertEquals(3, comm.SendTo);
        assertEquals("127.0.0.1", comm.DeviceList.get(0).get("Device"));
    }
}
