/*
 * Checks which ModuleSource ModuleSourceFactory returns for a make and bus type, and which bus
 * types and asset files it lists after configureAssets. Subaru on CAN lists both CAN and K-line,
 * and off CAN only K-line. Mazda gets the Ford source, and Toyota gets none.
 */
package com.sybedor.core.vehicle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which module lists a make gets for the vehicle's bus. */
public class ModuleSourceFactoryTest {

    @Test
    public void subaruOnCanReadsCanAndKlineListsButOffCanOnlyKline() {
        ModuleSource can = ModuleSourceFactory.createModuleSource(Manufacturer.SUBARU, BusType.CAN, 6);
        assertTrue(can instanceof SubaruModuleSource);
        // The tests read busTypes and assetFiles only after this call.
        can.configureAssets();
        assertArrayEquals(new BusType[]{BusType.CAN, BusType.ISO}, can.busTypes);
        assertArrayEquals(new String[]{"Subaru_CAN.xml", "Subaru_KLINE.xml"}, can.assetFiles);

        ModuleSource iso = ModuleSourceFactory.createModuleSource(Manufacturer.SUBARU, BusType.ISO, 3);
        iso.configureAssets();
        assertArrayEquals(new BusType[]{BusType.ISO}, iso.busTypes);
        // The same make on the ISO bus drops the CAN entry from both arrays, keeping them the same
        // length.
        assertArrayEquals(new String[]{"Subaru_KLINE.xml"}, iso.assetFiles);
    }

    @Test
    public void mazdaSharesTheFordSourceAndMakesWithoutOneGetNone() {
        ModuleSource mazda = ModuleSourceFactory.createModuleSource(Manufacturer.MAZDA, BusType.KLINE, 4);
        assertTrue(mazda instanceof FordVehicleScanner);
        mazda.configureAssets();
        assertArrayEquals(new String[]{"Ford_KLINE.xml"}, mazda.assetFiles);

        // A make with no source yields null, not a default source.
        assertNull(ModuleSourceFactory.createModuleSource(Manufacturer.TOYOTA, BusType.CAN, 6));
    }
}
