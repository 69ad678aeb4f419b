/*
 * Prints the first page instead of asserting anything. After rig.idle(1500) it writes the top bar
 * text, the two module ID fields and, for each shown entry, its name and whether its icon came
 * from R.drawable.on.
 */
package com.draletro;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (`mvn -B test -Dtest=StartApp`): the stand-in of stubs/ on loopback,
 * the phone's ANDROID_ID, MainActivity with the real comm application and the server address at
 * 127.0.0.1; then prints what page 1 shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Rule
    public AppRig rig = new AppRig();

    /**
     * NAMES[i] and IMAGES[i] are the text and the icon of one entry. The loop indexes IMAGES by
     * NAMES.length, so both arrays must keep the same length.
     */
    private static final int[] NAMES = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7,
            R.id.tv8, R.id.tv9, R.id.tv10, R.id.tv11, R.id.tv12, R.id.tv13, R.id.tv14, R.id.tv15, R.id.tv16};
    private static final int[] IMAGES = {R.id.im1, R.id.im2, R.id.im3, R.id.im4, R.id.im5, R.id.im6, R.id.im7,
            R.id.im8, R.id.im9, R.id.im10, R.id.im11, R.id.im12, R.id.im13, R.id.im14, R.id.im15, R.id.im16};

    @Test
    public void start() {
        MainActivity main = rig.startMain();
        rig.idle(1500);
        System.out.println("Page 1: " + AppRig.text(main, R.id.txt_topbar));
        System.out.println("  module ID " + AppRig.text(main, R.id.etID) + ", " + AppRig.text(main, R.id.etIDAddr));
        for (int i = 0; i < NAMES.length; i++) {
            if (!main.findViewById(NAMES[i]).isShown()) continue;
            ImageView image = (ImageView) main.findViewById(IMAGES[i]);
            int art = shadowOf(image.getDrawable()).getCreatedFromResId();
            System.out.println("  " + AppRig.text(main, NAMES[i]) + (art == R.drawable.on ? " on" : " off"));
        }
    }
}
