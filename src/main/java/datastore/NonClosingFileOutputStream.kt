/*
 * Wraps a FileOutputStream so writes and flush pass straight through while close does nothing,
 * leaving the underlying stream open for whoever holds it to close.
 */
package datastore

import java.io.FileOutputStream
import java.io.OutputStream

class NonClosingFileOutputStream(private val fileOutputStream: FileOutputStream) : OutputStream() {
    override fun write(b: Int) {
        fileOutputStream.write(b)
    }
    override fun write(b: ByteArray) {
        fileOutputStream.write(b)
    }
    override fun write(bytes: ByteArray, off: Int, len: Int) {
        fileOutputStream.write(bytes, off, len)
    }
    override fun close() {
        // Intentionally not closing the stream to keep it open
    }
    override fun flush() {
        fileOutputStream.flush()
    }
}
