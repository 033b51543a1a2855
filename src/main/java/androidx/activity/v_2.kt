package androidx.activity

import androidx.lifecycle.LifecycleOwner

/**
 * Creates a [t_2] that runs [onBackPressed] and adds it to this
 * [OnBackPressedDispatcher], bound to [owner] when one is given.
 *
 * @param owner The LifecycleOwner the callback is added with, or null.
 * @param enabled Whether the callback starts enabled.
 * @param onBackPressed Invoked on the callback when it handles a back press.
 */
fun OnBackPressedDispatcher.a(
    owner: LifecycleOwner? = null,
    enabled: Boolean = true,
    onBackPressed: t_2.() -> Unit
): t_2 = object : t_2(enabled) {
    // The callback is added as soon as it is created. Without an owner, h(callback) is used in
    // place of addCallback.
    override fun d() = onBackPressed()
}.also { callback ->
    owner?.let { addCallback(owner, callback) } ?: h(callback)
}
