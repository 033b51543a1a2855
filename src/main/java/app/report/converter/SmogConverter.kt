/*
 * Converts a legacy SmogReport into the newer smog model. Two lists are built first: CommonData
 * from the misfire, fuel-system, comprehensive-component and EGR/VVT monitor flags, and EngineData
 * from the whole report. Each list keeps only the icon and status of the helper's items. The
 * report is then assembled with icons and messages chosen from the MIL state, trouble-code counts
 * and pass status, followed by the raw monitor flags. There is no error handling here, so a
 * failure in any helper reaches the caller.
 */
package app.report.converter

import com.sybedor.miravik.data.models.smog.FirebaseSmogReport
import com.sybedor.miravik.data.parsers.SmogCheckJsonParser
import com.sybedor.miravik.reports.legacy.SmogCheckReport
import com.sybedor.miravik.reports.legacy.SmogReport
import com.sybedor.miravik.reports.model.smog.CommonData
import com.sybedor.miravik.reports.model.smog.EngineData
import com.sybedor.miravik.utils.DateUtils
import com.sybedor.miravik.utils.Utils
import conversion.LegacyReportConverter

class SmogConverter : LegacyReportConverter() {

    override fun convert(legacyReport: Any, filename: String): Any {
        // This throws ClassCastException unless the input is a legacy SmogReport.
        return toSmogReport(legacyReport as SmogReport, filename)
    }

    fun toSmogReport(legacyReport: SmogReport, filename: String): com.sybedor.miravik.reports.model.smog.SmogReport {

        val commonValues: MutableList<CommonData> = mutableListOf()
        // Only these four available/complete pairs feed the common list, and the flags are passed
        // in this order.
        val commonItems =
            FirebaseSmogReport.constructSmogCheckReportCommonIMElement(
                legacyReport.MisfireAvailable,
                legacyReport.MisfireComplete,
                legacyReport.FuelSystemAvailable,
                legacyReport.FuelSystemComplete,
                legacyReport.ComprehensiveComponentAvailable,
                legacyReport.ComprehensiveComponentComplete,
                legacyReport.EGRorVVTAvailable,
                legacyReport.EGRorVVTComplete
            )
        commonItems.forEach {
            commonValues.add(CommonData(it.icon, it.status))
        }

        // Unlike the common list, this helper is given the full legacy report and reads whatever
        // fields it needs from it.
        val engineValues: MutableList<EngineData> = mutableListOf()
        val engineItems =
            FirebaseSmogReport.constructEngineData(legacyReport)
        engineItems.forEach {
            engineValues.add(EngineData(it.icon, it.status))
        }


        // The output filename is stamped with the current date from getDateStringForFileName, not
        // with the report's own timestamp. The MIL icon helper gets true and the negated
        // MILLightOn flag, so a lit MIL gives the text "On", a true flag and the icon for false.
        // The confirmed and pending counts are widened to Long, and each also picks its own icon.
        // Only a Status equal to PASSED gets the ready-for-Smog-Check message; any other status
        // gets the address-issues one.
        return com.sybedor.miravik.reports.model.smog.SmogReport(
            filename,
            DateUtils.fromJavaDate(legacyReport.timeStamp),
            legacyReport.VIN.getYear(),
            legacyReport.VIN.getMake(),
            legacyReport.VIN.getModel(),
            legacyReport.Odometer,
            legacyReport.VIN,
            legacyReport.VIN.vinStringToFirebaseNumeric()?.toLong(),
            "NzlhZjExYWUtYWMwMi00MmIwLTkxYjAtMTU2Y2RmZWQ2NjQxOjg2MjI3NjQ",
            String.format("SmogCheck-%s.pdf", Utils.getDateStringForFileName()),
            "smog_check_new_design.docx",
            SmogCheckJsonParser.getNumConfirmedTCIcon(legacyReport.NumConfirmedTC),
            legacyReport.getDisplayedTitle(),
            SmogCheckJsonParser.smogCheckIconHelper(true,!legacyReport.MILLightOn),
            if (legacyReport.MILLightOn) "On" else "Off",
            legacyReport.MILLightOn,
            legacyReport.NumConfirmedTC.toLong(),
            legacyReport.NumPendingTC.toLong(),
            legacyReport.Status,
            SmogCheckJsonParser.getNumPendingTCIcon(legacyReport.NumPendingTC),
            SmogCheckJsonParser.getSmogCheckPassStatusImage(legacyReport.Status),
            if (legacyReport.Status == SmogCheckReport.SmogScanStatus.PASSED)
                "You can now have your vehicle Smog Checked"
            else
                "Address issues below before Smog Check",
            commonValues,
            engineValues,
            legacyReport.MisfireAvailable,
            legacyReport.MisfireComplete,
            legacyReport.FuelSystemAvailable,
            legacyReport.FuelSystemComplete,
            legacyReport.ComprehensiveComponentAvailable,
            legacyReport.ComprehensiveComponentComplete,
            legacyReport.EGRorVVTAvailable,
            legacyReport.EGRorVVTComplete,
            legacyReport.CatalystAvailable,
            legacyReport.CatalystComplete,
            legacyReport.HeatedCatalystAvailable,
            legacyReport.HeatedCatalystComplete,
            legacyReport.EVAPSystemAvailable,
            legacyReport.EVAPSystemComplete,
            legacyReport.SecondaryAirSystemAvailable,
            legacyReport.SecondaryAirComplete,
            legacyReport.ACRefrigerantAvailable,
            legacyReport.ACRefrigerantComplete,
            legacyReport.OxygenSensorAvailable,
            legacyReport.OxygenSensorComplete,
            legacyReport.OxygenSensorHeaterAvailable,
            legacyReport.OxygenSensorHeaterComplete,
            legacyReport.NMHCCatalystAvailable,
            legacyReport.NMHCCatalystComplete,
            legacyReport.NOXAfterTreatmentAvailable,
            legacyReport.NOXAfterTreatmentComplete,
            legacyReport.BoostPressureSystemAvailable,
            legacyReport.BoostPressureSystemComplete,
            legacyReport.ExhaustGasSensorAvailable,
            legacyReport.ExhaustGasSensorComplete,
            legacyReport.PMFilterAvailable,
            legacyReport.PMFilterComplete,
            legacyReport.CompressionIgnitionMonitoringSupported
        )
    }
}
