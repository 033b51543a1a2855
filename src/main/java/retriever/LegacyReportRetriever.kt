package retriever

/**
 * Reads the reports that older versions stored as files; each result pairs the file name (the
 * report's id) with the loaded legacy report.
 */
abstract class LegacyReportRetriever<T : Any> {
    abstract suspend fun load(allFileNames: List<String>): List<Pair<String, T>>
}
