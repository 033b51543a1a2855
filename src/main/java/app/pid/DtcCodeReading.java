/*
 * Decodes a two-byte diagnostic trouble code into text such as a letter followed by four hex
 * digits. The top two bits of the first byte choose P, C, B or U, and the low 14 bits of the
 * combined value are printed as hex. formatData stores the result in the field and on the pid.
 * getFormattedValue reformats on every call, while printValue returns the last stored code.
 */
package app.pid;

import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

public class DtcCodeReading extends BitmaskPidDecoder implements PidFormatter {
    /**
     * Returned by printValue until formatData has run once.
     */
    private String		code	= "P0000";
    public DtcCodeReading(BDPid pid) {
        super(pid);
    }

    @Override
    public String getFormattedValue() {
        formatData();
        return this.code;
    }

    @Override
    public void formatData() {
       this.value  = UnitConverter.combine2Bytes(byte0, byte1);

        // The top two bits of the first byte select the code's system letter
        char first = (char)(byte0 >> 6);
        // Example: byte0 0x41 shifts right by 6 to 1, which gives 'C'.
        switch (first) {
            case 0:
                first = 'P';
                break;
            case 1:
                first = 'C';
                break;
            case 2:
                first = 'B';
                break;
            case 3:
                first = 'U';
                break;
        }

        LvmLogger.debugTrace(String.format("0202: A:%02X B:%02X m_value:%02X", byte0, byte1, value));
        LvmLogger.debugTrace(String.format("0202:  %c%04X", first, (value & 0x3FFF)));

        // Masking with 0x3FFF drops the two letter bits, so the hex part is at most 3FFF and
        // always fits the four digits.
        code = String.format("%c%04X", first, (value & 0x3FFF));
        this.pid.setValueStr(code);
    }

    @Override
    public String printValue() {
        LvmLogger.debugTrace("0202: printinf formatting data");
        return this.code;
    }
}
