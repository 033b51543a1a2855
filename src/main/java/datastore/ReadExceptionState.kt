/*
 * State for a failed read, keeping its exception and ordering value.
 */
package datastore

internal class ReadExceptionState<T>(
    val readException: Throwable,
    value: Int,
) : State<T>(value)
