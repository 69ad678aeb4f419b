package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page 1 against the stand-in gateway over the cloud server route. */
@RunWith(RobolectricTestRunner.class)
public class Page1Test {
    @Rule
    public AppRig rig = new AppRig();

    /**
     * Robolectric records the resource ID each drawable was created from; comparing it with
     * R.drawable.on or off gives the icon's state.
     */
    static int image(MainActivity main, int id) {
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchesOneLightAndAllLightsOnAndOff() {
        MainActivity main = rig.startWithGateway();

        AppRig.click(main, R.id.bnOn3);
        // Gateway lights are indexed from 0, so button 3 maps to light(1, 2) of module 1.
        rig.waitFor("light 3 on", () -> image(main, R.id.im3) == R.drawable.on);
        assertEquals(1, rig.standIn.gateway().light(1, 2));
        // The neighbouring light stays off, so only light 3 changed.
        assertEquals(R.drawable.off, image(main, R.id.im2));

        AppRig.click(main, R.id.bnOff3);
        rig.waitFor("light 3 off", () -> image(main, R.id.im3) == R.drawable.off);
        assertEquals(0, rig.standIn.gateway().light(1, 2));

        AppRig.click(main, R.id.bnAllOn);
        // Both ends, lights 1 and 16, are checked on screen; the loop then checks all sixteen in
        // the gateway.
        rig.waitFor("all on", () -> image(main, R.id.im1) == R.drawable.on && image(main, R.id.im16) == R.drawable.on);
        for (int i = 0; i < 16; i++) assertEquals(1, rig.standIn.gateway().light(1, i));

        AppRig.click(main, R.id.bnAllOff);
        rig.waitFor("all off", () -> image(main, R.id.im1) == R.drawable.off && image(main, R.id.im16) == R.drawable.off);
        for (int i = 0; i < 16; i++) assertEquals(0, rig.standIn.gateway().light(1, i));
    }

    @Test
    public void moduleIdStepsUpAndDownAndThePageFollowsTheModuleType() {
        rig.standIn.gateway().setModuleType(2, 0x5002);
        MainActivity main = rig.startWithGateway();

        AppRig.click(main, R.id.btn_IDadd);
        // The ID text updates at once; module 2's type is then read from the gateway into
        // comm.ModuleType.
        assertEquals("2", AppRig.text(main, R.id.etID));
        rig.waitFor("module 2 read", () -> comm.ModuleType[2] == 0x5002);
        // For this type, the page hides group 9-12 and keeps group 5-8, so 8 lights are shown.
        rig.waitFor("8 lights shown", () -> main.findViewById(R.id.Group9_12).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.Group5_8).getVisibility());

        AppRig.click(main, R.id.btn_IDsub);
        assertEquals("1", AppRig.text(main, R.id.etID));
        // Back on module 1, group 13-16 is visible again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.Group13_16).getVisibility());
        AppRig.click(main, R.id.btn_IDsub);
        // Stepping down from 1 leaves 1, so the ID never goes below 1.
        assertEquals("1", AppRig.text(main, R.id.etID));
        // each name lookup closes what it opened
        assertEquals(0, AppRig.stillOpen("com.draletro.MyFragment1.DbGetModuleName"));
        assertEquals(0, AppRig.stillOpen("com.draletro.MyFragment1.DbGetLightName"));
    }

    @Test
    public void aModuleTypeReadReachesPage1AndTheOpenFunctionScreen() {
        rig.standIn.gateway().setModuleType(2, 0x5002);
        MainActivity main = rig.startWithGateway();
        SetFunction function = rig.start(SetFunction.class);
        // SetFunction is set to module 2, so its layout must follow the same type read as page 1.
        AppRig.setText(function, R.id.etSet2, "2");
        rig.idle(1500); // page 1's own redraw after it was shown is over

        AppRig.click(main, R.id.btn_IDadd);
        rig.waitFor("page 1 shows 8 lights", () -> main.findViewById(R.id.Group9_12).getVisibility() == View.GONE);
        // For the 8-light type, SetFunction hides la1_2 and shows la1_1.
        assertEquals(View.GONE, function.findViewById(R.id.la1_2).getVisibility());
        assertEquals(View.VISIBLE, function.findViewById(R.id.la1_1).getVisibility());
    }
}
