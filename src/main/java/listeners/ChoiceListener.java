package listeners;

import com.sybedor.core.interfaces.IEnhancedModule;

import java.util.ArrayList;

/**
 * The trouble codes screen's view of a scan or clear run by IScannerInstance: status text,
 * progress (0 to 1), module updates, the key-flick request (the scan then waits for
 * acknowledgeKeyFlick) and the results of a finished scan or clear. Calls can come from the
 * scanner's thread.
 */
public interface ChoiceListener {
    void onStatusMessage(String message);

    void onScanProgress(float progress);

    void onModuleUpdated(IEnhancedModule module);

    void onKeyFlickRequested();

    void onScanCompleted(ArrayList modules, ArrayList moduleStatuses);

    void onClearCompleted(ArrayList btnErrorList, ArrayList btcErrorList, ArrayList newModulesList);
}
