/*
 * Checks that MainActivity starts with a three-page ViewPager whose fragments, reachable through
 * comm, are all added. It also checks that checking each bottom tab's radio button moves the pager
 * to that tab's page constant.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public AppRig rig = new AppRig();

    @Test
    public void startsWithThreePagesAndTheTabsSwitchThem() {
        MainActivity main = rig.startMain();
        ViewPager pager = (ViewPager) main.findViewById(R.id.fragment_vp);
        assertEquals(3, pager.getAdapter().getCount());
        // All three fragments held in comm are added at start, not only the page on screen.
        assertTrue(comm.myFragment1.isAdded() && comm.myFragment2.isAdded() && comm.myFragment3.isAdded());
        assertEquals(0, pager.getCurrentItem());

        ((RadioButton) main.findViewById(R.id.rb_tab3)).setChecked(true);
        // The tabs are checked in the order 3, 2, 1, so each check moves the pager away from its
        // current page.
        assertEquals(MainActivity.PAGE3, pager.getCurrentItem());
        ((RadioButton) main.findViewById(R.id.rb_tab2)).setChecked(true);
        assertEquals(MainActivity.PAGE2, pager.getCurrentItem());
        ((RadioButton) main.findViewById(R.id.rb_tab1)).setChecked(true);
        assertEquals(MainActivity.PAGE1, pager.getCurrentItem());
    }
}
