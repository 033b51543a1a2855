/*
 * Drives the VIN scanner activity end to end under Robolectric. Once the app has started and the
 * camera permission and a back camera are in place, the activity is set up and laid out, and the
 * test waits until its ZXingScannerView can map a framing rectangle. One synthetic preview frame,
 * with the barcode drawn only inside that rectangle, goes straight to onPreviewFrame. The test
 * then waits for the activity to finish and reads the result code and VIN extra it left.
 */
package com.sybedor.miravik.utils.vinscanner

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code39Writer
import com.sybedor.miravik.R
import com.sybedor.miravik.activities.scan.layOut
import me.dm7.barcodescanner.zxing.ZXingScannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import testing.idleUntil
import testing.startedApp

/** The VIN scanner decodes the Code 39 VIN label the camera sees and hands the VIN back. */
@RunWith(AndroidJUnit4::class)
class VinScannerTest {

    /**
     * The camera's stand-in: one NV21 preview frame of [width] x [height] whose framing area shows
     * the barcode zxing makes of [text], black bars on white.
     */
    private fun frameShowing(text: String, width: Int, height: Int, area: android.graphics.Rect): ByteArray {
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // samples, so 640 x 480 needs 307200 + 153600 = 460800 bytes; luma 0xFF is white and
        // chroma 0x80 is neutral.
        val frame = ByteArray(width * height * 3 / 2) { if (it < width * height) 0xFF.toByte() else 0x80.toByte() }
        val bars = Code39Writer().encode(text, BarcodeFormat.CODE_39, area.width(), area.height())
        for (y in 0 until area.height()) for (x in 0 until area.width()) {
            // Only luma is written, row by row, offset by the framing rectangle's top-left corner.
            if (bars[x, y]) frame[(area.top + y) * width + area.left + x] = 0
        }
        return frame
    }

    @Test
    fun aScannedVinLabelIsReturnedToTheScreenThatAskedForIt() {
        val app = startedApp()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // the phone's back camera, mounted upright
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val scanner = Robolectric.buildActivity(VinScanner::class.java).setup().get()
        layOut(scanner.window.decorView)
        val view = scanner.findViewById<ZXingScannerView>(R.id.zxscan)
        idleUntil("the camera preview") { view.getFramingRectInPreview(640, 480) != null }
        val camera = Camera.open()
        // The frame is sized to the preview size the shadowed camera reports, so the scanner reads
        // it with the dimensions it expects.
        val size = camera.parameters.previewSize

        view.onPreviewFrame(frameShowing("1FTFW1ET9DFC10312", size.width, size.height,
            view.getFramingRectInPreview(size.width, size.height)), camera)
        idleUntil("the decoded VIN") { scanner.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("1FTFW1ET9DFC10312", shadowOf(scanner).resultIntent.getStringExtra("VIN"))
    }
}
