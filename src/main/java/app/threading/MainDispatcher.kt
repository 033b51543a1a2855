/*
 * A sealed base for main-thread coroutine dispatchers that also support delays. It narrows
 * `immediate` to this same type.
 */
package app.threading

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

@OptIn(InternalCoroutinesApi::class)
sealed class MainDispatcher : MainCoroutineDispatcher(), Delay {
    abstract override val immediate: MainDispatcher
}
