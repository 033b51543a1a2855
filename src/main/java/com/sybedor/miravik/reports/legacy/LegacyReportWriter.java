/*
 * Turns legacy report data into PDF requests. Every public save method builds a fresh
 * PdfReportTask through createWriter, attaches the caller's MessageCallback as its listener, and
 * hands over either raw values or a report object in a single request call. No writer is kept
 * between calls, so each save stands apart from the others.
 */
package com.sybedor.miravik.reports.legacy;

import com.sybedor.miravik.utils.PdfReportTask;

import java.util.Date;
import java.util.List;

import app.report.xml.MessageCallback;

public class LegacyReportWriter {

   private com.sybedor.miravik.utils.PdfReportTask createWriter(MessageCallback context) {
      PdfReportTask writer = new com.sybedor.miravik.utils.PdfReportTask();
      // This is the one place in this class where a listener is attached, so every save has its
      // callback set before its request is issued.
      writer.setListener(context);
      return writer;
   }

   public void saveFreezeFrame(MessageCallback context, Date dateTime, String VIN, Date dateOdoMeterWasSet, Double odoMeterValue,
                               List data) {
      com.sybedor.miravik.utils.PdfReportTask writer = createWriter(context);
      // Freeze-frame data arrives as separate values; data is a raw List whose element type is not
      // checked here.
      writer.requestFreezeFramePdfFromData(dateTime, VIN, dateOdoMeterWasSet, odoMeterValue, data);
   }

   /**
    * save just mil icon check with all those other stuff
    */
   public void saveMilReport(MessageCallback context, Date stamp, String vin, Date dateOdoMeterWasSet, Double odMeter, String milStatus,
		   String milIcon, String runtime, String timeLightOn, String distanceLightOn, String timeSinceClear,
		   String distanceSinceClear, String message) {
      com.sybedor.miravik.utils.PdfReportTask writer = createWriter(context);

      writer.requestMilStatusPdf(stamp, vin, dateOdoMeterWasSet, odMeter, milStatus, milIcon, runtime, timeLightOn, distanceLightOn,
    		  timeSinceClear, distanceSinceClear, message);
   }

   /**
    * Save a Mode Six report object in PDF form
    */
   public void saveModeSixReport(MessageCallback context, com.sybedor.miravik.reports.model.mode_six.ModeSixReport msReport) {
      PdfReportTask writer = createWriter(context);
      writer.requestModeSixReportPdf(msReport);
   }

   /**
    * Save a Smog Report object in PDF form
    */
   public void saveLegacySmogReport(MessageCallback context, com.sybedor.miravik.reports.legacy.SmogReport smogReport) {
      // Two smog savers exist: this one takes the legacy SmogReport, while saveSmogReport below
      // takes the model SmogReport and calls a different request method.
      PdfReportTask writer = createWriter(context);
      writer.requestSmogPdf(smogReport);
   }

   /**
    * Save a {@link com.sybedor.miravik.reports.model.smog.SmogReport}
    */
   public void saveSmogReport(MessageCallback context, com.sybedor.miravik.reports.model.smog.SmogReport smogReport) {
      PdfReportTask writer = createWriter(context);
      writer.requestSmogReportPdf(smogReport);
   }

}
