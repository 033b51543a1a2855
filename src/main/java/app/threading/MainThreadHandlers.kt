/*
 * Creates the main-thread coroutine dispatcher once, when the object is first loaded, by wrapping
 * an asynchronous main-looper handler in `HandlerContext`. `createHandler` picks how to build an
 * async handler from the API level: `Handler.createAsync` on 28 and above, a hidden constructor
 * below that, and a plain handler as the last fallback. `createDispatcher` wraps any given handler
 * and name the same way.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainThreadHandlers {
    @Volatile
    private var choreographer: Choreographer? = null

    @JvmField
    val main: MainDispatcher? =
        try {
            // Any `Throwable` while building the handler or dispatcher leaves `main` null rather
            // than failing the object's initialization.
            HandlerContext(createHandler(Looper.getMainLooper(), true))
        } catch (e: Throwable) {
            null
        }

    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // An async handler's messages are not held back by synchronous barriers in the looper's
        // queue. A plain handler is enough when that is not wanted.
        if (!async) {
            return Handler(looper)
        } else if (Build.VERSION.SDK_INT >= 28) {
            // The method is looked up by reflection, and this call is outside the try below. A
            // missing method here propagates as `NoSuchMethodException`.
            val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
            return method.invoke(null, looper) as Handler
        }

        // Older releases only expose the async flag through a hidden constructor
        try {
            val constructor = Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType
            )
            // The arguments are the looper, no callback, and `true` for the async flag.
            return constructor.newInstance(looper, null, true)
        } catch (ignored: NoSuchMethodException) {
            // Only a missing constructor falls back to a synchronous handler. Other reflection
            // errors propagate.
            return Handler(looper)
        }
    }

    @JvmStatic
    fun createDispatcher(handler: Handler, name: String?): MainDispatcher {
        return HandlerContext(handler, name)
    }
}
