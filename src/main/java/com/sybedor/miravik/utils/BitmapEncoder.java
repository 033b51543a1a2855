/*
 * Turns a bitmap into Base64 text of a JPEG. The longer side is first scaled down to at most 1280
 * pixels with the aspect ratio kept, and the result is then compressed at quality 50 and encoded.
 */
package com.sybedor.miravik.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public abstract class BitmapEncoder {
    
    private static final int MAX_SIZE = 1280;

    public static String encodeToBase64(Bitmap image) {
        Bitmap scaledImage = scaleBitmap(image);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 50, baos);
        byte[] b = baos.toByteArray();

        // Base64.DEFAULT breaks the output into lines, so the returned string contains newline
        // characters.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private static Bitmap scaleBitmap(Bitmap currentBm) {
        int width = currentBm.getWidth();
        int height = currentBm.getHeight();
        LvmLogger.debugTrace("Width and height are " + width + "--" + height);
        if (width > height) {
            // The aspect ratio is kept: 3000x2000 becomes 1280x853. A width under
            // 1280 gives scale 0 and the bitmap is returned as is.
            int scale = width / MAX_SIZE;
            if(scale == 0 ) {
                return currentBm;
            }
            // The multiply is done in long so that a large side times 1280 cannot overflow int
            // before the divide.
            height = (int) ((long) height * MAX_SIZE / width);
            width = MAX_SIZE;
        } else if(height > width) {
            // Portrait counterpart of the branch above: 1500x4000 becomes 480x1280.
            int scale = height / MAX_SIZE;
            if(scale == 0 ) {
                return currentBm;
            }
            width = (int) ((long) width * MAX_SIZE / height);
            height = MAX_SIZE;
        } else {
            height = MAX_SIZE;
            width = MAX_SIZE;
        }
        LvmLogger.debugTrace("after scaling Width and height are " + width + "--" + height);

        return Bitmap.createScaledBitmap(currentBm, width, height, true);
    }

}
