package com.sybedor.core.vehicle;

/**
 * Keys of module extras that are looked up by name.
 */
public final class ExtraKeys {

    /**
     * Module attribute holding the header used to clear codes, in place of the request id plus one.
     */
    public static final String CLEAR_ID = "clearId";

    private ExtraKeys() {
    }

}
