package app.storage

import java.io.File

/**
 * The directory that older versions wrote report files into.
 */
class FileStore(private val directory: File) {

    /**
     * Names of the files in the directory; empty when it does not exist.
     */
    fun listReportFiles(): List<String> = directory.list()?.toList() ?: emptyList()

    /**
     * Deletes the named file; false when there was none.
     */
    fun deleteFile(name: String): Boolean = File(directory, name).delete()
}
