package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the sensor firmware service at updates.example (UpdateFWActivity's GET /FW):
 * cmd=version answers, as a plain number, the newest firmware released for the hardware
 * generation of currentVersion (its whole part), or currentVersion itself for a generation it has
 * none for; cmd=download answers the image of the version asked ("recent": that newest one), or
 * "File Not Found" for a version never released.
 *
 * <p>An image fills 8 KB per hardware generation: its length (two bytes, big-endian), the identity
 * the sensor answers to ATI once it runs it ("MiraVik v4.10") ending in CR, code bytes, then a
 * closing 22-byte record (0xF6 ... 0x45) whose sixth byte is the checksum, the low byte of the sum
 * of every byte before the record's fifth, and one end byte. UpdateFWActivity checks the checksum
 * of a legacy (generation 2) image, and for newer hardware that the image is larger than a legacy
 * one can be; the sensor stand-in (sensor.ElmSensor) reads the length and the identity.
 */
final class FirmwareUpdates {

    /** Released firmware by hardware generation, oldest first. */
    private static final String[][] RELEASES = {{"2.05", "2.39", "2.45", "2.60"}, {"4.06", "4.10"}};

    private FirmwareUpdates() {
    }

    static void handle(HttpExchange exchange, String method, String path) throws IOException {
        String command = ServerStandIn.query(exchange, "cmd");
        String current = ServerStandIn.query(exchange, "currentVersion");
        if (!method.equals("GET") || !path.equals("FW")) {
            ServerStandIn.send(exchange, 404, "text/plain", "File Not Found".getBytes(StandardCharsets.US_ASCII));
        } else if ("version".equals(command)) {
            ServerStandIn.send(exchange, 200, "text/plain", newest(current).getBytes(StandardCharsets.US_ASCII));
        } else {
            String asked = ServerStandIn.query(exchange, "version");
            String version = "recent".equals(asked) ? newest(current) : asked;
            boolean released = Arrays.stream(RELEASES).flatMap(Arrays::stream).anyMatch(r -> r.equals(version));
            ServerStandIn.send(exchange, 200, "application/octet-stream",
                    released ? image(version) : "File Not Found".getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static String newest(String current) {
        String generation = current.replaceFirst("\\..*", "");
        for (String[] releases : RELEASES) {
            if (releases[0].startsWith(generation + ".")) {
                return releases[releases.length - 1];
            }
        }
        return current;
    }

    private static byte[] image(String version) {
        byte[] image = new byte[8192 * Integer.parseInt(version.replaceFirst("\\..*", ""))];
        byte[] identity = ("MiraVik v" + version + "\r").getBytes(StandardCharsets.US_ASCII);
        image[0] = (byte) (image.length >> 8);
        image[1] = (byte) image.length;
        System.arraycopy(identity, 0, image, 2, identity.length);
        int end = image.length - 23;
        for (int i = 2 + identity.length; i < end; i++) {
            image[i] = (byte) (i * 31 + version.hashCode());
        }
        image[end] = (byte) 0xF6;
        image[end + 21] = 0x45;
        image[end + 22] = '\n';
        byte checksum = 0;
        for (int i = 0; i < image.length - 19; i++) {
            checksum += image[i];
        }
        image[end + 5] = checksum;
        return image;
    }
}
