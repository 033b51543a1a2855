package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * General numeric PID decoder with unit-specific scaling.
 * Handles all standard PIDs except O2 loop status, ready status, and various bitmask/state PIDs.
 * 
 * This class contains the bulk of the PID scaling logic, with specific unit handlers
 * for each measurement type (RPM, speed, temperature, pressure, voltage, etc.).
 */
public class NumericPidDecoder extends BaseFormatter implements PidFormatter {

  /**
   * Positions in dataBytes of data bytes A and B, read from the PID's format fields. Every word
   * decoder passes A first to combine2Bytes.
   */
  int byteIndexA;
  int byteIndexB;

  /**
   * Constructor assigns a reference to the PID info, then sets the data byte indexes
   * for parsing.
   *
   * @param pid the PID for which data will be formatted.
   */
  public NumericPidDecoder(BDPid pid) {
    super(pid);

    byteIndexA = pid.getFormatBitA();
    byteIndexB = pid.getFormatBitB();
  }

  /**
   * No scaling is applied: the byte as read is the speed in km/h, from 0 to 255.
   */
  private void decodeKmhSpeed() {
    // Speed: byte A
    doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]);

    value = (int) doubleValue;
  }

  /**
   * The formula is chosen by exact double equality with the PID's configured maximum. A maximum
   * that differs from these literals in any digit falls through to the single-byte formula.
   */
  private void decodeTemperatureC() {
    /* Engine Oil Temperature: byte A, offset -40
     * Fuel Temperature: byte A, offset -40
     * Ambient Air Temperature: byte A, offset -40
     * Turbo Temperature: Word A&B * 0.1, offset -40
     * Engine Coolant Temperature: byte A, offset -40
     * Air Intake Temperature: byte A, offset -40
     */
    if (pid.getMaxValue() == 6513.5) {
      // Turbo Temperature: Word A&B * 0.1, offset -40
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * 0.1
          - 40;

      // The turbo range tops out at 65535 * 0.1 - 40 = 6513.5, the maximum tested above. A word of
      // 1000 gives 60.0 °C, and value keeps only the whole degrees.
      value = (int) doubleValue;
    } else if (pid.getMaxValue() == 980.0) {
      // DPF Temp
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) * 4 - 40;

      // 980 = 255 * 4 - 40 is the top of the DPF range. A byte of 100 gives 360 °C.
      value = (int) doubleValue;
    } else {
      // coolant temp, IAT, Fuel Temp

      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) - 40;

      // The -40 offset maps bytes 0..255 onto -40..215 °C, so 0x5A (90) gives 50 °C.
      value = (int) doubleValue;
    }
  }

  /**
   * Unscaled word shared by the seconds, minutes and h units. getFormattedValue later splits the
   * integer into clock or day fields.
   */
  private void decodeWord() {
    /*
    Run time in seconds, minutes or hours: Word A&B
    */

    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);

    value = (int) doubleValue;
  }

  private void decodeWordAlt() {
    /*
    Reference Engine Torque: Word A&B (Nm)
    */
    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);

    value = (int) doubleValue;
  }

  /**
   * The maximum identifies the formula: 7.999 ≈ 65535 / 8192 and 65.535 = 65535 / 1000. Anything
   * else uses byte A / 200, so 0xFF gives 1.275 V.
   */
  private void decodeVoltage() {
    /* Voltage: byte A/200
     * Hybrid Battery Voltage: Word A&B / 8192
     * Voltage Module #1: Word A&B/1000
     * Voltage Module Avg: Word A&B/1000
     * Catalyst Volt: Word A&B/1000 V
     * Dimming Command Voltage: byte A/200 V
     */
    if (pid.getMaxValue() == 7.999) {
      // 7.999 Hybrid Battery Voltage: Word A&B / 8192
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          / 8192D;
    } else if (pid.getMaxValue() == 65.535) {
      // 65.535 - Voltage Module #1
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          / 1000D;
    } else {
      // battery voltage, dimming command voltage: byte A/200
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) / 200D;
    }

    // Voltages here stay below 66 V, so value holds only whole volts. The fraction survives only
    // in doubleValue.
    value = (int) doubleValue;
  }

  /**
   * A word of 32768 is the zero point (32768 / 256 - 128 = 0 mA). A word of 0 gives -128 and 65535
   * gives about 127.996.
   */
  private void decodeMilliamps() {
    /*
    Current #1: Byte A&B / 256 – 128
    Current #2: Byte A&B / 256 – 128
    */

    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
        / 256.0
        - 128;
    value = (int) doubleValue;
  }

  /**
   * 302 marks ignition timing because 65535 / 128 - 210 ≈ 302. The byte formula spans -64 to 63.5,
   * and 0x80 gives 0.
   */
  private void decodeDegrees() {
    /*
    Cam/Crank Sensor Offset: byte A /2 - 64
    Ignition Timing: Word A&B/128 – 210 deg
    */
    if (pid.getMaxValue() == 302.0) {
      // Ignition Timing: Word A&B/128 – 210 deg
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) / 128.0
          - 210;
    } else {
      // byte A /2 - 64
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) / 2D - 64;
    }
    value = (int) doubleValue;
  }

  /**
   * 0.0125 is 1/80, so a word of 800 gives 10 mg/m³.
   */
  private void decodeMgPerM3() {
    /*
    Regeneration Status: Word A&B / 80 mg/m3
    */
    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * 0.0125;
    value = (int) doubleValue;
  }

  private void decodeDistance() {
    /*
    Distance Travelled With MIL On: Word A&B km
    Distance Since Codes Cleared: Word A&B km
    */
    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
    value = (int) doubleValue;
  }

  /**
   * Reached for both L/h and g/s, so the unit is tested again here; any other unit leaves value
   * and doubleValue unchanged. Within a unit the maximum picks the scale: 327.675 = 65535 * 0.005
   * and 655.35 = 65535 / 100.
   */
  private void decodeFlowRate() {
    /*
    L/h Fuel Rate: Word A&B * 0.05, or Word A&B * 0.005 for a max of 327.675
    g/s MAF: Word A&B / 100 for a max of 655.35, otherwise Word A&B * 0.03125
    */

    if (pid.getUnitsString().equalsIgnoreCase("L/h")) {
      if (pid.getMaxValue() == 327.675) {
        doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
            * 0.005;
      } else {
        doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
            * 0.05;
      }

      value = (int) doubleValue;
    } else if (pid.getUnitsString().equalsIgnoreCase("g/s")) {
      if (pid.getMaxValue() == 655.35) {
        doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
            / 100D;
      } else {
        doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
            * 0.03125;
      }
      value = (int) doubleValue;
    }
  }

  /**
   * 7.99 ≈ 65535 * 0.000122 and 1.999 ≈ 65535 * 0.0000305. Ratios stay below 8, so value holds
   * only the integer part.
   */
  private void decodeLambda() {
    /*
    Oxygen Sensor Wide Range EQ Ratio: Word A&B * 0.000122
    Oxygen Sensor Wide Range EQ Ratio: Word A&B * 0.0000305
    */
    if (pid.getMaxValue() == 7.99) {
      // 7.99
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.000122;

      value = (int) doubleValue;
    } else if (pid.getMaxValue() == 1.999) {
      // 1.999
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.0000305;

      value = (int) doubleValue;
    }
  }

  /**
   * Cycle counts are whole numbers from 0 to 255. getFormattedValue prints them with no decimals
   * under the "#" unit.
   */
  private void decodeRawByte() {
    /* Last Monitored IGN Cycle Number: byte A
     * Last Monitored C/S Cycle Number: byte A
     */
    doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]);
    value = (int) doubleValue;
  }

  private void decodePpm() {
    /*
    Hydrocarbon: Word A&B ppm
    */
    doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
    value = (int) doubleValue;
  }

  /**
   * Order matters here. The fixed maxima are tested before the byte-count check, so a one-byte PID
   * with maximum 130 uses byte A - 125, not the 100/255 scale. The maxima are 99.22 = (255 - 128)
   * * 100 / 128, 25700 = 65535 * 100 / 255, 130 = 255 - 125, and 327.67 = 65535 * 0.01 - 327.68.
   */
  private void decodePercent() {
    /*
    Engine Load, Throttle Position, Commanded EGR, Accelerator Position: byte A * 100 / 255 %
    Word A&B * 100 / 255 % for a max of 25700
    Throttle Position Sensor: byte A - 125
    Accelerator Position C: (Byte A - 128)*100/128 %
    Wastegate Position: Word A&B * 0.01 - 327.68 %
    Other two-byte values: Word A&B * 0.001526 %
    */
    if (pid.getMaxValue() == 99.2 || pid.getMaxValue() == 99.22) {
      // Accelerator Position C: (Byte A - 128)*100/128 %
      doubleValue = (UnitConverter.shortToInt(dataBytes[byteIndexA]) - 128D) * 100D / 128D;
    } else if (pid.getMaxValue() == 25700) {
      // Word A&B * 100 / 255
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * 100D
          / 255D;
    } else if (pid.getMaxValue() == 130.0) {
      // Throttle Position Sensor: byte A - 125
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) - 125D;
    } else if (pid.getMaxValue() == 327.67) {
      // Wastegate Position %
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.01D - 327.68D;
    } else if (pid.getNumBytesInResponse() == 1 || pid.getResponseSize() == 1) {

      // Either byte-count field equal to 1 selects the byte scale. 255 gives 100 % and 128 gives
      // about 50.2 %.
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) * 100D / 255D;
    } else {
      // 0.001526 ≈ 100 / 65535, so a full word reads about 100 %.
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.001526;
    }
    value = (int) doubleValue;
  }

  /**
   * Each literal is the top of its formula: 5177.27 ≈ 65535 * 0.079, 655350 = 65535 * 10, 327.675
   * = 65535 / 200, 2040 = 255 * 8. A maximum matching none of them falls through to byte A * 3
   * (max 765).
   */
  private void decodePressure() {
    /* Fuel Rail Pressure: Word A&B * 10 kPa
     * Fuel Rail Pressure (direct Injection) - Word A&B * 0.079 kPa
     * Intake manifold pressure: Byte A kPa
     * Barometric Press: Byte A kPa
     * Exhaust Gas Pressure: Word A&B / 200 kPa
     * Engine Oil Pressure: byte A * 8 kPa
     * Fuel Pressure: byte A * 3 kPa
     * Turbocharger Pressure: signed Word A&B * 0.01 kPa
     * Turbocharger Compressor Inlet pressure: Word A&B * 0.03125 kPa
     */

    if (pid.getMaxValue() == 5177.27) {
      // 5177.27 Fuel Rail Pressure (direct Injection) kPA
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.079D;
    } else if (pid.getMaxValue() == 655350) {
      // 655350 Fuel Rail Pressure
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]) * 10D;
    } else if (pid.getMaxValue() == 255) {
      // 255 Boost kPA or IAP
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]);
    } else if (pid.getMaxValue() == 327.675) {
      // 327.675 Exhaust Gas Pressure, Differential Pressure
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          / 200D;
    } else if (pid.getMaxValue() == 2047.968 || pid.getMaxValue() == 2047.96875) {
      // 2047.96875 Exhaust Gas Pressure
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          * 0.03125D;
    } else if (pid.getMaxValue() == 655.35) {
      // 655.35 Fuel Rail Pressure
      doubleValue = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB])
          / 100D;
    } else if (pid.getMaxValue() == 2040) {
      // 2040 Engine Oil Pressure 8 x A kPa
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) * 8D;
    } else if (pid.getMaxValue() == 327.67) {
      // 327.67 Turbocharger Boost kpa
      int word = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
      // Signed hundredths. Words of 32768 and above are negative, so 65535 gives 655.35 - 655.36 =
      // -0.01 kPa, and 32767 gives the 327.67 maximum.
      if (word < 32768) {
        doubleValue = word * 0.01D;
      } else {
        doubleValue = word * 0.01D - 655.36D;
      }
      value = (int) doubleValue;
    } else if (pid.getMaxValue() == 8191.75) {
      // 8191.75 Inlet pressure
      int word = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
      // Signed quarter units: 65535 / 4 - 16384 = -0.25, and 32767 / 4 = 8191.75, the maximum.
      if (word < 32768) {
        doubleValue = word / 4D;
      } else {
        doubleValue = word / 4D - 16384;
      }
      value = (int) doubleValue;
    } else if (pid.getMaxValue() == 32767.0) {
      // 32767 signed Word A&B
      int word = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
      // Two's-complement word: 65535 becomes -1 and 32768 becomes -32768.
      if (word < 32768) {
        doubleValue = word;
      } else {
        doubleValue = word - 65536;
      }
      value = (int) doubleValue;
    } else {
      // 765 - Fuel Pressure 3 x A kPa
      doubleValue = UnitConverter.shortToInt(dataBytes[byteIndexA]) * 3D;
    }
    value = (int) doubleValue;
  }

  /**
   * With maximum 65535 the word is multiplied by 10. Otherwise it is in quarter rpm, so 0x0FA0
   * (4000) gives 1000 rpm. The integer division drops the fraction, and doubleValue receives the
   * truncated int.
   */
  private void decodeRpm() {
    /*
    RPM: Word A * 10  rpm;
    or
    RPM: (A * 6400 + B * 25)/100 rpm
    */

    if (pid.getMaxValue() == 65535.0) {
      int word = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
      value = word * 10;
    } else {
      int word = UnitConverter.combine2Bytes(dataBytes[byteIndexA], dataBytes[byteIndexB]);
      value = word / 4;
    }
    doubleValue = value;
  }

  @Override
  public String getFormattedValue() {

    // PID 0x1F shows the raw count. Others become hh:mm:ss with hours taken mod 24, so 90061 s
    // shows 01h:01m:01s and whole days are dropped.
    if (pid.getUnitsString().equalsIgnoreCase("seconds")) {
      if (pid.getPid() == 0x1F) {
        return value + " seconds";
      }
      return String.format("%02dh:%02dm:%02ds", (value / 3600) % 24, (value / 60) % 60, value % 60);
    }

    if (pid.getUnitsString().equalsIgnoreCase("minutes")) {
      // PIDs 0x4D and 0x4E show raw minutes. Others are split into days, hours and minutes, so
      // 1500 gives 1 Days, 1 Hours, 0 Minutes.
      if (pid.getPid() == 0x4D || pid.getPid() == 0x4E) {
        return String.format("%s minutes", value);
      }

      return String.format(
          "%s Days, %s Hours, %s Minutes",
          (value / 60) / 24, (value / 60) % 24, value % 60);
    }

    if (pid.getUnitsString().equalsIgnoreCase("h")) {
      return String.format("%d h", value);
    }

    // %.0f rounds both the kilometres and the converted miles to whole numbers.
    if (pid.getUnitsString().equalsIgnoreCase("km")) {
      return String.format("%.0f km", doubleValue) + String.format(", %.0f miles",
        UnitConverter.toImperial(pid.getImperialUnits(), pid.getUnitsString(), doubleValue));
    }

    if (pid.getUnitsString().equalsIgnoreCase("#")) {
      return String.format("%.0f", doubleValue);
    }

    return super.getFormattedValue();
  }

  @Override
  public void formatData() {
    // Dispatch is by unit string, case-insensitive, and the first match wins. A unit that matches
    // none leaves value and doubleValue as they were.
    String unit = pid.getUnitsString();

    if (unit.equalsIgnoreCase("%")
    ) {
      decodePercent();

    } else if (unit.equalsIgnoreCase("°C")) {
      decodeTemperatureC();

    } else if (unit.equalsIgnoreCase("kPa")
        || unit.equalsIgnoreCase("Pa")) {
      decodePressure();

    } else if (unit.equalsIgnoreCase("rpm")) {
      decodeRpm();

    } else if (unit.equalsIgnoreCase("km/h")) {
      decodeKmhSpeed();

    } else if (unit.equalsIgnoreCase("°")) {
      decodeDegrees();

    } else if (unit.equalsIgnoreCase("g/s")) {
      decodeFlowRate();

    } else if (unit.equalsIgnoreCase("V")) {
      decodeVoltage();

    } else if (unit.equalsIgnoreCase("seconds")) {
      decodeWord();
    } else if (unit.equalsIgnoreCase("minutes")) {
      decodeWord();

    } else if (unit.equalsIgnoreCase("km")) {
      decodeDistance();

    } else if (unit.equalsIgnoreCase("λ")) {
      decodeLambda();

    } else if (unit.equalsIgnoreCase("mA")) {
      decodeMilliamps();

    } else if (unit.equalsIgnoreCase("L/h")) {
      decodeFlowRate();

    } else if (unit.equalsIgnoreCase("Nm")) {
      decodeWordAlt();

    } else if (unit.equalsIgnoreCase("ppm")) {
      decodePpm();

    } else if (unit.equalsIgnoreCase("mg/m³")) {
      decodeMgPerM3();

    } else if (unit.equalsIgnoreCase("h")) {
      decodeWord();

    } else if (unit.equalsIgnoreCase("#")) {
      decodeRawByte(); // handle last cycle number
    }
  }
}
