/*
 * Tests page 3's settings menu in MainActivity. Each of the first ten entries starts its own
 * screen, and some also set comm.FunctionSel. The eleventh entry asks for a code in a dialog, and
 * only two codes open a screen. nextStarted pops the app's next started intent, so each check
 * consumes exactly one start.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page 3, the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule
    public AppRig rig = new AppRig();

    private Intent nextStarted() {
        return shadowOf(rig.app()).getNextStartedActivity();
    }

    @Test
    public void eachEntryOpensItsScreen() {
        MainActivity main = rig.startMain();
        ListView menu = (ListView) main.findViewById(R.id.list3);
        // Menu position i opens screens[i]; SetMain sits at positions 0, 3 and 4.
        Class<?>[] screens = {SetMain.class, SetFunction.class, SetKey.class, SetMain.class, SetMain.class,
                SetCJDo.class, SetLocation.class, DeviceLink.class, SetWifi.class, SetLight.class};
        // These are the expected FunctionSel values for the first five entries, where -1 means no
        // check: rows 0, 3 and 4 open SetMain with 0, 1 and 2.
        int[] nameSel = {0, -1, -1, 1, 2};
        for (int i = 0; i < screens.length; i++) {
            AppRig.clickItem(menu, i);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
            if (i < nameSel.length && nameSel[i] >= 0) assertEquals(nameSel[i], comm.FunctionSel);
        }
    }

    private void enterCode(MainActivity main, String code) {
        // Item 10 opens the dialog tagged dialogPassword; idling lets the fragment create its view
        // before the view is looked up.
        AppRig.clickItem((ListView) main.findViewById(R.id.list3), 10);
        rig.idle(50);
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialogPassword");
        View view = dialog.getView();
        ((TextView) view.findViewById(R.id.edittext)).setText(code);
        view.findViewById(R.id.dialog_confirm_sure).performClick();
        rig.idle(50);
    }

    @Test
    public void codingEntryOpensItsScreenOnlyForItsCodes() {
        MainActivity main = rig.startMain();
        // " 888888 " still opens SetID, so blanks around the code are ignored.
        enterCode(main, " 888888 ");
        assertEquals(SetID.class.getName(), nextStarted().getComponent().getClassName());
        enterCode(main, "666666");
        assertEquals(SetLan.class.getName(), nextStarted().getComponent().getClassName());
        enterCode(main, "123456");
        // An unknown code starts nothing, so nextStarted returns null.
        assertNull(nextStarted());
    }
}
