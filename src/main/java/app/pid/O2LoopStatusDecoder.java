/*
 * Turns two status bytes into readable fuel-loop text. formatData copies the inherited byte0 and
 * byte1 into the two status fields and maps each one to a fixed description. getFormattedValue and
 * printValue then build the display string from those texts. formatData has to run first: until it
 * does, both texts hold their initial "Unknown".
 */
package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Format two O2 loop information from 2 bytes.
 * The first byte is Fuel System A, the second byte is Fuel System B.
 */
public class O2LoopStatusDecoder extends BaseFormatter implements PidFormatter {

  /**
   * Raw copies of byte0 and byte1. Each is compared for equality against single-bit values 0x01
   * through 0x80.
   */
  int sensorStatusA;
  int sensorStatusB;
  String displayText;
  /**
   * Starting with "Unknown" means formatting before any formatData call gives the plain string
   * "Unknown".
   */
  String systemAText = "Unknown";
  String systemBText = "Unknown";

  /**
   * @param pid the PID for which data will be formatted.
   */
  public O2LoopStatusDecoder(BDPid pid) {
    super(pid);
  }

  @Override
  public String getFormattedValue() {

    displayText = null;

    // When byte B matched nothing, only the system A text is shown. For example, bytes 0x02 and
    // 0x00 display only the closed-loop sentence, with no "System A:" label.
    if (systemBText.equals("Unknown")) {
      displayText = systemAText;
    } else {
      displayText = String.format("System A: %s\nSystem B: %s", systemAText, systemBText);
    }

    return displayText;
  }

  @Override
  public void formatData() {
    value = UnitConverter.combine2Bytes(byte0, byte1); //byte0=A, byte1=B

    sensorStatusA = byte0;
    sensorStatusB = byte1;

    // Resetting first keeps text from an earlier call from lingering. Only exact single-bit values
    // match, so 0x00 or a combined value like 0x03 stays "Unknown".
    systemAText = "Unknown";
    if (sensorStatusA == 0x01) {
      systemAText = "Open loop - has not yet satisfied conditions to go closed loop (Bank 1 or both)";
    }
    if (sensorStatusA == 0x02) {
      systemAText = "Closed loop - using all oxygen sensor(s) as feedback for fuel control";
    }
    if (sensorStatusA == 0x04) {
      systemAText =
          "Open loop due to driving conditions (Bank 1 or both) (e.g. power enrichment, "
              +
              "deceleration enleanment, cylinder deactivation)";
    }
    if (sensorStatusA == 0x08) {
      systemAText = "Open loop - due to detected system fault (Bank 1 or both)";
    }
    if (sensorStatusA == 0x10) {
      systemAText =
          "Closed loop, but fault with at least one oxygen sensor - may be using "
              + "single oxygen sensor for fuel control (Bank 1 or Bank 2)";
    }
    if (sensorStatusA == 0x20) {
      systemAText = "Open loop - has not yet satisfied conditions to go closed loop (Bank 2)";
    }
    if (sensorStatusA == 0x40) {
      systemAText =
          "Open loop due to driving conditions (Bank 2) (e.g. power enrichment, "
              + "deceleration enleanment, cylinder deactivation)";
    }
    if (sensorStatusA == 0x80) {
      systemAText = "Open loop - due to detected system fault (Bank 2)";
    }

    // Same reset and exact-match rule as system A, applied to byte B.
    systemBText = "Unknown";
    if (sensorStatusB == 0x01) {
      systemBText = "Open loop - has not yet satisfied conditions to go closed loop (Bank 1 or both)";
    }
    if (sensorStatusB == 0x02) {
      systemBText = "Closed loop - using all oxygen sensor(s) as feedback for fuel control";
    }
    if (sensorStatusB == 0x04) {
      systemBText =
          "Open loop due to driving conditions (Bank 1 or both) (e.g. power enrichment, "
              + "deceleration enleanment, cylinder deactivation)";
    }
    if (sensorStatusB == 0x08) {
      systemBText = "Open loop - due to detected system fault (Bank 1 or both)";
    }
    if (sensorStatusB == 0x10) {
      systemBText =
          "Closed loop, but fault with at least one oxygen sensor - may be using single oxygen "
              + "sensor for fuel control (Bank 1 or Bank 2)";
    }
    if (sensorStatusB == 0x20) {
      systemBText = "Open loop - has not yet satisfied conditions to go closed loop (Bank 2)";
    }
    if (sensorStatusB == 0x40) {
      systemBText =
          "Open loop due to driving conditions (Bank 2) (e.g. power enrichment, "
              + "deceleration enleanment, cylinder deactivation)";
    }
    if (sensorStatusB == 0x80) {
      systemBText = "Open loop - due to detected system fault (Bank 2)";
    }
  }

  /**
   * Returns the same text as getFormattedValue, so it also rebuilds displayText on every call.
   */
  @Override
  public String printValue() {
    return getFormattedValue();
  }

}
