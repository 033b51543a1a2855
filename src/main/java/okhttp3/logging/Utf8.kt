/*
 * Guesses whether a buffer holds text by decoding at most 16 code points from a copy of its first
 * 64 bytes, so the buffer itself is not consumed. A control character that is not whitespace, or a
 * sequence cut off at the end of the copy, means not text.
 */
package okhttp3.logging

import java.io.EOFException
import okio.Buffer
import kotlin.ranges.coerceAtMost

internal fun Buffer.isProbablyUtf8(): Boolean {
  try {
    val prefix = Buffer()
    val byteCount = size.coerceAtMost(64)
    copyTo(prefix, 0, byteCount)
    repeat(16) {
      if (prefix.exhausted()) {
        return@repeat
      }
      val codePoint = prefix.readUtf8CodePoint()
      if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
        return false
      }
    }
    return true
  } catch (_: EOFException) {
    return false
  }
}
