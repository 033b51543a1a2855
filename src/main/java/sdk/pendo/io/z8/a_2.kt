/*
 * Shows capture result dialogs. a() clears the current dialog and shows a fail dialog, and b()
 * switches the progress dialog to the success layout on the UI thread. After success,
 * clearDialogFragment runs after 5000 ms, and also when the parent of the success image is tapped.
 * b() only clears when no activity is available.
 */
package sdk.pendo.io.z8

import android.os.Handler
import android.view.View
import android.widget.ImageView
import sdk.pendo.io.R
import sdk.pendo.io.h8.b_2
import sdk.pendo.io.n8.c_2
import sdk.pendo.io.views.listener.FloatingListenerButton

class a_2 {

    /**
     * Delay in milliseconds before the success dialog is cleared.
     */
    private val a = 5000
    /**
     * Used as the fragment tag for the fail dialog.
     */
    private val b = "error"

    fun a() {
        FloatingListenerButton.clearDialogFragment()

        val failDialog = sdk.pendo.io.h8.a_2.a(R.layout.pnd_capture_fail, R.id.imageViewFail)
        failDialog.show(c_2.h()?.g()?.fragmentManager, b)
    }

        // Swaps the progress dialog's content for the success layout and clears it after a delay
        private fun a(progressDialogFragment: b_2?){
            // Does nothing unless the progress dialog exists and is currently showing.
            if (progressDialogFragment != null && progressDialogFragment.dialog?.isShowing == true) {
                val dialog = progressDialogFragment.dialog
                dialog.setContentView(R.layout.pnd_capture_successful)

                // The no-argument Handler binds to the calling thread's looper; b() calls this
                // inside runOnUiThread, so the delayed clear runs on the main thread.
                Handler().postDelayed({ this@a_2.c() }, a.toLong())
                val imageView = dialog.findViewById(R.id.imageViewSuccess) as ImageView
                val parent = imageView.parent as View

                parent.setOnClickListener { clicked -> this@a_2.a(clicked) }
                dialog.show()
            }
    }

    private fun c(){
        FloatingListenerButton.clearDialogFragment()
    }


        fun b ()
        {
            val activity = c_2.h().g()
            if (activity == null) {
                FloatingListenerButton.clearDialogFragment()
                return
            }
            val progressDialog = FloatingListenerButton.getProgressDialog()
            activity.runOnUiThread {
                a(progressDialog)
            }
        }
        private fun a(view: View) {
            FloatingListenerButton.clearDialogFragment()
        }

  }
