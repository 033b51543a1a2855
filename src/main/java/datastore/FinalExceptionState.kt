/*
 * Terminal state holding the final exception, ranked at Int.MAX_VALUE.
 */
package datastore

internal class FinalExceptionState<T>(
    val finalException: Throwable
) : State<T>(Int.MAX_VALUE)
