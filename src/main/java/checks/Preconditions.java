/*
 * Throws AssertionError with the message plus " can't be null." when the reference is null.
 */
package checks;

public abstract class Preconditions {

    public static void checkNotNull(Object reference, String errorMessage) {
        if (reference == null) {
            throw new AssertionError(errorMessage + " can't be null.");
        }
    }

}
