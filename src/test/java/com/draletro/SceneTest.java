/*
 * Builds scene 1 in SetCJDo through its number fields, the on switch and the add, delete and clear
 * buttons, and reads the action list column by column through AppRig. Later tests switch
 * MainActivity to page 2, where list2 shows the scenes, and click a scene. They then check which
 * lights the gateway behind rig.standIn ends up with. The last test renames scene 1 through
 * SetMain, opened from page 3's menu, and waits for page 2 to show the new name.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** SetCJDo edits the actions of a scene; page 2 lists the scenes and fires them. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    @Rule
    public AppRig rig = new AppRig();

    private MainActivity main;

    private SetCJDo openSceneOne() {
        // main is kept because page 2 lives in MainActivity, and the later tests switch its tabs.
        main = rig.startWithGateway();
        SetCJDo screen = rig.start(SetCJDo.class);
        AppRig.setText(screen, R.id.etSet1, "1");
        AppRig.setText(screen, R.id.etSet2, "1");
        ((Switch) screen.findViewById(R.id.switch1)).setChecked(true);
        return screen;
    }

    private static void add(SetCJDo screen, String light) {
        AppRig.setText(screen, R.id.etSet3, light);
        AppRig.click(screen, R.id.bnSetCJDoAdd);
    }

    @Test
    public void addsDeletesAndClearsSceneActions() {
        SetCJDo screen = openSceneOne();
        ListView actions = (ListView) screen.findViewById(R.id.listCJDo);
        add(screen, "1");
        add(screen, "2");
        // A second add of light 2 leaves the list unchanged, so duplicates are refused.
        add(screen, "2");
        assertEquals(Arrays.asList("1", "2"), AppRig.column(actions, R.id.ItemTitle3));
        assertEquals(Arrays.asList("打开", "打开"), AppRig.column(actions, R.id.ItemTitle4));
        // The first column of an action holds the serial of the device that was current when it
        // was added.
        assertEquals(rig.serial(), AppRig.column(actions, R.id.ItemTitle1).get(0));

        // The row picked by clickItem is the one the delete button removes; row 0 is light 1.
        AppRig.clickItem(actions, 0);
        AppRig.click(screen, R.id.bnSetCJDoDel);
        assertEquals(Arrays.asList("2"), AppRig.column(actions, R.id.ItemTitle3));

        AppRig.click(screen, R.id.bnSetCJDoClear);
        assertEquals(0, actions.getAdapter().getCount());
    }

    @Test
    public void eachActionShowsTheLightNameOfItsOwnDevice() {
        rig.addDevice("B1B2C3D4E5F6", "b", "网络", 0);
        SetCJDo screen = openSceneOne();
        // Both rows share module 1 and light 1 and differ only by Device, so the name shown must
        // come from the device the action belongs to. They are inserted after the screen is open
        // and still show up in the actions.
        rig.db().execSQL("insert into Light(ModuleID,Light,Name,Device) values(?,?,?,?)", new Object[]{1, 1, "门灯", rig.serial()});
        rig.db().execSQL("insert into Light(ModuleID,Light,Name,Device) values(?,?,?,?)", new Object[]{1, 1, "吊灯", "B1B2C3D4E5F6"});
        add(screen, "1");
        ((Spinner) screen.findViewById(R.id.sp_btn)).setSelection(1);
        // Spinner position 1 sets comm.DeviceIndex to 2; waiting on that static before the add
        // ties the second action to device B.
        rig.waitFor("device B selected", () -> comm.DeviceIndex == 2);
        add(screen, "1");

        ListView actions = (ListView) screen.findViewById(R.id.listCJDo);
        assertEquals(Arrays.asList(rig.serial(), "B1B2C3D4E5F6"), AppRig.column(actions, R.id.ItemTitle1));
        assertEquals(Arrays.asList("门灯", "吊灯"), AppRig.column(actions, R.id.ItemTitle5));
    }

    @Test
    public void page2ListsTheSceneAndItSwitchesBothLights() {
        SetCJDo screen = openSceneOne();
        add(screen, "1");
        add(screen, "2");

        ((RadioButton) main.findViewById(R.id.rb_tab2)).setChecked(true);
        ListView scenes = (ListView) main.findViewById(R.id.list2);
        rig.waitFor("scene listed", () -> scenes.getAdapter().getCount() == 1);
        assertEquals("场景1", AppRig.column(scenes, R.id.ItemTitle).get(0));
        // stillOpen must report zero for MyFragment2.DispCJ once the scene list is shown.
        assertEquals(0, AppRig.stillOpen("com.draletro.MyFragment2.DispCJ"));

        AppRig.clickItem(scenes, 0);
        // Actions for lights 1 and 2 switch gateway lights 0 and 1 of module 1, so the gateway's
        // light indexes start at 0; light 2 of the gateway staying 0 shows nothing else was
        // switched.
        rig.waitFor("both lights on", () -> rig.standIn.gateway().light(1, 0) == 1 && rig.standIn.gateway().light(1, 1) == 1);
        assertEquals(0, rig.standIn.gateway().light(1, 2));
    }

    @Test
    public void aSceneNameSavedFromTheMenuShowsOnPage2() {
        add(openSceneOne(), "1");
        ListView scenes = (ListView) main.findViewById(R.id.list2);
        ((RadioButton) main.findViewById(R.id.rb_tab2)).setChecked(true);
        rig.waitFor("scene listed", () -> scenes.getAdapter().getCount() == 1);

        ((RadioButton) main.findViewById(R.id.rb_tab3)).setChecked(true);
        // Item 4 of page 3's list starts SetMain by intent, which Robolectric only records, so the
        // test starts the screen with that intent.
        AppRig.clickItem((ListView) main.findViewById(R.id.list3), 4);
        SetMain names = rig.start(SetMain.class, shadowOf(rig.app()).getNextStartedActivity());
        AppRig.setText(names, R.id.etSet1, "1");
        AppRig.setText(names, R.id.etSet3, "回家");
        AppRig.click(names, R.id.bnSetSave);

        ((RadioButton) main.findViewById(R.id.rb_tab2)).setChecked(true);
        // The saved name shows in the row's ItemText; the wait lets page 2 pick it up after the
        // tab switch.
        rig.waitFor("the new name on page 2", () -> "回家".equals(AppRig.column(scenes, R.id.ItemText).get(0)));
    }
}
