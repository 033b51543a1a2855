package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Monitor status (readiness) decoder.
 * <p>
 * Byte A - Num DTCs, and MIL is on or off
 * <p>
 * Byte B - Diesel or Gasoline, Three Base Tests
 * <p>
 * Byte C - Supported tests depending on the ignition type
 * <p>
 * Byte D - Readiness of the tests depending on the ignition type
 */
public class ReadinessDecoder extends BaseFormatter implements PidFormatter {

  /**
   * true if the the MIL (check engine light) is commanded on for the vehicle.
   */
  public boolean milLightOn;

  /**
   * the number of diagnostic trouble codes currently flagged on the vehicle.
   */
  public int dtcCount;

  /**
   * the type of vehicle, either a compression ignition vehicle (diesel) or spark ignition vehicle
   * (gas/petrol).
   */
  public boolean compressionIgnition; //diesel if true
  /**
   * true if misfire monitoring is supported on the vehicle.
   */
  public boolean misfireSupported;
  /**
   * true if fuel system monitoring is supported on the vehicle.
   */
  public boolean fuelSystemSupported;
  /**
   * true if components monitoring is supported on the vehicle.
   */
  public boolean componentsSupported;
  /**
   * true if catalyst monitoring is supported on the vehicle.
   */
  public boolean catalystSupported;
  /**
   * true if heated catalyst monitoring is supported on the vehicle.
   */
  public boolean heatedCatalystSupported;
  /**
   * true if evaporative loss monitoring is supported on the vehicle.
   */
  public boolean evaporativeSupported;
  /**
   * true if secondary air monitoring is supported on the vehicle.
   */
  public boolean secondaryAirSupported;
  /**
   * true if AC system refrigerant monitoring is supported on the vehicle.
   */
  public boolean acSystemSupported;
  /**
   * true if oxygen sensor monitoring is supported on the vehicle.
   */
  public boolean oxygenSensorSupported;
  /**
   * true if oxygen sensor heater monitoring is supported on the vehicle.
   */
  public boolean oxygenHeaterSupported;
  /**
   * flag indicating if the additional test flagged by the highest bit of byte C is supported.
   */
  public boolean extraMonitorSupported;
  /**
   * true if EGR system monitoring is supported on the vehicle.
   */
  public boolean egrSupported;
  /**
   * true if VVT system monitoring is supported on the vehicle.
   */
  public boolean vvtSupported;
  /**
   * true if DPF system monitoring is supported on the vehicle.
   */
  public boolean dpfSupported;
  /**
   * true if NMHC catalyst monitoring is supported on the vehicle.
   */
  public boolean nmhcSupported;
  /**
   * true if NOX after exhaust treatment monitoring is supported on the vehicle.
   */
  public boolean noxAftertreatmentSupported;
  /**
   * number of readiness bits set in bytes B and D.
   */
  public int readinessCount;
  /**
   * flag indicating whether monitoring for Misfire is not ready (meaning the monitoring still needs
   * to be completed on the vehicle.  When true, this indicates Misfire monitoring is NOT ready.
   */
  public boolean misfireNotReady;
  /**
   * flag indicating whether monitoring for Fuel System is not ready (meaning the monitoring still
   * needs to be completed on the vehicle.  When true, this indicates Fuel System monitoring is NOT
   * ready.
   */
  public boolean fuelSystemNotReady;
  /**
   * flag indicating whether monitoring for System Components is not ready (meaning the monitoring
   * still needs to be completed on the vehicle.  When true, this indicates System Components
   * monitoring is NOT ready.
   */
  public boolean componentsNotReady;
  /**
   * flag indicating whether monitoring for Catalyst is not ready (meaning the monitoring still needs
   * to be completed on the vehicle.  When true, this indicates Catalyst monitoring is NOT ready.
   */
  public boolean catalystNotReady;
  /**
   * flag indicating whether monitoring for Heated Catalyst System is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates Heated
   * Catalyst System monitoring is NOT ready.
   */
  public boolean heatedCatalystNotReady;
  /**
   * flag indicating whether monitoring for Evaporative System is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates Evaporative
   * System monitoring is NOT ready.
   */
  public boolean evapNotReady;
  /**
   * flag indicating whether monitoring for Secondary Air System is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates Secondary
   * Air System monitoring is NOT ready.
   */
  public boolean secondaryAirNotReady;
  /**
   * flag indicating whether monitoring for A/C Refrigerant System is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates A/C
   * Refrigerant System monitoring is NOT ready.
   */
  public boolean acNotReady;
  /**
   * flag indicating whether monitoring for Oxygen Sensor is not ready (meaning the monitoring still
   * needs to be completed on the vehicle.  When true, this indicates Oxygen Sensor monitoring is
   * NOT ready.
   */
  public boolean oxygenNotReady;
  /**
   * flag indicating whether monitoring for Oxygen Sensor Heater System is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates Oxygen
   * Sensor
   * Heater System monitoring is NOT ready.
   */
  public boolean oxygenHeaterNotReady;
  /**
   * flag indicating whether the additional monitoring flagged by the highest bit of byte D is not
   * ready.
   */
  public boolean extraNotReady;
  /**
   * flag indicating whether monitoring for EGR system is not ready (meaning the monitoring still
   * needs to be completed on the vehicle.  When true, this indicates EGR system monitoring is NOT
   * ready.
   */
  public boolean egrNotReady;
  /**
   * flag indicating whether monitoring for VVT system is not ready (meaning the monitoring still
   * needs to be completed on the vehicle.  When true, this indicates VVT system monitoring is NOT
   * ready.
   */
  public boolean vvtNotReady;
  /**
   * flag indicating whether monitoring for DPF system is not ready (meaning the monitoring still
   * needs to be completed on the vehicle.  When true, this indicates DPF system monitoring is NOT
   * ready.
   */
  public boolean dpfNotReady;
  /**
   * flag indicating whether monitoring for NMHC Catalyst is not ready (meaning the monitoring
   * still needs to be completed on the vehicle.  When true, this indicates NMHC Catalyst
   * monitoring is NOT ready.
   */
  public boolean nmhcNotReady;
  /**
   * flag indicating whether monitoring for NOX after exhaust treatment is not ready (meaning the
   * monitoring still needs to be completed on the vehicle.  When true, this indicates NOX
   * after exhaust treatment monitoring is NOT ready.
   */
  public boolean noxNotReady;

  public ReadinessDecoder(BDPid pid) {
    super(pid);
  }

  /**
   * Parallel bit count: pairs, then nibbles, then bytes are summed, and the multiply gathers the
   * totals into the top byte. Callers pass only masked byte values, so the arithmetic shift never
   * sees a sign bit. For example, 0x70 gives 3.
   */
  private int countSetBits(int n) {
    n = n - ((n >> 1) & 0x55555555);
    n = (n & 0x33333333) + ((n >> 2) & 0x33333333);
    return (((n + (n >> 4)) & 0xF0F0F0F) * 0x1010101) >> 24;
  }

  /**
   * Support flags start false and NotReady flags start true. The decoding below only moves flags
   * away from these defaults.
   */
  private void resetFlags() {
    milLightOn = false;
    dtcCount = 0;

    compressionIgnition = false;
    misfireSupported = false;
    fuelSystemSupported = false;
    componentsSupported = false;

    catalystSupported = false;
    heatedCatalystSupported = false;
    evaporativeSupported = false;
    secondaryAirSupported = false;
    acSystemSupported = false;
    oxygenSensorSupported = false;
    oxygenHeaterSupported = false;
    extraMonitorSupported = false;

    misfireNotReady = true;
    fuelSystemNotReady = true;
    componentsNotReady = true;

    catalystNotReady = true;
    heatedCatalystNotReady = true;
    evapNotReady = true;
    secondaryAirNotReady = true;
    acNotReady = true;
    oxygenNotReady = true;
    oxygenHeaterNotReady = true;
    extraNotReady = true;

    egrSupported = false;
    vvtSupported = false;
    dpfSupported = false;
    nmhcSupported = false;
    noxAftertreatmentSupported = false;

    egrNotReady = true;
    vvtNotReady = true;
    dpfNotReady = true;
    nmhcNotReady = true;
    noxNotReady = true;
  }

  /**
   * Update the persisted data totals for the PID and notify observers. The
   * bytes of all ECU responses are OR-ed together, so the value returned to
   * the observer is computed for the current set of ECU responses that have
   * been received.
   *
   * @param byteData received data for the PID
   * @param byteCount number of expected bytes per ECU response for the PID
   */
  @Override
  public void update(short[] byteData, int byteCount) {

    if (byteData != null) {
      byte3 = 0;
      byte2 = 0;
      byte1 = 0;
      byte0 = 0;

      // Fixed 4-byte stride per ECU response. Trailing bytes short of a full response are ignored,
      // so 10 bytes count as 2 responses.
      int numResponses = byteData.length / 4;

      for (int i = 0; i < numResponses; i++) {
        // A flag set by any ECU stays set in the merged bytes.
        byte0 |= byteData[(i * 4)];
        byte1 |= byteData[(i * 4) + 1];
        byte2 |= byteData[(i * 4) + 2];
        byte3 |= byteData[(i * 4) + 3];
      }

      value = UnitConverter.combine4Bytes(byte0, byte1, byte2, byte3);

      // Decoding runs only when new bytes arrive. Null data notifies observers with the previous
      // flags.
      formatData();
    }

    pid.notifyObservers();
  }

  @Override
  public void formatData() {
    // Reset must come first, because the branches below only set support flags true and NotReady
    // flags false. Without it, a bit cleared in new data would leave an old flag standing.
    resetFlags();
    // Rebuilt from the cached bytes so formatData stays consistent when called without update.
    value = UnitConverter.combine4Bytes(byte0, byte1, byte2, byte3);
    // Spark ignition counts bits 0-6 of byte D. Compression ignition narrows this below.
    int notReadyMask = 0x7F; // byte D bits counted into readinessCount
    // The low 7 bits of byte A are the DTC count (0 to 127), and bit 7 is the MIL.
    dtcCount = byte0 & 0x7F;

    LvmLogger.debugTrace("DF: formatting...");

    //byte A
    if ((byte0 & 0x80) != 0) {
      milLightOn = true;
    }

    LvmLogger.debugTrace("DF: (A & 0x80): " + (byte0 & 0x80));
    LvmLogger.debugTrace("DF: m_millLightOn: " + milLightOn);

    //byte B
    if ((byte1 & 0x08) != 0) {
      // Bit 3 of byte B decides how bytes C and D are read below.
      compressionIgnition = true;
    }

    if ((byte1 & 0x01) != 0) {
      misfireSupported = true;
    }

    if ((byte1 & 0x02) != 0) {
      fuelSystemSupported = true;
    }

    if ((byte1 & 0x04) != 0) {
      componentsSupported = true;
    }

    // Bit 7 of bytes C and D is decoded before the ignition split, so it applies to both types.
    if ((byte2 & 0x80) != 0) {
      extraMonitorSupported = true;
    }

    // In bits 4-6 of byte B, a set bit clears the matching NotReady flag. A clear bit leaves the
    // monitor NotReady.
    if ((byte1 & 0x10) != 0) {
      misfireNotReady = false;
    }

    if ((byte1 & 0x20) != 0) {
      fuelSystemNotReady = false;
    }

    if ((byte1 & 0x40) != 0) {
      componentsNotReady = false;
    }

    if ((byte3 & 0x80) != 0) {
      extraNotReady = false;
    }

    // Counts only bits 4-6 of byte B, so 0x30 adds 2.
    readinessCount = countSetBits(byte1 & 0b01110000); //count the readiness bits in byte B

    if (!compressionIgnition) {
      //bytes C and D for Spark Ignition
      if ((byte2 & 0x01) != 0) {
        catalystSupported = true;
      }

      if ((byte2 & 0x02) != 0) {
        heatedCatalystSupported = true;
      }
      if ((byte2 & 0x04) != 0) {
        evaporativeSupported = true;
      }
      if ((byte2 & 0x08) != 0) {
        secondaryAirSupported = true;
      }
      if ((byte2 & 0x10) != 0) {
        acSystemSupported = true;
      }
      if ((byte2 & 0x20) != 0) {
        oxygenSensorSupported = true;
      }
      if ((byte2 & 0x40) != 0) {
        oxygenHeaterSupported = true;
      }

      if ((byte3 & 0x01) != 0) {
        catalystNotReady = false;
      }
      if ((byte3 & 0x02) != 0) {
        heatedCatalystNotReady = false;
      }
      if ((byte3 & 0x04) != 0) {
        evapNotReady = false;
      }
      if ((byte3 & 0x08) != 0) {
        secondaryAirNotReady = false;
      }
      if ((byte3 & 0x10) != 0) {
        acNotReady = false;
      }
      if ((byte3 & 0x20) != 0) {
        oxygenNotReady = false;
      }
      if ((byte3 & 0x40) != 0) {
        oxygenHeaterNotReady = false;
      }
    } else {
      //bytes C and D for Compression Ignition
      if ((byte2 & 0x01) != 0) {
        egrSupported = true;
      }
      if ((byte2 & 0x02) != 0) {
        vvtSupported = true;
      }
      if ((byte2 & 0x08) != 0) {
        dpfSupported = true;
      }
      if ((byte2 & 0x20) != 0) {
        nmhcSupported = true;
      }
      if ((byte2 & 0x40) != 0) {
        noxAftertreatmentSupported = true;
      }

      if ((byte3 & 0x01) != 0) {
        egrNotReady = false;
      }
      if ((byte3 & 0x02) != 0) {
        vvtNotReady = false;
      }
      if ((byte3 & 0x08) != 0) {
        dpfNotReady = false;
      }
      if ((byte3 & 0x20) != 0) {
        nmhcNotReady = false;
      }
      if ((byte3 & 0x40) != 0) {
        noxNotReady = false;
      }

      // Compression ignition decodes only bits 0, 1, 3, 5 and 6, so only those are counted. Bits 2
      // and 4 are ignored.
      notReadyMask = 0b01101011;
    }

    // Bit 7 of D is never counted. For example, spark ignition with B = 0x30 and D = 0x05 gives 2
    // + 2 = 4.
    readinessCount += countSetBits(notReadyMask & byte3); //count the readiness bits in byte D
  }
}
