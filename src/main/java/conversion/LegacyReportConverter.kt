package conversion

/**
 * Turns a legacy report loaded from a file into the report model, using the file name as its id.
 */
abstract class LegacyReportConverter {
    abstract fun convert(legacyReport: Any, filename: String): Any
}
