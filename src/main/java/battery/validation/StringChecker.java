/*
 * Single-method contract for deciding whether a string is acceptable.
 */
package battery.validation;

public interface StringChecker {
    boolean isValid(String newValue);
}
