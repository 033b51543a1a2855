/*
 * Wraps the given Boolean in a BooleanSetting held in a final field.
 */
package app.config;

import app.settings.BooleanSetting;

public class ConfigHolder implements AppSettings {
    private final BooleanSetting settings;

    public ConfigHolder(Boolean value) {
        this.settings = new BooleanSetting(value);
    }
}
