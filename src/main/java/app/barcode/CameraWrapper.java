/*
 * Pairs a non-null Camera with its id; wrap returns null for a null camera rather than letting the
 * constructor throw NullPointerException.
 */
package app.barcode;

import android.hardware.Camera;

public class CameraWrapper {
    public final Camera camera;
    public final int cameraId;

    private CameraWrapper(Camera camera, int cameraId) {
        if (camera == null) {
            throw new NullPointerException("Camera cannot be null");
        }
        this.camera = camera;
        this.cameraId = cameraId;
    }

    public static CameraWrapper wrap(Camera camera, int cameraId) {
        if (camera == null) {
            return null;
        }
        return new CameraWrapper(camera, cameraId);
    }
}
