package com.sybedor.core.utilities;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sybedor.core.interfaces.IEnhancedModule;
import com.sybedor.core.vehicle.EnhancedModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the saved JSON of a scan's module list (as Gson wrote ScanData.data) back into modules.
 */
public final class ModuleDeflator {

    private ModuleDeflator() {
    }

    /**
     * Each element is read as an EnhancedModule. JSON null gives an empty list.
     */
    public static List<IEnhancedModule> fromJson(String json) {
        List<EnhancedModule> modules = new Gson().fromJson(json, new TypeToken<List<EnhancedModule>>() { }.getType());
        List<IEnhancedModule> result = new ArrayList<>();
        if (modules != null) {
            result.addAll(modules);
        }
        return result;
    }
}
