package vehicle.busconfig;

import com.sybedor.core.vehicle.BusType;

/**
 * Base class for bus configuration
 */
public abstract class ModuleBusConfig {
    /** Bus types to be used */
    BusType[] busTypes = {};

    /** Config files to be used */
    String[] configFiles = {};

    /**
     * Returns the array itself, not a copy, so changing it changes this config. It stays empty
     * unless a subclass constructor assigns it.
     */
    public String[] getConfigFiles() {
        return configFiles;
    }

    /**
     * Returns the array itself, not a copy. It stays empty unless a subclass constructor assigns
     * it.
     */
    public BusType[] getBusTypes() {
        return busTypes;
    }
}
