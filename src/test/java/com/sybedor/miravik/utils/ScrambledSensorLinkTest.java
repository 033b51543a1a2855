package com.sybedor.miravik.utils;

import static org.junit.Assert.assertEquals;

import com.sybedor.core.scan.ResponseParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import obd.parse.ObdResponseParser;
import org.junit.Test;

import sensor.ElmSensor;
import sensor.VehicleProfile;

/**
 * The scrambled sensor link as BluetoothConnection runs it: commands go out through
 * Utils.scrambleData, a reply is cut at the first '>' found in the bytes still scrambled and then
 * unscrambled with the same call, and the app's parsers read the text.
 */
public class ScrambledSensorLinkTest {

    private static String exchange(ElmSensor sensor, String command) throws Exception {
        sensor.getOutputStream().write(Utils.scrambleData((command + "\r").getBytes()));
        InputStream in = sensor.getInputStream();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int b;
        do {
            b = in.read();
            received.write(b);
        } while (b != '>');
        return new String(Utils.scrambleData(received.toByteArray()));
    }

    @Test
    public void storedCodesOfTwoModulesAndTheVinSurviveTheScrambledLink() throws Exception {
        VehicleProfile car = new VehicleProfile("1FTFW1ET5DFC10312", 6);
        car.obdModule("ECM", "7E0", "7E8").stored("P0420").stored("P0133").pending("P0171");
        car.obdModule("TCM", "7E1", "7E9").stored("P0700").stored("U0100").stored("P0715").stored("P0720");
        ElmSensor sensor = new ElmSensor(car);

        assertEquals("OK\r>", exchange(sensor, "LMH1"));
        exchange(sensor, "LMCF 7E8");
        assertEquals(Arrays.asList("P0420", "P0133"), new ResponseParser(3, exchange(sensor, "03")).parse());
        // four codes need a second CAN frame
        exchange(sensor, "LMCF 7E9");
        assertEquals(Arrays.asList("P0700", "U0100", "P0715", "P0720"),
                new ResponseParser(3, exchange(sensor, "03")).parse());

        exchange(sensor, "LMCF 7E8");
        exchange(sensor, "LMRP1");
        String[] vinFrames = ObdResponseParser.parseFrames(exchange(sensor, "0902"));
        StringBuilder vin = new StringBuilder();
        for (int i = 4; i < vinFrames.length && vin.length() < 17; i++) {
            vin.append((char) Integer.parseInt(vinFrames[i], 16));
        }
        assertEquals("1FTFW1ET5DFC10312", vin.toString());
    }
}
