package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.VehicleManager;
import formatter.PidFormatter;

/**
 * Decoder for PIDs that use 2 bytes, scaled by the vehicle's ratio scale factor
 * when one is known. Otherwise the unit-based decoding is used.
 */
public class ScaledWordDecoder extends NumericPidDecoder implements PidFormatter {

  /**
   * @param pid the PID for which data will be formatted.
   */
  public ScaledWordDecoder(BDPid pid) {
    super(pid);
  }

  @Override
  public void formatData() {
    // Same word scaling with the ratio factor: factor 2 and word 65535 give 2.0. Zero or negative
    // uses the unit-based decoding.
    int scaleFactor = VehicleManager.ratioScaleFactor;

    if (scaleFactor > 0) {
      value = (int) (doubleValue = (UnitConverter.combine2Bytes(dataBytes[0], dataBytes[1]) *
              ((double) scaleFactor / 65535D)));
    } else {
      super.formatData();
    }
  }
}
