package formatter;

import java.util.ArrayList;

/**
 * Interface for formatters of BDPid data.
 */
public interface PidFormatter {

    /**
     * Return data history (if it exists)
     *
     * @return Data history
     */
    ArrayList getHistory();

    /**
     * Return data availability (if it exists)
     *
     * @return Data availability
     */
    boolean isAvailable(int key);

    /**
     * @return enabled
     */
    boolean isEnabled(int key);

    /**
     * @return value
     */
    double getDoubleValue();

    /**
     * Apply any status flags
     *
     * @param valid   Value is valid
     * @param enabled Value is enabled
     */
    void applyFlags(boolean valid, boolean enabled);

    /**
     * Checks support bitmask to see if this BDPid is enabled
     *
     * @return Support bit is set
     */
    boolean updateSupport();

    /**
     * @return value
     */
    int getValue();

    /**
     * @return Formatted value
     */
    String getFormattedValue();

    /**
     * Execute any code immediately after BDPid receives data.
     *
     * @param data Incoming data packet
     * @param len  Expected number of data bytes in the packet
     */
    void update(short[] data, int len);

    /**
     * @return Valid (populated) flag for this data
     */
    boolean isValid();

    /**
     * Clear all data.
     */
    void clearData();

    /**
     * Reports whether the flag for key is set. BaseFormatter always answers false, so only
     * subclasses give it meaning.
     */
    boolean isSet(int key);
}
