/*
 * Forwards app events to one EndpointAnalytics instance, with each public method mapping its
 * arguments onto a single analytics call. Two paths do extra work first. buildReport fills missing
 * health-check attributes with defaults. reportModules flattens scan results into code strings and
 * sends them to VehicleQueryBuilder.logReport before the modules reach logScanResults. reportPress
 * and reportEnd also call static VehicleQueryBuilder helpers, which run before their analytics
 * call.
 */
package com.sybedor.miravik.utils;

import android.os.Bundle;

import com.sybedor.miravik.analytics.legacy.EndpointAnalytics;
import com.sybedor.core.interfaces.IEnhancedModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.report.xml.RepairReport2;

public class AnalyticsReporter {

    /**
     * Created with the reporter and never replaced, so every method on one reporter logs through
     * the same instance.
     */
    EndpointAnalytics analytics = new EndpointAnalytics();

    public void recordEvent(String category, String action, String label, String value){
        analytics.logPartSearch(category, action, label, value);
    }

    /**
     * Writes defaults into the caller's map, so attributes must be non-null and mutable, and the
     * caller sees the added keys afterwards. Keys already present are left as they are. Only an
     * absent milOn, complete or incomplete gets false, an empty list or an empty list.
     */
    public JSONObject buildReport(String make, ArrayList<IEnhancedModule> confirmedCodes, ArrayList<IEnhancedModule> pendingCodes, String vin, double miles, Map attributes) {
        if(!attributes.containsKey("milOn")) {
            attributes.put("milOn", false);
        }
        if(!attributes.containsKey("complete")){
            attributes.put("complete", new ArrayList<>());
        }
        if(!attributes.containsKey("incomplete")){
            attributes.put("incomplete", new ArrayList<>());
        }
        return analytics.buildHealthCheck(make, confirmedCodes, pendingCodes, vin, miles, attributes);
    }

    // Records that a view was shown (e.g. the account splash at "launch") for the given VIN.
    public void trackEvent(String vin, String view){
        analytics.logViewOpened(vin, view);
    }

    public void reportPress(String label){
        VehicleQueryBuilder.resetLog();
        analytics.logClearCodes(label);
    }

    public void reportEnd(){
        VehicleQueryBuilder.logSensorId();
        analytics.logAppInfo();
    }

    public void reportData(HashMap pids){ analytics.logPidData(pids); }

    public void reportSummary(HashMap pids){ analytics.logPidSnapshot(pids); }

    public void reportError(String exception){
        analytics.logSignIn(exception);
    }

    public void reportRepairFeedback(String uuid, RepairReport2 repairReport, boolean isPositive){
        analytics.logRepairFeedback(uuid, repairReport, isPositive, EndpointAnalytics.RepairReportFeedbackType.RepairReport);

    }

    public void reportRepair(String uuid, String errorCode, String universal, String makeSpecificDescription, String vehicleMakeModel){
        analytics.logRepairDatabaseInput(uuid, errorCode, universal, makeSpecificDescription, vehicleMakeModel);

    }

    public void reportCode(String makeSpecificDescription, RepairReport2 code){
        analytics.logRepairReport(makeSpecificDescription, code);
    }

    /**
     * Splits results into four strings. Modules in confirmedCodes described as Confirmed, Pending
     * or Permanent Code fill con, pen and prm, each code followed by a dash, so P0300 and P0171
     * give "P0300-P0171-". A later module with the same description replaces the earlier string.
     * Every other confirmed module, plus each pending module, is joined with "&" as
     * ed-ACRONYM=codes, e.g. "ed-ABS=C1234-&ed-SRS=B0001-".
     */
    public void reportModules(ArrayList<IEnhancedModule> confirmedCodes, ArrayList<IEnhancedModule> pendingCodes, String vin){
        String cod = "";
        String pen = "";
        String perm = "";
        String abspString = "";

        for(IEnhancedModule module: confirmedCodes) {
            if(module.getDescription().equals("Confirmed Code")) {
                StringBuilder codeList = new StringBuilder();
                for(Object code: module.getCodeList()){
                    codeList.append(code + "-");
                }
                cod = codeList.toString();
                continue;
            }

            if(module.getDescription().equals("Pending Code")) {
                StringBuilder codeList = new StringBuilder();
                for(Object code: module.getCodeList()){
                    codeList.append(code + "-");
                }
                pen = codeList.toString();
                continue;
            }

            if(module.getDescription().equals("Permanent Code")) {
                StringBuilder codeList = new StringBuilder();
                for(Object code: module.getCodeList()){
                    codeList.append(code + "-");
                }
                perm = codeList.toString();
                continue;
            }

            // The separator goes in only once something is already there, so the module string
            // never starts with "&".
            if (abspString.length() > 0) {
                abspString += "&";
            }
            String codeList = "";
            for (Object code : module.getCodeList()) {
                codeList += String.format("%s-", code);
            }
            abspString = abspString + String.format("ed-%s=%s", module.getAcronym(), codeList);
        }
        // Pending modules skip the description checks and all go into the module string; only the
        // OBD2 acronym is left out.
        for (IEnhancedModule module : pendingCodes) {
            if (module.getAcronym().equals("OBD2")) {
                continue;
            }
            if (abspString.length() > 0) {
                abspString += "&";
            }
            String codeList = "";
            for (Object code : module.getCodeList()) {
                codeList += String.format("%s-", code);
            }
            abspString = abspString + String.format("ed-%s=%s", module.getAcronym(), codeList);
        }
        // The VIN is passed as logReport's last argument, which that method writes under
        // scanType=.
        VehicleQueryBuilder.logReport(cod, pen, perm, abspString, vin);
        analytics.logScanResults(confirmedCodes, pendingCodes, vin);
    }

    public void reportFeedback(String uuid, boolean success, EndpointAnalytics.RepairReportFeedbackType type){
        analytics.logDatabaseFeedback(uuid, success, type);
    }

    public void reportNote(String type, String uuid, String code){
        analytics.logButtonClick(type, uuid, code);

    }

    public void reportLink(String url, String title){
        analytics.logViewOpened(url, title);
    }

    public void reportState(Bundle sppWaitDialog, ArrayList<String> modulesWithCodes, ArrayList<String> modulesWithoutCodes){
        analytics.logSmogCheck(sppWaitDialog, modulesWithCodes, modulesWithoutCodes);
    }

    public void reportVehicle(String scanType, String date, String VIN, String make){
        analytics.logVideoView(scanType, date, VIN, make);

    }


}
