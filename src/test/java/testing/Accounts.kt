package testing

import android.content.Intent
import org.robolectric.Shadows.shadowOf
import androidx.test.core.app.ApplicationProvider
import android.app.Application

/** Waits for the app to start an activity of class [cls] and returns the intent it started it with. */
fun startedIntent(cls: Class<*>, seconds: Int = 10): Intent {
    val app = ApplicationProvider.getApplicationContext<Application>()
    var found: Intent? = null
    idleUntil("${cls.simpleName} to be started", seconds) {
        while (found == null) {
            val next = shadowOf(app).nextStartedActivity ?: break
            if (next.component?.className == cls.name) found = next
        }
        found != null
    }
    return found!!
}
