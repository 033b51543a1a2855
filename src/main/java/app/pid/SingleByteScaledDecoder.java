package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.VehicleManager;
import formatter.PidFormatter;

/**
 * Decoder for PIDs that use a single byte, scaled by the vehicle's pressure scale factor
 * when one is known. Otherwise the unit-based decoding is used.
 */
public class SingleByteScaledDecoder extends NumericPidDecoder implements PidFormatter {

  /**
   * @param pid the PID for which data will be formatted.
   */
  public SingleByteScaledDecoder(BDPid pid) {
    super(pid);
  }

  @Override
  public void formatData() {
    // Read on each call and applied to dataBytes[0]. Factor 510 with byte 128 gives 256. Zero or
    // negative falls back to the unit-based decoding.
    int scaleFactor = VehicleManager.pressureScaleFactor;

    if (scaleFactor > 0) {
      value = (int) (doubleValue =
          (UnitConverter.shortToInt(dataBytes[0])
              * ((double) scaleFactor / 255D)));
    } else {
      super.formatData();
    }
  }
}
