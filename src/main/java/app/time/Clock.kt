package app.time

/** The time source that repositories compare expiry and cool-down times with, in epoch millis. */
interface Clock {
    fun getCurrentTimeMillis(): Long
}
