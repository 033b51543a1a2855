package app.battery;

import com.sybedor.miravik.battery.BatteryFieldInputType;

/**
 * One field of the battery registration form: its title, how it is entered, the choices of a
 * dropdown and the value entered so far.
 */
public class BatteryField {
    private final String title;
    private final BatteryFieldInputType inputType;
    private final String[] options;
    private String value = "";

    public BatteryField(String title, BatteryFieldInputType inputType, String[] options) {
        this.title = title;
        this.inputType = inputType;
        this.options = options != null ? options : new String[0];
    }

    public String getTitle() {
        return title;
    }

    public BatteryFieldInputType getInputType() {
        return inputType;
    }

    public String[] getOptions() {
        return options;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
