package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.VehicleManager;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Decoder for PIDs that use bitmask data (4-byte bit flags).
 * Used for supported PIDs lists and other bitmap values.
 */
public class BitmaskPidDecoder extends BaseFormatter implements PidFormatter {

  /**
   * @param pid the PID for which data will be formatted.
   */
  public BitmaskPidDecoder(BDPid pid) {
    super(pid);
  }

  /**
   * Zeros the raw buffer and the four cached bytes. value is left unchanged.
   */
  @Override
  public void clearData() {
    for (int i = 0; i < dataBytes.length; i++) {
      dataBytes[i] = 0;
    }
    byte3 = 0;
    byte2 = 0;
    byte1 = 0;
    byte0 = 0;
  }

  @Override
  public String getFormattedValue() {
    return String.format("%08X", value);
  }

  /**
   * Update the persisted data totals for the PID and notify observers. The
   * bytes of all ECU responses are OR-ed together, so the value returned to
   * the observer is computed for the current set of ECU responses that have
   * been received.
   *
   * @param byteData received data for the PID
   * @param responseByteCount number of expected bytes per ECU response for
   * the PID
   */
  @Override
  public void update(short[] byteData, int responseByteCount) {
    // Mode 2 (freeze frame) responses carry an extra frame number byte
    boolean isMode2 = VehicleManager.getOrCreateInstance().isDataMode2();

    // In mode 2 each response carries one extra frame byte, so the stride grows by one.
    int stride = responseByteCount; // bytes per ECU response
    int dataStartIndex = 0;
    if (isMode2) {
      stride++;
      dataStartIndex = 1;
    }

    if (byteData != null) {
      byte0 = 0;
      byte1 = 0;
      byte2 = 0;
      byte3 = 0;

      int numResponses = (byteData.length + dataStartIndex) / stride;

      // OR-ing merges ECUs: one reporting 0x80 in byte0 and another reporting 0x01 yields 0x81.
      for (int r = 0; r < numResponses; r++) {
        byte0 |= byteData[(r * stride)];
        if (responseByteCount > 1) {
          byte1 |= byteData[(r * stride) + 1];
        }
        if (responseByteCount > 2) {
          byte2 |= byteData[(r * stride) + 2];
        }
        if (responseByteCount > 3) {
          byte3 |= byteData[(r * stride) + 3];
        }
      }
      value = UnitConverter.combine4Bytes(byte0, byte1, byte2, byte3);
    }
    // This also runs when byteData is null, so observers receive the previously accumulated bytes.
    value = UnitConverter.combine4Bytes(byte0, byte1, byte2, byte3);

    pid.notifyObservers();
  }

  @Override
  public boolean isSet(int bitA) {
    // bitA is a PID number, and this mask covers pid+1 through pid+32. For mask PID 0x00, bitA
    // 0x01 shifts by 0 and tests bit 31; bitA 0x20 shifts by 31 and tests bit 0.
    int firstSupported = pid.getPid() + 1;
    int lastSupported = pid.getPid() + 32;

    if (bitA > lastSupported || bitA < firstSupported) {
      return false;
    }

    // The highest bit of the mask flags firstSupported, the lowest lastSupported
    int shift = bitA - firstSupported;

    int temp = (value << shift);
    temp = temp & 0x80000000;
    return temp == 0x80000000;
  }
}
