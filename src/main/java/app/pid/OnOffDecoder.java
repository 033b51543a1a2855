package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.BaseFormatter;
import formatter.PidFormatter;

/**
 * Decoder for PIDs whose lowest bit of byte A reports an ON or OFF state.
 */
public class OnOffDecoder extends BaseFormatter implements PidFormatter {

  /**
   * @param pid the PID for which data will be formatted.
   */
  public OnOffDecoder(BDPid pid) {
    super(pid);
  }

  @Override
  public String printValue() {

    // Only bit 0 matters: 0x03 prints ON and 0x02 prints OFF.
    if ((byte0 & 0x01) == 0x01) {
      return ("ON");
    } else {
      return ("OFF");
    }
  }
}
