/*
 * Guards that throw IllegalArgumentException when a condition fails or a value is null, with a
 * message naming the expected state or the argument.
 */
package util;

public abstract class Preconditions {
    /**
     * Returns value unchanged when condition holds; otherwise throws IllegalArgumentException naming
     * the expected state.
     */
    public static Object checkStateValue(String state, Object value, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("state should be: " + state);
        }
        return value;
    }

    public static void checkState(String state, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException("state should be: " + state);
        }
    }

    /**
     * Returns the value when it is present, so the check can sit inline in an expression.
     */
    public static Object checkNotNull(String state, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(state + " can not be null");
        }
        return value;
    }
}
