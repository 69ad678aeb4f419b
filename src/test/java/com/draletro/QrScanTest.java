/*
 * Drives DeviceLink's scan button end to end. A QR image of a serial is drawn into a PNG, and its
 * path goes into the capture.image system property before the capture screen runs. The scan intent
 * that DeviceLink starts is then run by hand, and its result is fed back to DeviceLink. The second
 * test grants no camera permission and checks that the click starts nothing but one activity for
 * result, with request code 11003.
 */
package com.draletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import com.google.zxing.activity.CaptureActivity;

/** DeviceLink's QR scan button, with the camera stand-in reading a picture made here. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Rule
    public AppRig rig = new AppRig();
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void scannedSerialGoesIntoTheSerialField() throws Exception {
        // QRCodeWriter returns a 200 by 200 matrix in which true cells are the dark ones.
        BitMatrix code = new QRCodeWriter().encode("A1B2C3D4E5F6", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            // Each set cell becomes a black pixel and each clear cell a white one, so the PNG
            // carries the same pattern as the matrix.
            for (int y = 0; y < 200; y++) picture.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        File frame = folder.newFile("frame.png");
        ImageIO.write(picture, "png", frame);
        // Set before any screen starts, so the capture run later in the test can find the picture.
        System.setProperty("capture.image", frame.getPath());
        // Both permissions are granted up front; the second test grants none and sees the scan
        // screen never start.
        shadowOf(rig.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);

        rig.startMain();
        DeviceLink screen = rig.start(DeviceLink.class);
        AppRig.click(screen, R.id.imageButton);
        // Robolectric only records the intent started for result, so the test starts
        // CaptureActivity itself with that same intent.
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        CaptureActivity capture = rig.start(CaptureActivity.class, scan.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());

        // receiveResult hands DeviceLink the capture's own result intent, as the system would once
        // the scan closes; the serial then lands in et1 and the WAN radio is checked.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("A1B2C3D4E5F6", AppRig.text(screen, R.id.et1));
        assertTrue(((RadioButton) screen.findViewById(R.id.radioWanNet)).isChecked());
    }

    @Test
    public void withoutTheCameraPermissionTheScanScreenIsNotStarted() {
        rig.startMain();
        DeviceLink screen = rig.start(DeviceLink.class);
        AppRig.click(screen, R.id.imageButton);
        // The click still starts something for result, with request code 11003; the next poll
        // returning null proves CaptureActivity was never started.
        assertEquals(11003, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
