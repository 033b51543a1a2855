/*
 * Opens a camera on this background thread and hands it to a BarcodeScannerView on the main
 * thread. Each openCamera call posts the open to this thread's looper, then posts the preview
 * setup to the main looper, so setupCameraPreview runs on the UI thread.
 */
package app.barcode;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraUtils;
import me.dm7.barcodescanner.core.CameraWrapper;

public class CameraHandlerThread extends HandlerThread {
    private BarcodeScannerView scannerView;

    public CameraHandlerThread(BarcodeScannerView scannerView) {
        super("CameraHandlerThread");
        this.scannerView = scannerView;
        // Started here so that getLooper in openCamera returns a live looper instead of null.
        start();
    }

    public void openCamera(final int cameraId) {
        Handler localHandler = new Handler(getLooper());
        localHandler.post(new Runnable() {
            @Override
            public void run() {
                final Camera camera = CameraUtils.getCameraInstance(cameraId);
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // CameraWrapper here is the imported library class, because a single-type
                        // import shadows this package's own CameraWrapper.
                        scannerView.setupCameraPreview(CameraWrapper.getWrapper(camera, cameraId));
                    }
                });
            }
        });
    }
}
