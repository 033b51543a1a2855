package testing

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Runs block off the main thread and idles Robolectric's main looper until it has finished: Task
 * listeners run on the main looper, so waiting on the test thread alone would hang.
 */
fun <T> awaitOnMainLooper(block: suspend () -> T): T {
    val result: Deferred<T> = CoroutineScope(Dispatchers.IO).async { block() }
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { result.await() }
}
