package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/**
 * Stands in for the app's announcement service at app-updates.example (MainActivity.fetchMotd,
 * read by its MotdCallback and shown by ScanFragment through TipsDialog). GET
 * Announcements?os=..&appversion=.. answers the current announcement for that app version, one
 * field a line: its date (yyyy-MM-dd, the day it is served), the app and system it is for, its
 * title, the review page, its text. A request without the app version gets 400.
 */
class Announcements {

    void handle(HttpExchange exchange, String method, String path) throws IOException {
        String os = ServerStandIn.query(exchange, "os");
        String version = ServerStandIn.query(exchange, "appversion");
        if (!method.equals("GET") || os == null || version == null) {
            ServerStandIn.send(exchange, 400, "text/plain", ("no announcement for " + method + " /" + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        // "1.0-b7" is version 1.0, build 7
        String release = version.replaceFirst("-b\\d+$", "");
        String text = LocalDate.now() + "\n"
                + "MiraVik " + version + " for " + os + "\n"
                + "What's new in MiraVik " + release + "\n"
                + "https://app-updates.example/App\n"
                + "MiraVik " + release + " reads trouble codes, emissions readiness and live data from your sensor."
                + " Tell us how it works for you on the review page.\n";
        ServerStandIn.send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
