package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the repair report service at reports.example (ReportActivity, parsed by
 * RepairReportParser). GET RepairReport?service=retrieve&format=hourglass&vin=..&dtc=..&model=..
 * &engine=.. answers the hourglass report for the vehicle of the VIN (make from its WMI, model
 * year from its 10th character; model and engine as the app sends them) and the code: its
 * definition, causes and fixes (each with its fix level, 1-2 top, 3-4 frequent, 5-6 other) from
 * CODES, whose codes are all commonly reported ones. A code not in CODES gets the report without
 * any of them (no report for that code); a VIN of another length answers "BAD VIN", one the
 * stand-in cannot decode "BAD VIN DECODE".
 */
class RepairReports {

    /** Definition, then causes, then fixes as "level:text", of a few common OBD-II codes. */
    private static final Map<String, String[]> CODES = new HashMap<>();

    static {
        CODES.put("P0420", new String[]{"Catalyst System Efficiency Below Threshold (Bank 1)",
                "The catalytic converter no longer stores enough oxygen to clean the exhaust.",
                "The downstream oxygen sensor reads wrongly, so a working converter looks worn.",
                "An exhaust leak ahead of the downstream oxygen sensor lets in outside air.",
                "1:REPLACED CATALYTIC CONVERTER", "3:REPLACED DOWNSTREAM OXYGEN SENSOR", "5:REPAIRED EXHAUST LEAK"});
        CODES.put("P0300", new String[]{"Random/Multiple Cylinder Misfire Detected",
                "Worn spark plugs or a failing ignition coil give a weak spark.",
                "A vacuum leak or clogged injectors leave some cylinders lean.",
                "Low compression from worn rings or valves.",
                "1:REPLACED SPARK PLUGS", "2:REPLACED IGNITION COIL", "4:REPAIRED VACUUM LEAK", "6:REPLACED FUEL INJECTOR"});
        CODES.put("P0171", new String[]{"System Too Lean (Bank 1)",
                "Unmetered air enters through a cracked intake hose, a leaking gasket or the PCV valve.",
                "A dirty mass air flow sensor reports less air than the engine takes in.",
                "Low fuel pressure from a weak pump or a clogged fuel filter.",
                "1:REPAIRED VACUUM LEAK", "2:CLEANED MASS AIR FLOW SENSOR", "4:REPLACED FUEL PUMP"});
        CODES.put("P0442", new String[]{"Evaporative Emission System Leak Detected (Small Leak)",
                "The fuel cap is loose or its seal is worn.",
                "A cracked EVAP hose or a leaking charcoal canister.",
                "The purge or vent valve does not close.",
                "1:REPLACED FUEL CAP", "3:REPLACED EVAP PURGE VALVE", "5:REPLACED EVAP HOSE"});
    }

    void handle(HttpExchange exchange, String method, String path) throws IOException {
        String vin = ServerStandIn.query(exchange, "vin");
        String dtc = ServerStandIn.query(exchange, "dtc");
        if (!method.equals("GET") || !path.equals("RepairReport") || !"retrieve".equals(ServerStandIn.query(exchange, "service"))
                || !"hourglass".equals(ServerStandIn.query(exchange, "format")) || vin == null || dtc == null) {
            ServerStandIn.send(exchange, 400, "text/plain", ("no report for " + method + " /" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        vin = vin.toUpperCase();
        dtc = dtc.toUpperCase();
        String make = ServerStandIn.make(vin);
        int year = ServerStandIn.modelYear(vin);
        String answer;
        if (vin.length() != 17) {
            answer = "BAD VIN";
        } else if (make == null || year == 0) {
            answer = "BAD VIN DECODE";
        } else {
            answer = report(vin, dtc, year, make, ServerStandIn.query(exchange, "model"), ServerStandIn.query(exchange, "engine"));
        }
        ServerStandIn.send(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static String report(String vin, String dtc, int year, String make, String model, String engine) {
        String[] code = CODES.get(dtc);
        StringBuilder fixes = new StringBuilder();
        StringBuilder causes = new StringBuilder();
        for (int i = 1; code != null && i < code.length; i++) {
            if (code[i].matches("\\d:.*")) {
                fixes.append("<Fix><Text>").append(code[i].substring(2)).append("</Text><Frequency>")
                        .append(code[i].charAt(0)).append("</Frequency></Fix>");
            } else {
                causes.append("<Cause><Text>").append(code[i]).append("</Text></Cause>");
            }
        }
        // the squished VIN leaves out the check digit and the serial number
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HourGlassRepairReport xmlns=\"miravik-hourglass\">"
                + "<requests_params><squish_vin>" + vin.substring(0, 8) + vin.substring(9, 11) + "</squish_vin><dtc>" + ServerStandIn.xml(dtc)
                + "</dtc></requests_params><DTCAsset/><FixAsset>" + fixes + "</FixAsset><CauseAsset>" + causes + "</CauseAsset>"
                + "<AllowAskAQuestion>false</AllowAskAQuestion>";
        if (code != null) {
            xml += "<CodeStats><code>" + dtc + "</code><definition>" + code[0] + "</definition><frequency>Common</frequency>"
                    + "<vehicle><year>" + year + "</year><make>" + make + "</make><model>" + ServerStandIn.xml(model) + "</model><engine>"
                    + ServerStandIn.xml(engine) + "</engine></vehicle></CodeStats>";
        }
        return xml + "</HourGlassRepairReport>";
    }
}
