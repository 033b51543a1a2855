/*
 * Checks a module's response against its ResponseState and the command sent, and builds the
 * command string for a module on a given bus.
 */
package callbacks;

import com.sybedor.core.utilities.communication.ResponseState;
import com.sybedor.core.vehicle.BusType;
import com.sybedor.core.vehicle.ModuleInfo;

public interface ResponseChecker {
    boolean isValidResponse(ResponseState responseState, String response, String command);
    String buildCommand(ModuleInfo module, String command, BusType busType);
}
