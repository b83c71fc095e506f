/*
 * Stand-in for the QR scanner screen of the libzxing library,
 * com.xys.libzxing.zxing.activity.CaptureActivity. The phone's camera is a device; here the
 * scanner's camera "sees" one picture: the image file named by the system property
 * "standin.camera.image" (CAMERA_IMAGE_PROPERTY). The scanner decodes that picture with
 * com.google.zxing:core and finishes with RESULT_OK and the code's text in extra "result", or with
 * RESULT_CANCELED when there is no picture or no code in it.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
    public static final String CAMERA_IMAGE_PROPERTY = "standin.camera.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = scan(System.getProperty(CAMERA_IMAGE_PROPERTY));
        if (text != null) {
            Intent data = new Intent();
            data.putExtra("result", text);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Returns the text of the code in the picture at path, or null if there is no picture or no
     * code in it.
     */
    private String scan(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();
        try {
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
