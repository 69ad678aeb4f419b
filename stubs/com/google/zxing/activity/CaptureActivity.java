/*
 * Stand-in for the QR scan screen of the outside scanner library, whose camera is a device this
 * host doesn't have. Its camera frame is the image file named by the system property
 * capture.image (README); it decodes the QR code in it with zxing core and finishes with
 * RESULT_OK and the extra "qr_scan_result", or with RESULT_CANCELED when the frame holds no code.
 */
package com.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String frame = System.getProperty("capture.image", "");
        try {
            BufferedImage image = ImageIO.read(new File(frame));
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            String text = new QRCodeReader().decode(bitmap).getText();
            setResult(RESULT_OK, new Intent().putExtra("qr_scan_result", text));
        } catch (Exception e) {
            Log.w("CaptureActivity", "no QR code in " + frame + ": " + e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
