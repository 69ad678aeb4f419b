package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The device's users on the cloud server: passwords, the user list, deleting users. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCodeTest {
    @Rule
    public AppRig rig = new AppRig();

    private DeviceCode open() {
        rig.startWithGateway();
        // as DeviceLink bn6 starts it
        Intent intent = new Intent(rig.app(), DeviceCode.class).putExtra("", rig.serial());
        return rig.start(DeviceCode.class, intent);
    }

    /** Reads the device's users as that admin; their rows fill the list it returns. */
    private static ListView readUsers(DeviceCode screen, String admin) {
        // radioAdmin is checked before bn2, so the read goes out as the given admin.
        AppRig.click(screen, R.id.radioAdmin);
        AppRig.setText(screen, R.id.et1, admin);
        AppRig.click(screen, R.id.bn2);
        // The list view is returned at once, and callers wait on its adapter count for the answer.
        return (ListView) screen.findViewById(R.id.listDevice);
    }

    @Test
    public void changesAPasswordOfAKnownUserOnly() {
        DeviceCode screen = open();
        AppRig.setText(screen, R.id.et1, "admin");
        AppRig.setText(screen, R.id.et2, "123456");
        AppRig.setText(screen, R.id.et3, "123456");
        AppRig.click(screen, R.id.bn1);
        rig.waitForToast("修改密码成功!");

        // Only et1 changes: an unknown name with the same passwords is refused.
        AppRig.setText(screen, R.id.et1, "nobody");
        AppRig.click(screen, R.id.bn1);
        rig.waitForToast("密码错误!");
    }

    @Test
    public void listsTheUsersAndDeletesTheTappedOneOnlyForAnAdmin() {
        rig.standIn.addUser("bob", "1111", false);
        rig.standIn.addUser("carol", "2222", false);
        DeviceCode screen = open();
        ListView list = readUsers(screen, "admin");
        rig.waitFor("3 user rows", () -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("admin", "bob", "carol"), AppRig.column(list, R.id.ItemTitle1));
        assertEquals(Arrays.asList("admin", "user", "user"), AppRig.column(list, R.id.ItemTitle2));
        // Tapping row 2 selects carol as the user to delete.
        AppRig.clickItem(list, 2);

        AppRig.setText(screen, R.id.et1, "bob");
        // et1 now names bob, who is not an admin, so the delete is refused and the rows stay as
        // they were.
        AppRig.click(screen, R.id.bn3);
        rig.waitForAlert("管理员密码错误,删除设备用户失败!");
        assertEquals(Arrays.asList("admin", "bob", "carol"), AppRig.column(list, R.id.ItemTitle1));

        AppRig.setText(screen, R.id.et1, "admin");
        AppRig.click(screen, R.id.bn3);
        rig.waitForAlert("删除设备用户成功!");
        // With the admin name, the selected carol is removed and two rows remain.
        assertEquals(Arrays.asList("admin", "bob"), AppRig.column(list, R.id.ItemTitle1));
    }

    @Test
    public void anAdminWithAChineseNameReadsTheUsers() {
        // The true argument makes this user an admin; a non-ASCII admin name must still authorize
        // the read.
        rig.standIn.addUser("管理员", "1", true);
        ListView list = readUsers(open(), "管理员");
        rig.waitFor("2 user rows", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("admin", "管理员"), AppRig.column(list, R.id.ItemTitle1));
    }

    @Test
    public void aDeleteAnsweredAfterAReloadLeavesTheReloadedList() throws Exception {
        rig.standIn.addUser("bob", "1111", false);
        rig.standIn.addUser("carol", "2222", false);
        DeviceCode screen = open();
        ListView list = readUsers(screen, "admin");
        rig.waitFor("3 user rows", () -> list.getAdapter().getCount() == 3);
        AppRig.clickItem(list, 2);

        AppRig.click(screen, R.id.bn3);
        // Idling the main looper sends the delete; the sleep lets its answer come in from the
        // network while bn2 is clicked to reload the list.
        shadowOf(Looper.getMainLooper()).idle(); // the delete goes out
        Thread.sleep(300); // its answer comes in while the user reloads the list
        AppRig.click(screen, R.id.bn2);
        rig.waitForAlert("删除设备用户成功!");
        // Whatever order the two answers are handled in, the list must end with two rows and carol
        // gone.
        rig.waitFor("2 user rows", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("admin", "bob"), AppRig.column(list, R.id.ItemTitle1));
    }
}
