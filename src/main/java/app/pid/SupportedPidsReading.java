/*
 * Holds the 32-bit supported-PIDs bitmask reported for one PID. update ORs together the four bytes
 * of each response found in the raw data, combines them into value and notifies the pid's
 * observers. isAvailable tests the bit for a later PID, and getFormattedValue prints the mask as
 * eight hex digits.
 */
package app.pid;

import com.sybedor.miravik.utils.UnitConverter;
import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

public class SupportedPidsReading extends BitmaskPidDecoder implements PidFormatter {
    public SupportedPidsReading(BDPid pid) {
        super(pid);
    }

    @Override
    public void clearData() {
        // Zeroes the four bytes and recombines value from them, so value matches the cleared
        // bytes.
        this.byte0 	= this.byte1 = this.byte2 = this.byte3 = 0;
        this.value = UnitConverter.combine4Bytes(this.byte0, this.byte1, this.byte2, this.byte3);
    }

    // Each bit, from the most significant, marks one of the 32 PIDs following this one as supported
    @Override
    public boolean isAvailable(int pid) {
        // Example: for this PID 0x00 and pid 0x0C, the range is 1 to 32, value is shifted left by
        // 11, and the result is true only when bit 20 (0x00100000) of value is set.
        return pid <= this.pid.getPid() + 32 && pid >= this.pid.getPid() + 1 && (this.value << pid -  (this.pid.getPid() + 1) & 0x80000000) == Integer.MIN_VALUE;
    }

    @Override
    public String getFormattedValue() {
        return String.format("%08X", this.value);
    }

    @Override
    public void update(short[] data, int idPresent) {

        // Each response takes idPresent + 1 slots; with 9 shorts and idPresent 4, the loop runs (9
        // + 1) / 5 = 2 times, over offsets 0 and 5.
        int responseSize = idPresent + 1;
        if (data != null) {
            // OR together the bytes of every response in the data
            this.byte0 = this.byte1 = this.byte2 = this.byte3 = 0;
            for (int datas = 0; datas < (data.length + 1) / responseSize; ++datas)  {
                this.byte0 = (short)(this.byte0 | data[datas * responseSize]);
                if (idPresent > 1) {
                    this.byte1 = (short)(this.byte1 | data[datas * responseSize + 1]);
                }
                if (idPresent > 2) {
                    this.byte2 = (short)(this.byte2 | data[datas * responseSize + 2]);
                }
                if (idPresent > 3) {
                    this.byte3 = (short)(this.byte3 | data[datas * responseSize + 3]);
                }
            }
            this.value = UnitConverter.combine4Bytes(this.byte0, this.byte1, this.byte2, this.byte3);
        }
        // With null data the bytes keep their earlier contents; value is recombined from them and
        // observers are still notified.
        this.value = UnitConverter.combine4Bytes(this.byte0, this.byte1, this.byte2, this.byte3);
        this.pid.notifyObservers();
    }
}
