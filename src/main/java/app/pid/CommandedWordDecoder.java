package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.VehicleManager;
import formatter.PidFormatter;

/**
 * Decoder for PIDs that use 2 bytes, scaled by the vehicle's MAF scale factor
 * when one is known. Otherwise the unit-based decoding is used.
 */
public class CommandedWordDecoder extends NumericPidDecoder implements PidFormatter {

  /**
   * @param pid the PID for which data will be formatted.
   */
  public CommandedWordDecoder(BDPid pid) {
    super(pid);
  }

  @Override
  public void formatData() {
    // A positive factor maps words 0..65535 onto 0..factor, so factor 100 and word 32768 give
    // about 50.0. Otherwise the unit-based decoding applies.
    int scaleFactor = VehicleManager.mafScaleFactor;

    if (scaleFactor > 0) {
      value = (int) (doubleValue = (UnitConverter.combine2Bytes(dataBytes[0], dataBytes[1]) *
              ((double) scaleFactor / 65535D)));
    } else {
      super.formatData();
    }
  }
}
