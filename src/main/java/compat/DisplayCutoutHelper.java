package compat;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.WindowManager;

/**
 * Display cutout handling, which exists from API 28 on.
 */
public class DisplayCutoutHelper {

    @TargetApi(Build.VERSION_CODES.P)
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
