/*
 * Sealed base of datastore states; InMemoryStateHolder orders them by value.
 */
package datastore

internal sealed class State<T>(
    val value: Int
)
