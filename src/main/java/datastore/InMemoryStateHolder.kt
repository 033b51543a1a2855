/*
 * Keeps the current datastore State in a MutableStateFlow that starts at UnInitialized;
 * updateState applies each change atomically, never leaves a FinalExceptionState, and returns the
 * state held afterward.
 */
package datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

internal class InMemoryStateHolder<T> {
    @Suppress("UNCHECKED_CAST")
    private val stateFlow = MutableStateFlow<State<T>>(UnInitialized as State<T>)

    val state: State<T>
        get() = stateFlow.value

    val flow: Flow<State<T>>
        get() = stateFlow

    fun updateState(newState: State<T>): State<T> =
        stateFlow.updateAndGet { currentState ->
            when (currentState) {
                is ReadExceptionState, UnInitialized -> newState
                is Data ->
                    if (newState.value <= currentState.value) {
                        // Data gives way only to a strictly higher value: holding 3, a new 3 is
                        // dropped and a new 4 replaces it.
                        currentState
                    } else {
                        newState
                    }
                is FinalExceptionState -> currentState
            }
        }
}
