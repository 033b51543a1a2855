package com.sybedor.miravik.legacyreportmigration

import legacyreports.FileStore
import legacyreports.LegacyReportConverter
import legacyreports.LegacyReportRetriever

class LegacyReportStorage(private val legacyReportRetriever: LegacyReportRetriever,
                          private val legacyReportConverter: LegacyReportConverter,
                          private val fileSystemWrapper: FileStore) {
    /**
     * A getter, so every read calls the store again; nothing is cached.
     */
    private val listReportFiles
        get() = fileSystemWrapper.d()

    fun hasReport(id: String): Boolean {
        return fileSystemWrapper.c(id)
    }

    suspend fun getUnmigratedReports(): List<Any> {
        // Each pair is passed with its second element first.
        return legacyReportRetriever.a(listReportFiles).map { pair ->
            legacyReportConverter.a(pair.second, pair.first)
        }
    }
}
