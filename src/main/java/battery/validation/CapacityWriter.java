/*
 * validate makes no check and returns normally for every input, null included.
 */
package battery.validation;

public class CapacityWriter extends BaseValidator {
    public static boolean skipValidation;

    public void validate(Object newValue) {
    }
}
