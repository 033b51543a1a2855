package app.reports

import com.sybedor.miravik.utils.DateUtils
import kotlinx.datetime.Instant
import java.text.ParseException

/**
 * Turns the raw object read from <type>/<uid>/<id> back into a report model.
 */
abstract class ReportModelBuilder<I, O> {

    @Throws(ParseException::class)
    abstract fun buildFromFirebase(id: String, input: I): O

    /**
     * Parses a stored display date ("MMM dd, yyyy hh:mm a", as DateUtils.formatDisplayDate writes
     * it); a null date gives null, an unreadable one throws ParseException.
     */
    @Throws(ParseException::class)
    protected fun buildInstant(dateString: String?): Instant? =
        dateString?.let { Instant.fromEpochMilliseconds(DateUtils.parseDateToMillis(it)) }
}
