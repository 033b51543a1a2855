/*
 * Receives a module operation's status text, progress value, each module as it is added, raw and
 * filtered data, result lists, and its completion.
 */
package callbacks;

import com.sybedor.core.interfaces.IEnhancedModule;

import java.util.ArrayList;

public interface ModuleCallback {
    void onStatus(String message);

    void onComplete();

    void onProgress(float progress);

    void onModuleAdded(IEnhancedModule module);

    void onDataReceived(ArrayList data, ArrayList filteredData);

    void onResultsUpdated(ArrayList classLookup, ArrayList ecus, ArrayList classOrder);
}
