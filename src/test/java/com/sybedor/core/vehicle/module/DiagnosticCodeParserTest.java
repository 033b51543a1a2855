/*
 * Drives a FordAbsModule against CannedLink, a VehicleModule that returns scripted replies in
 * order and records each command. The tests check how those replies set the module's ResponseState
 * and codes. A VehicleScanner is built over the link before the module. The tests then call
 * sendCommand or isEnabled and read getResponseState, getCodes and the link's sent list.
 */
package com.sybedor.core.vehicle.module;

import static org.junit.Assert.assertEquals;

import callbacks.Logger2;
import callbacks.VehicleModule;
import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.EnhancedModule;
import com.sybedor.core.vehicle.Manufacturer;
import com.sybedor.core.vehicle.VehicleScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** How a module's replies decide its response state: negative responses, makes, and ordering. */
public class DiagnosticCodeParserTest {

    /** A link that answers each command with the next canned reply and records what was sent. */
    static class CannedLink implements VehicleModule {
        final Manufacturer make;
        final List<String> replies;
        /**
         * Both sendCommand and isCommandSupported add to this list. An exact match on it therefore
         * also shows that no support check was made.
         */
        final List<String> sent = new ArrayList<>();

        CannedLink(Manufacturer make, String... replies) {
            this.make = make;
            this.replies = new ArrayList<>(Arrays.asList(replies));
        }

        /**
         * Replies are used front first. Once they run out, ArrayList.remove(0) throws
         * IndexOutOfBoundsException, so each test scripts one reply for every command it expects
         * to reach the link.
         */
        @Override public String sendCommand(String command) { sent.add(command); return replies.remove(0); }
        @Override public Manufacturer getManufacturer() { return make; }
        @Override public double getVoltage() { return 0; }
        @Override public boolean isCommandSupported(String command) { sent.add(command); return true; }
        @Override public boolean isBusy() { return false; }
        @Override public int getStatus() { return 0; }
        @Override public void disconnect() { }
        @Override public void setVoltage(double voltage) { }
        @Override public BusType getBusType() { return BusType.CAN; }
        @Override public void connect() { }
        @Override public void setDebugMode(boolean enabled) { }
        @Override public boolean isConnected() { return true; }
        @Override public int getErrorCount() { return 2015; }
        @Override public int getRetryCount() { return 6; }
        @Override public void reset() { }
        @Override public void setRetryPolicy(int maxRetries, int timeout) { }
    }

    /**
     * A Logger2 that drops every message and reports logging as off.
     */
    static final Logger2 QUIET = new Logger2() {
        @Override public void info(String message) { }
        @Override public void error(String message, Throwable throwable) { }
        @Override public void debug(String message) { }
        @Override public void warn(String message) { }
        @Override public boolean isLoggingEnabled() { return false; }
        @Override public void trace(String message) { }
        @Override public void logException(Throwable throwable) { }
    };

    private static FordAbsModule moduleOn(CannedLink link) {
        // The scanner is created first and is not kept, and the module is given no reference to
        // the link.
        new VehicleScanner(link, null, null, QUIET, null, false);
        return new FordAbsModule(EnhancedModule.createEmissionsModule());
    }

    @Test
    public void headedNegativeReplyIsANakExceptOnGmWhereOnlyALeading7FCounts() {
        String reply = "7E8 03 7F 19 31";
        FordAbsModule ford = moduleOn(new CannedLink(Manufacturer.FORD, reply));
        ford.sendCommand("19028F");
        // Here the negative-response byte 7F follows the header 7E8 and length 03, and on Ford the
        // reply still counts as negative.
        assertEquals(ResponseState.HasNakData, ford.getResponseState());

        FordAbsModule gm = moduleOn(new CannedLink(Manufacturer.GM, reply));
        gm.sendCommand("19028F");
        // On GM the same reply begins with 7E8, not 7F, so it counts as ordinary data.
        assertEquals(ResponseState.HasData, gm.getResponseState());
    }

    @Test
    public void weakerLaterReplyNeverLowersTheStateAndLmCommandsLeaveIt() {
        // The replies, in order, are a negative reply, NO DATA, an empty reply, then a positive 59
        // reply. After the first three commands the state stays at HasNakData, because the two
        // weaker replies do not lower it.
        CannedLink link = new CannedLink(Manufacturer.FORD, "7F 19 11", "NO DATA", "", "59 02 FF 01 23 45 08");
        FordAbsModule module = moduleOn(link);
        module.sendCommand("19028F");
        module.sendCommand("19028F");
        module.sendCommand("1800FF00");
        assertEquals(ResponseState.HasNakData, module.getResponseState());

        module.sendCommand("LMKB12C0");
        // The LM command leaves the state as it was, even with a positive reply still scripted.
        assertEquals(ResponseState.HasNakData, module.getResponseState());
        assertEquals(Arrays.asList("19028F", "19028F", "1800FF00", "LMKB12C0"), link.sent);
    }

    @Test
    public void theLastCodeOfADtcListIsRead() {
        FordAbsModule module = moduleOn(new CannedLink(Manufacturer.FORD, "58 02 01 23 A0 04 20 20"));
        module.isEnabled();
        // After 58 02 come six bytes, which form two three-byte entries: 01 23 A0 and 04 20 20.
        // The second entry ends at the reply's last byte and is still counted. isEnabled is the
        // only call made, so it is what draws this reply.
        assertEquals(2, module.getCodes().size());
    }
}
