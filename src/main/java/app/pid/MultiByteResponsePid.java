package app.pid;

import com.sybedor.miravik.vehicle.BDPid;
import formatter.PidFormatter;

public class MultiByteResponsePid extends NumericPidDecoder implements PidFormatter {

    public MultiByteResponsePid(BDPid pid) {
        super(pid);
    }

    @Override
    public void applyFlags(boolean pidFlag1, boolean pidFlag2) {
        // The base applyFlags is never called here; when pidFlag1 is false, nothing changes.
        if (pidFlag1) {
            if (pid.getMultiByteNumber() == 1) { //The first part of a multi-byte PID is marked as not supported
                // Clears all four support flags: live and freeze frame, for both the session and
                // overall.
                pid.setSupported(false);
                pid.setSupportedThisSession(false);
                pid.setFreezeFrameSupportedThisSession(false);
                pid.setfreezeFrameSupported(false);
            } else //Otherwise a single-byte response is expected
            {
                pid.setNumBytesInResponse(1);
            }
        }
    }

}
