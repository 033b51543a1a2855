/*
 * Marker exception with no message or cause; only its type distinguishes it.
 */
package com.sybedor.miravik.logging

class DisconnectionWhileScanningException : Exception()
