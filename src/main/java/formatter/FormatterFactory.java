/*
 * Picks the PidFormatter that will decode a BDPid's data. createFormatter first checks mode 1
 * BDPids by their number, sometimes together with their support bit. Any BDPid still unmatched, of
 * mode 1 or not, then goes through a chain of exact comparisons on its id string. The first
 * matching branch wins, so branch order decides the result. The method keeps no state between
 * calls and builds a new formatter on every call.
 */
package formatter;

import app.pid.BoostLoopStatusPid;
import app.pid.BitmaskPidDecoder;
import app.pid.CommandedWordDecoder;
import app.pid.DefaultPid;
import app.pid.DpfRegenStatusPid;
import app.pid.EcuMalfunctionPid;
import app.pid.EngineRunTimePid;
import app.pid.EngineTimePid;
import app.pid.ExtendedRangePid;
import app.pid.FuelControlPid;
import app.pid.MiStatusPid;
import app.pid.MultiByteResponsePid;
import app.pid.NumericPidDecoder;
import app.pid.NoxControlAreaPid;
import app.pid.O2LoopStatusDecoder;
import app.pid.OnOffDecoder;
import app.pid.PidSensorReader;
import app.pid.PmControlAreaPid;
import app.pid.PmSensorStatusPid;
import app.pid.PtoStatusPid;
import app.pid.RangePid;
import app.pid.ReadinessDecoder;
import app.pid.ReagentStatusPid;
import app.pid.ScaledValuePid;
import app.pid.ScaledWordDecoder;
import app.pid.ScalingPid;
import app.pid.SingleByteScaledDecoder;
import app.pid.SpeedFormatter;
import app.pid.TemperatureFormatter;
import app.pid.VgtLoopStatusPid;
import app.pid.WideRangeO2sPid;
import app.pid.DtcCodeReading;
import app.pid.SupportedPidsReading;
import com.sybedor.miravik.utils.LvmLogger;
import com.sybedor.miravik.vehicle.BDPid;
import mode06.MonitorTestFormatter;

public abstract class FormatterFactory {

    /**
     * Get a formatter for a BDPid.
     */
    public static PidFormatter createFormatter(BDPid pid) {
        // Number checks apply only to mode 1. A BDPid of any other mode skips this block and goes
        // straight to the id comparisons below.
        if (pid.getMode() == 1) {
            // Because && binds tighter than ||, this tests two inclusive ranges, 6 to 9 and 85 to
            // 88. For example, 87 gives MultiByteResponsePid, while 10 falls through to later
            // checks.
            if (pid.getPid() >= 6 && pid.getPid() <= 9 || pid.getPid() >= 85 && pid.getPid() <= 88) {
                return new MultiByteResponsePid(pid);
            } else if (pid.getPid() == 18 || pid.getPid() == 19 || pid.getPid() == 28 || pid.getPid() == 29 || pid.getPid() == 65 || pid.getPid() == 81 || pid.getPid() == 95) {
                return new DefaultPid(pid);
            } else if (pid.getPid() == 11) {
                return new SingleByteScaledDecoder(pid);
            } else if (pid.getPid() == 16) {
                return new CommandedWordDecoder(pid);
            } else if (pid.getPid() == 68) {
                return new ScaledWordDecoder(pid);
            } else if (pid.getPid() >= 36 && pid.getPid() <= 43 || pid.getPid() >= 52 && pid.getPid() <= 59) {
                return new WideRangeO2sPid(pid);
            } else if (pid.getPid() == 101) {
                return new PtoStatusPid(pid);
            } else if (pid.getPid() == 107) {
                return new ExtendedRangePid(pid);
            } else if (pid.getPid() == 111) {
                return new RangePid(pid);
            } else if (pid.getPid() == 112 && (pid.getSupportBit() == 2 || pid.getSupportBit() == 5)) {
                return new BoostLoopStatusPid(pid);
            } else if (pid.getPid() == 113 && (pid.getSupportBit() == 2 || pid.getSupportBit() == 5)) {
                return new VgtLoopStatusPid(pid);
            } else if (pid.getPid() == 125) {
                return new NoxControlAreaPid(pid);
            } else if (pid.getPid() == 126) {
                return new PmControlAreaPid(pid);
            } else if (pid.getPid() == 127) {
                return new EngineRunTimePid(pid);
            } else if (pid.getPid() == 129 || pid.getPid() == 130 || pid.getPid() == 137 || pid.getPid() == 138) {
                return new SpeedFormatter(pid);
            } else if (pid.getPid() == 133 && pid.getSupportBit() == 3) {
                return new EngineTimePid(pid);
            } else if (pid.getPid() == 136) {
                return new ReagentStatusPid(pid);
            } else if (pid.getPid() == 139) {
                return new DpfRegenStatusPid(pid);
            } else if (pid.getPid() == 143) {
                return new PmSensorStatusPid(pid);
            } else if (pid.getPid() == 144) {
                return new MiStatusPid(pid);
            } else if (pid.getPid() == 145) {
                return new EcuMalfunctionPid(pid);
            } else if (pid.getPid() == 146) {
                return new FuelControlPid(pid);
            } else if (pid.getPid() == 148) {
                return new TemperatureFormatter(pid);
            } else if (pid.getPid() == 166) {
                return new PidSensorReader(pid);
            }
        }
        // Every BDPid not returned above reaches this chain. Ids are compared as whole strings
        // with equals, so spelling and case must match exactly.
        if (pid.getId().equals("BDPID0101")) {
            return new ReadinessDecoder(pid);
        } else if (pid.getId().equals("BDPID0103")) {
            return new O2LoopStatusDecoder(pid);
        } else if (pid.getId().equals("BDPID011E")) {
            return new OnOffDecoder(pid);
        } else if (pid.getId().equals("BDPID014F")) {
            return new ScalingPid(pid);
        } else if (pid.getId().equals("BDPID0150")) {
            return new ScaledValuePid(pid);
        } else if (pid.getId().equals("BDPID0100")) {
            LvmLogger.debugTrace("SUPPORT DATA: 00 set");
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID0120")) {
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID0140")) {
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID0160")) {
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID0180")) {
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID01A0")) {
            return new BitmaskPidDecoder(pid);
        } else if (pid.getId().equals("BDPID0A00")) {
            return new PermanentCodesHandler(pid);
        } else if (pid.getId().equals("BDPID0300")) {
            return new ConfirmedCodesHandler(pid);
        } else if (pid.getId().equals("BDPID0400")) {
            return new ObserverOnlyHandler(pid);
        } else if (pid.getId().equals("BDPID0700")) {
            return new PendingCodesHandler(pid);
        } else if (pid.getId().equals("BDPID0900")) {
            return new SupportedPidsHandler(pid);
        } else if (pid.getId().equals("BDPID0902")) {
            return new VinHandler(pid);
        } else if (pid.getId().equals("BDPID0200") || pid.getId().equals("BDPID0220") || pid.getId().equals("BDPID0240") || pid.getId().equals("BDPID0260") || pid.getId().equals("BDPID0280")) {
            return new SupportedPidsReading(pid);
        } else if (pid.getId().equals("BDPID0202")) {
            return new DtcCodeReading(pid);
        } else if (pid.getId().equals("BDPID0600") || pid.getId().equals("BDPID0620") || pid.getId().equals("BDPID0640") || pid.getId().equals("BDPID0660") || pid.getId().equals("BDPID0680") || pid.getId().equals("BDPID06A0") || pid.getId().equals("BDPID06C0") || pid.getId().equals("BDPID06E0")) {
            return new MonitorTestFormatter(pid);
        } else if (pid.getId().equals("BDPID06XX")) {
            return new Mode06Formatter(pid);
        } else {
            // Anything unmatched in any mode gets NumericPidDecoder, so this method never returns
            // null.
            return new NumericPidDecoder(pid);
        }

    }
}
