package androidx.activity

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Callback that handles back events dispatched by [OnBackPressedDispatcher].
 *
 * @param a whether the callback starts enabled.
 */
abstract class t_2(private var a: Boolean) {
    /**
     * Copy-on-write list: h loops over a snapshot, so a cancel() that adds or removes entries
     * cannot disturb that loop.
     */
    private val b: CopyOnWriteArrayList<Cancellable> = CopyOnWriteArrayList()
    private var c: (() -> Unit)? = null

    /**
     * Adds a cancellable that [h] cancels.
     */
    fun a(cancellable: Cancellable) {
        b.add(cancellable)
    }

    fun b(): (() -> Unit)? = c

    open fun c() {}

    /**
     * Called when the callback should handle a back press.
     */
    abstract fun d()

    open fun e(backEvent: BackEventCompat) {}

    open fun f(backEvent: BackEventCompat) {}

    /**
     * Whether the callback is enabled.
     */
    fun g(): Boolean = a

    /**
     * Cancels every cancellable added with [a].
     */
    fun h() {
        for (cancellable in b) {
            cancellable.cancel()
        }
    }

    /**
     * Removes a cancellable added with [a].
     */
    fun i(cancellable: Cancellable) {
        b.remove(cancellable)
    }

    /**
     * Sets whether the callback is enabled and notifies the listener set with [k].
     */
    fun j(a: Boolean) {
        // The flag is stored before the listener runs, so the listener reads the new value through
        // g.
        this.a = a
        c?.invoke()
    }

    /**
     * Passing null clears the listener, and j then only updates the flag.
     */
    fun k(c: (() -> Unit)?) {
        this.c = c
    }
}
