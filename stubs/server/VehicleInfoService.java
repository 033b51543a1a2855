/*
 * Answers come from fixed tables only, so the same request always gives the same XML. handle sends
 * a decode query on a non-api host to decode, which builds every item from the VIN's own
 * characters through ServerStandIn.make and modelYear. Any other request has its raw path split
 * into URL-decoded segments, with the year taken from the seventh and the make from the eighth. A
 * make outside ServerStandIn.MAKES, a year not 19xx or 20xx, fewer than ten segments or a kind
 * other than maintenance, recall or tsb gives 404. A VIN that can't be decoded still gets status
 * 200 with BAD VIN text.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static server.ServerStandIn.xml;

/**
 * Stands in for the vehicle information services: the VIN decode at vehicles.example and
 * vehicle-info.example (VinInfoManager, VehicleInfoDownloadFragment) and the vehicle information
 * API at api.vehicle-info.example (VehicleInfoActivity), in the XML that EdmundsXmlLoadTask reads.
 *
 * GET VehicleInfo?service=decode&vin=V&country=C: ITEM name/value elements for the VIN decoded
 * from itself (make from its WMI, model year from its 10th character, country of manufacture,
 * plant and serial number); "BAD VIN ..." for a VIN that can't be decoded.
 * GET api/v1/vehicle/{maintenance|recall|tsb}/{country}/{vin}/{year}/{make}/{model}/{engine}[/{series}]:
 * the maintenance schedule (actionHolder), recalls (recallHolder) or service bulletins
 * (serviceBulletinHolder) for that model year and make, from the small tables below; 404 for a
 * make the decode doesn't know.
 */
class VehicleInfoService {

    /** Recall campaigns: component, defect, consequence, remedy, first and last model year, makes ("" for all). */
    private static final String[][] RECALLS = {
            {"AIR BAGS:FRONTAL:DRIVER SIDE:INFLATOR MODULE", "The driver frontal air bag inflator may rupture when the air bag deploys.",
                    "Metal fragments may strike the driver or other occupants, causing serious injury or death.",
                    "Dealers will replace the driver air bag inflator, free of charge.", "2002", "2015",
                    "Honda,Toyota,Nissan,BMW,Ford,Subaru,Mercedes-Benz"},
            {"ELECTRICAL SYSTEM:IGNITION:SWITCH", "The ignition switch may move out of the run position, turning off the engine.",
                    "Loss of engine power and of power-assisted steering and braking increases the risk of a crash.",
                    "Dealers will replace the ignition switch and key, free of charge.", "2003", "2011", "Chevrolet"},
            {"FUEL SYSTEM, GASOLINE:DELIVERY:FUEL PUMP", "The low-pressure fuel pump may fail.",
                    "A fuel pump failure can stall the engine while driving, increasing the risk of a crash.",
                    "Dealers will replace the fuel pump assembly, free of charge.", "2013", "2020", ""},
    };

    /** Service bulletins: component, summary, first and last model year. */
    private static final String[][] BULLETINS = {
            {"ENGINE AND ENGINE COOLING:ENGINE", "Check engine light with a lean fuel trim code: reprogram the engine control module.", "1996", "2030"},
            {"POWER TRAIN:AUTOMATIC TRANSMISSION", "Harsh 1-2 upshift when cold: reset the transmission adaptive tables.", "2008", "2030"},
    };

    /** World manufacturer codes' first character -> country of manufacture. */
    private static final String COUNTRIES = "1United States,4United States,5United States,2Canada,3Mexico,JJapan,KSouth Korea,SUnited Kingdom,WGermany";

    void handle(HttpExchange exchange, String method, String host) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        if (method.equals("GET") && !host.startsWith("api.") && path.equals("VehicleInfo")
                && "decode".equals(ServerStandIn.query(exchange, "service"))) {
            decode(exchange, String.valueOf(ServerStandIn.query(exchange, "vin")).toUpperCase());
            return;
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            parts.add(URLDecoder.decode(part, "UTF-8"));
        }
        // api/v1/vehicle/{kind}/{country}/{vin}/{year}/{make}/{model}/{engine}[/{series}]
        String make = parts.size() >= 10 ? parts.get(7) : null;
        if (!method.equals("GET") || !host.startsWith("api.") || make == null || !parts.subList(0, 3).equals(Arrays.asList("api", "v1", "vehicle"))
                || !ServerStandIn.MAKES.containsValue(make) || !parts.get(6).matches("(19|20)\\d\\d")) {
            send(exchange, 404, "text/plain", "no vehicle information at /" + path);
            return;
        }
        int year = Integer.parseInt(parts.get(6));
        String kind = parts.get(3);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + kind + " year=\"" + year + "\" make=\"" + xml(make) + "\">\n");
        if (kind.equals("maintenance")) {
            // synthetic oil from 2010 on doubles the oil change interval
            boolean synthetic = year >= 2010;
            maintenance(xml, "1", "Engine Oil and Filter", "Replace", 4, synthetic ? 10000 : 5000, synthetic ? 12 : 6);
            maintenance(xml, "2", "Tires", "Rotate", 4, synthetic ? 10000 : 5000, 0);
            maintenance(xml, "3", "Engine Air Filter", "Replace", 4, 30000, 0);
            maintenance(xml, "4", "Spark Plugs", "Replace", 3, year >= 2000 ? 100000 : 30000, 0);
        } else if (kind.equals("recall")) {
            for (int i = 0; i < RECALLS.length; i++) {
                String[] recall = RECALLS[i];
                if (year >= Integer.parseInt(recall[4]) && year <= Integer.parseInt(recall[5])
                        && (recall[6].isEmpty() || Arrays.asList(recall[6].split(",")).contains(make))) {
                    xml.append(String.format("  <recallHolder recallNumber=\"%02dV%03d000\" manufacturerRecallNumber=\"%s\" componentDescription=\"%s\""
                                    + " defectDescription=\"%s\" defectConsequence=\"%s\" defectCorrectiveAction=\"%s\"/>\n",
                            year % 100, i + 1,
                            make.substring(0, 2).toUpperCase() + "-" + year + "-" + (i + 1), xml(recall[0]), xml(recall[1]), xml(recall[2]), xml(recall[3])));
                }
            }
        } else if (kind.equals("tsb")) {
            for (int i = 0; i < BULLETINS.length; i++) {
                String[] bulletin = BULLETINS[i];
                if (year >= Integer.parseInt(bulletin[2]) && year <= Integer.parseInt(bulletin[3])) {
                    String number = make.substring(0, 2).toUpperCase() + "-" + year % 100 + "-" + String.format("%03d", i + 1);
                    xml.append(String.format("  <serviceBulletinHolder id=\"%s\" bulletinNumber=\"%s\" componentNumber=\"%d\" componentDescription=\"%s\""
                                    + " nhtsaItemNumber=\"%d\" summaryText=\"%s\"/>\n",
                            number, number, i + 1, xml(bulletin[0]), 10000000 + year * 100 + i, xml(bulletin[1])));
                }
            }
        } else {
            send(exchange, 404, "text/plain", "no such vehicle information: " + kind);
            return;
        }
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</").append(kind).append(">\n").toString());
    }

    /** The VIN decoded from itself, or BAD when its WMI or model year code is unknown. */
    private static void decode(HttpExchange exchange, String vin) throws IOException {
        String make = ServerStandIn.make(vin);
        int year = ServerStandIn.modelYear(vin);
        if (make == null || year == 0) {
            send(exchange, 200, "text/plain", "BAD VIN: " + vin + " cannot be decoded");
            return;
        }
        String country = "";
        for (String entry : COUNTRIES.split(",")) {
            if (entry.charAt(0) == vin.charAt(0)) {
                country = entry.substring(1);
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<vehicle vin=\"" + vin + "\">\n");
        item(xml, "Model Year", String.valueOf(year));
        item(xml, "Make", make);
        item(xml, "Country of Manufacture", country);
        item(xml, "Plant Code", vin.substring(10, 11));
        item(xml, "Serial Number", vin.substring(11));
        send(exchange, 200, "text/xml; charset=utf-8", xml.append("</vehicle>\n").toString());
    }

    private static void item(StringBuilder xml, String name, String value) {
        xml.append("  <ITEM name=\"").append(xml(name)).append("\" value=\"").append(xml(value)).append("\"/>\n");
    }

    private static void maintenance(StringBuilder xml, String id, String item, String action, int frequency, int miles, int months) {
        xml.append(String.format("  <actionHolder id=\"%s\" item=\"%s\" action=\"%s\" itemDescription=\"%s %s\" frequency=\"%d\""
                + " intervalMileage=\"%d\" intervalMonth=\"%d\"/>\n", id, item, action, action, item.toLowerCase(), frequency, miles, months));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        ServerStandIn.send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }
}
