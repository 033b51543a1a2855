package server;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import network.ApiClient;

/**
 * Stands in for the app's REST server (network.ApiClient's DEFAULT_BASE_URL), with the e-mail
 * verification service, the analytics event store, the health check log, the Docmosis-style PDF
 * render service, the beta log store and the service procedure service behind it. It listens with
 * TLS on port 443 for the app's host names, at the loopback address that the hosts file beside it
 * maps them to. Surefire's argLine names that file, and the key store standin.p12 as the trust
 * store: one certificate for every host, issued by a local CA under the name the app pins. It
 * keeps everything in memory:
 *
 * POST sendVerificationEmail {email, uid}: "mails" a new 6-digit code (see lastMailedCode).
 * POST verifyEmail {email, uid, verification_code}: valid when it is the last code mailed to the
 * e-mail (the app sends the Firebase uid after sign-up, the e-mail after sign-in); the Firebase
 * account of that e-mail becomes verified.
 * GET userInfo/{uid}: {"parent":{"groups":[..]}} of a user given groups with setGroups, else 404.
 * POST events?type=T: stores the JSON payload under T (see events).
 * POST healthCheck: stores the health check and answers {"pdf": its PDF's URL}.
 * GET healthCheck/{id}.pdf: a PDF of that stored health check.
 * POST render {accessKey, templateName, outputName, data}: a PDF listing the posted data.
 * PUT betaLogs/{name}: stores the uploaded log (see betaLog).
 * GET api/v1/vehicle/service/{vin}: service procedures for the make and model year of the VIN.
 * shop.example/Pricing: the price list (ShopPricing). vehicles.example, vehicle-info.example and
 * api.vehicle-info.example: the VIN decode and the vehicle information (VehicleInfoService).
 * app-updates.example GET Announcements: the announcement for the app version asked (Announcements).
 * reports.example GET RepairReport: the repair report for the VIN and trouble code asked (RepairReports).
 * Any other host: GET of one of the app's web pages (WEB_PAGES), a plain page naming it.
 */
public class ServerStandIn {

    /** Make of a VIN's world manufacturer identifier (its first three characters). */
    static final Map<String, String> MAKES = new HashMap<>();

    static {
        for (String wmi : new String[]{"1G1", "1GC", "1GN", "2G1", "3G1"}) MAKES.put(wmi, "Chevrolet");
        for (String wmi : new String[]{"1FA", "1FM", "1FT", "2FM", "3FA"}) MAKES.put(wmi, "Ford");
        for (String wmi : new String[]{"1HG", "2HG", "JHM", "5FN"}) MAKES.put(wmi, "Honda");
        for (String wmi : new String[]{"4T1", "4T3", "5TD", "JTD", "JTE", "2T1"}) MAKES.put(wmi, "Toyota");
        for (String wmi : new String[]{"1N4", "3N1", "JN1", "5N1"}) MAKES.put(wmi, "Nissan");
        for (String wmi : new String[]{"WBA", "WBS", "5UX"}) MAKES.put(wmi, "BMW");
        for (String wmi : new String[]{"WVW", "WVG", "3VW", "1VW"}) MAKES.put(wmi, "Volkswagen");
        for (String wmi : new String[]{"WAU", "WA1"}) MAKES.put(wmi, "Audi");
        for (String wmi : new String[]{"WDD", "WDB", "WDC", "4JG"}) MAKES.put(wmi, "Mercedes-Benz");
        for (String wmi : new String[]{"JF1", "JF2", "4S3", "4S4"}) MAKES.put(wmi, "Subaru");
    }

    /** Makes whose cars must have a new battery registered with the body module. */
    private static final List<String> BATTERY_REGISTRATION_MAKES =
            Arrays.asList("BMW", "Volkswagen", "Audi", "Mercedes-Benz");

    /** The web pages the app opens, by host and path (the site's pages, a store page with the shipping choice after it). */
    private static final List<String> WEB_PAGES = Arrays.asList("shop.example/UserManual", "www.scanapp.example/",
            "eula.vendor.example/EULA", "www.store.example/InAppBDPurchase", "www.vendor.example/InAppAmazonExternalBrowser",
            "app-updates.example/App", "obd2.scanapp.example/ScanApp");

    /** Model year codes (10th VIN character) in order from 1980 (or 2010, see modelYear). */
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, List<String>> groups = new HashMap<>();
    private final List<String[]> events = new ArrayList<>();
    private final Map<String, JsonObject> healthChecks = new HashMap<>();
    private final Map<String, byte[]> betaLogs = new HashMap<>();
    private final ShopPricing pricing = new ShopPricing();
    private final VehicleInfoService vehicleInfo = new VehicleInfoService();
    private final Announcements announcements = new Announcements();
    private final RepairReports repairReports = new RepairReports();
    private HttpsServer server;
    private final String baseUrl = ApiClient.DEFAULT_BASE_URL;

    /** Installs the host's TLS part (AndroidTls) and starts listening; returns the base URL. */
    public synchronized String start() throws IOException {
        try {
            AndroidTls.install();
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType"));
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            // where the hosts file puts the app's hosts, at port 443, as their URLs name no port
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(URI.create(baseUrl).getHost()), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** The last verification code mailed to email, or null when none was. */
    public synchronized String lastMailedCode(String email) {
        return mailbox.get(email);
    }

    /** Makes uid's parent account a member of these permission groups. */
    public synchronized void setGroups(String uid, String... groupIds) {
        groups.put(uid, Arrays.asList(groupIds));
    }

    /** The analytics events received so far, each {type, payload}. */
    public synchronized List<String[]> events() {
        return new ArrayList<>(events);
    }

    /** The beta log uploaded under name, or null. */
    public synchronized byte[] betaLog(String name) {
        return betaLogs.get(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = readAll(exchange);
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            synchronized (this) {
                if (host.equals("updates.example")) {
                    FirmwareUpdates.handle(exchange, method, path);
                } else if (host.equals("shop.example") && path.equals("Pricing")) {
                    pricing.handle(exchange, method);
                } else if (host.equals("vehicles.example") || host.equals("vehicle-info.example") || host.equals("api.vehicle-info.example")) {
                    vehicleInfo.handle(exchange, method, host);
                } else if (host.equals("app-updates.example") && path.equals("Announcements")) {
                    announcements.handle(exchange, method, path);
                } else if (host.equals("reports.example")) {
                    repairReports.handle(exchange, method, path);
                } else if (!host.equals(URI.create(baseUrl).getHost())) {
                    page(exchange, method, host + "/" + path);
                } else if (method.equals("POST") && path.equals("sendVerificationEmail")) {
                    sendVerificationEmail(exchange, json(body));
                } else if (method.equals("POST") && path.equals("verifyEmail")) {
                    verifyEmail(exchange, json(body));
                } else if (method.equals("GET") && path.startsWith("userInfo/")) {
                    userInfo(exchange, path.substring("userInfo/".length()));
                } else if (method.equals("POST") && path.equals("events")) {
                    event(exchange, body);
                } else if (method.equals("POST") && path.equals("healthCheck")) {
                    logHealthCheck(exchange, json(body));
                } else if (method.equals("GET") && path.startsWith("healthCheck/") && path.endsWith(".pdf")) {
                    healthCheckPdf(exchange, path.substring("healthCheck/".length(), path.length() - ".pdf".length()));
                } else if (method.equals("POST") && path.equals("render")) {
                    render(exchange, json(body));
                } else if (method.equals("PUT") && path.startsWith("betaLogs/") && path.length() > "betaLogs/".length()) {
                    betaLogs.put(path.substring("betaLogs/".length()), body);
                    send(exchange, 201, "text/plain", new byte[0]);
                } else if (method.equals("GET") && path.startsWith("api/v1/vehicle/service/")) {
                    serviceProcedures(exchange, path.substring("api/v1/vehicle/service/".length()));
                } else {
                    sendJson(exchange, 404, message("no such endpoint: " + method + " /" + path));
                }
            }
        } catch (RuntimeException e) {
            // Malformed JSON or a missing key in the request.
            sendJson(exchange, 400, message("bad request: " + e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    /** The app's web pages (manual, privacy statement, EULA, store, review): a plain page naming the one asked for. */
    private static void page(HttpExchange exchange, String method, String page) throws IOException {
        if (!method.equals("GET") || WEB_PAGES.stream().noneMatch(page::startsWith)) {
            sendJson(exchange, 404, message("no such page: " + method + " " + page));
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8",
                ("<html><head><title>" + page + "</title></head><body><h1>" + page + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private void sendVerificationEmail(HttpExchange exchange, JsonObject request) throws IOException {
        String email = request.get("email").getAsString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        mailbox.put(email, code);
        sendJson(exchange, 200, message("verification code sent to " + email));
    }

    private void verifyEmail(HttpExchange exchange, JsonObject request) throws IOException {
        String key = request.get("email").getAsString();
        String expected = codes.get(key);
        JsonObject reply = new JsonObject();
        if (expected != null && expected.equals(request.get("verification_code").getAsString())) {
            codes.remove(key);
            FirebaseAuth.getInstance().setEmailVerified(key);
            reply.addProperty("valid", true);
            reply.addProperty("message", "e-mail verified");
        } else {
            reply.addProperty("valid", false);
            reply.addProperty("message", expected == null ? "no code was sent" : "wrong code");
        }
        sendJson(exchange, 200, reply);
    }

    private void userInfo(HttpExchange exchange, String uid) throws IOException {
        List<String> ids = groups.get(uid);
        if (ids == null) {
            sendJson(exchange, 404, message("unknown user " + uid));
            return;
        }
        JsonArray groupArray = new JsonArray();
        for (String id : ids) {
            groupArray.add(id);
        }
        JsonObject parent = new JsonObject();
        parent.add("groups", groupArray);
        JsonObject reply = new JsonObject();
        reply.add("parent", parent);
        sendJson(exchange, 200, reply);
    }

    private void event(HttpExchange exchange, byte[] body) throws IOException {
        String type = query(exchange, "type");
        if (type == null || type.isEmpty()) {
            sendJson(exchange, 400, message("missing type"));
            return;
        }
        String payload = new String(body, StandardCharsets.UTF_8);
        JsonParser.parseString(payload).getAsJsonObject();
        events.add(new String[]{type, payload});
        sendJson(exchange, 200, message("recorded"));
    }

    private void logHealthCheck(HttpExchange exchange, JsonObject request) throws IOException {
        request.get("vin").getAsString();
        request.getAsJsonArray("modules");
        request.getAsJsonObject("smogInfo").get("milOn").getAsBoolean();
        String id = UUID.randomUUID().toString();
        healthChecks.put(id, request);
        JsonObject reply = new JsonObject();
        reply.addProperty("pdf", baseUrl + "healthCheck/" + id + ".pdf");
        sendJson(exchange, 200, reply);
    }

    private void healthCheckPdf(HttpExchange exchange, String id) throws IOException {
        JsonObject check = healthChecks.get(id);
        if (check == null) {
            sendJson(exchange, 404, message("unknown health check " + id));
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add("Health check " + check.get("vin").getAsString());
        lines.add(value(check, "year") + " " + value(check, "man") + " " + value(check, "model") + " " + value(check, "engine"));
        lines.add("Odometer: " + value(check, "odo"));
        JsonObject smog = check.getAsJsonObject("smogInfo");
        lines.add("MIL: " + (smog.get("milOn").getAsBoolean() ? "on" : "off"));
        lines.add("Monitors complete: " + join(smog.getAsJsonArray("complete")));
        lines.add("Monitors incomplete: " + join(smog.getAsJsonArray("incomplete")));
        for (JsonElement element : check.getAsJsonArray("modules")) {
            JsonObject module = element.getAsJsonObject();
            JsonArray results = module.getAsJsonArray("results");
            lines.add(value(module, "acronym") + " " + value(module, "description") + ": "
                    + (results == null ? 0 : results.size()) + " code(s)");
            if (results != null) {
                for (JsonElement result : results) {
                    JsonObject code = result.getAsJsonObject();
                    lines.add("  " + value(code, "code") + " " + value(code, "codeDescription") + " (" + value(code, "status") + ")");
                }
            }
        }
        send(exchange, 200, "application/pdf", pdf(lines));
    }

    private void render(HttpExchange exchange, JsonObject request) throws IOException {
        String template = request.get("templateName").getAsString();
        request.get("outputName").getAsString();
        JsonObject data = request.getAsJsonObject("data");
        if (data == null) {
            sendJson(exchange, 400, message("missing data"));
            return;
        }
        List<String> lines = new ArrayList<>();
        lines.add(template.replaceFirst("\\.docx?$", ""));
        flatten("", data, lines);
        send(exchange, 200, "application/pdf", pdf(lines));
    }

    /** One "name: value" line per value of element, arrays and objects named by their path. */
    private static void flatten(String name, JsonElement element, List<String> lines) {
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                flatten(name.isEmpty() ? entry.getKey() : name + "." + entry.getKey(), entry.getValue(), lines);
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                flatten(name + "[" + i + "]", array.get(i), lines);
            }
        } else {
            lines.add(name + ": " + (element.isJsonNull() ? "" : element.getAsString()));
        }
    }

    private void serviceProcedures(HttpExchange exchange, String vin) throws IOException {
        vin = vin.toUpperCase();
        String make = make(vin);
        int year = modelYear(vin);
        if (make == null || year == 0) {
            sendJson(exchange, 404, message("no service data for " + vin));
            return;
        }
        String vehicle = year + " " + make;
        JsonObject reply = new JsonObject();
        reply.add("oil", procedure("Oil life reset for the " + vehicle + ".",
                "Ignition on, engine off", step("Turn the ignition on without starting the engine.", "key-turn"),
                step("Open the maintenance menu and select Oil Life.", "finger-press"),
                step("Hold Reset until the oil life reads 100%.", "wait")));
        // TPMS is required on every car from model year 2008.
        if (year >= 2008) {
            reply.add("tpms", procedure("Tire pressure monitor relearn for the " + vehicle + ".",
                    "Relearn", step("Inflate all tires to the pressure on the door placard.", "look"),
                    step("Turn the ignition on and start the relearn from the scan tool.", "key-turn"),
                    step("Drive above 20 mph for 10 minutes.", "wait")));
        }
        if (BATTERY_REGISTRATION_MAKES.contains(make)) {
            JsonObject battery = procedure("Battery registration for the " + vehicle + ".",
                    "Register a new battery", step("Fit a battery of the same type and capacity.", "look"),
                    step("Turn the ignition on and register the battery from the scan tool.", "key-turn"));
            battery.addProperty("warning", "The " + make + " charging system adapts to the registered battery; register only a new battery.");
            reply.add("battery", battery);
        }
        reply.add("trans", procedure("Transmission adaptation reset after a fluid change on the " + vehicle + ".",
                "Reset adaptations", step("Bring the fluid to 35-45 C with the engine running.", "wait"),
                step("Reset the transmission adaptations from the scan tool.", "finger-press")));
        sendJson(exchange, 200, reply);
    }

    /** Make of a VIN from its world manufacturer identifier; null for a VIN not 17 characters long or an unknown maker. */
    static String make(String vin) {
        return vin.length() == 17 ? MAKES.get(vin.substring(0, 3)) : null;
    }

    /** Model year from the 10th character; the 7th being a letter places it in 2010-2039. 0 for a VIN not 17 characters long. */
    static int modelYear(String vin) {
        int index = vin.length() == 17 ? YEAR_CODES.indexOf(vin.charAt(9)) : -1;
        if (index < 0) {
            return 0;
        }
        return (Character.isLetter(vin.charAt(6)) ? 2010 : 1980) + index;
    }

    private static JsonObject procedure(String description, String title, JsonObject... steps) {
        JsonArray stepArray = new JsonArray();
        for (JsonObject step : steps) {
            stepArray.add(step);
        }
        JsonObject option = new JsonObject();
        option.addProperty("title", title);
        option.add("steps", stepArray);
        JsonArray options = new JsonArray();
        options.add(option);
        JsonObject procedure = new JsonObject();
        procedure.addProperty("description", description);
        procedure.add("options", options);
        return procedure;
    }

    private static JsonObject step(String text, String icon) {
        JsonObject step = new JsonObject();
        step.addProperty("text", text);
        step.addProperty("icon", icon);
        return step;
    }

    /** A plain PDF of Helvetica text lines, 50 to a letter-size page. */
    static byte[] pdf(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size(); i += 50) {
            pages.add(lines.subList(i, Math.min(lines.size(), i + 50)));
        }
        if (pages.isEmpty()) {
            pages.add(Collections.<String>emptyList());
        }
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 750 Td\n");
            for (String line : pages.get(i)) {
                text.append('(').append(pdfText(line)).append(") Tj T*\n");
            }
            text.append("ET");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            out.append(String.format("%010d 00000 n \n", offset));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The line as a PDF string body: printable ASCII only, with \ ( ) escaped. */
    private static String pdfText(String line) {
        StringBuilder text = new StringBuilder();
        for (char c : line.toCharArray()) {
            if (c == '\\' || c == '(' || c == ')') {
                text.append('\\').append(c);
            } else {
                text.append(c >= 32 && c < 127 ? c : '?');
            }
        }
        return text.toString();
    }

    private static String value(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static String join(JsonArray array) {
        List<String> items = new ArrayList<>();
        for (JsonElement element : array) {
            items.add(element.getAsString());
        }
        return items.isEmpty() ? "none" : String.join(", ", items);
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    /** Text for an XML element or attribute; null gives "". */
    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = exchange.getRequestBody().read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
