/*
 * Loads legacy report files through the retriever and converts every loaded pair into an untyped
 * result, and deletes a report file by id through the file store.
 */
package com.sybedor.miravik.legacyreportmigration

import app.storage.FileStore
import conversion.LegacyReportConverter
import retriever.LegacyReportRetriever

class LegacyReportStorage(private val legacyReportRetriever: LegacyReportRetriever<*>,
                          private val legacyReportConverter: LegacyReportConverter,
                          private val fileSystemWrapper: FileStore) {
    /**
     * Re-reads the file store on each access, so every load sees the current file list.
     */
    private val listReportFiles
        get() = fileSystemWrapper.listReportFiles()

    fun deleteReport(id: String): Boolean {
        return fileSystemWrapper.deleteFile(id)
    }

    suspend fun getUnmigratedReports(): List<Any> {
        // Each pair is passed to the converter reversed, second element first.
        return legacyReportRetriever.load(listReportFiles).map { pair ->
            legacyReportConverter.convert(pair.second, pair.first)
        }
    }
}
