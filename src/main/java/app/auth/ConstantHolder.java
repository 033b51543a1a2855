package app.auth;

public final class ConstantHolder {
    // The singleton instance of this class.
    public static final ConstantHolder instance = new ConstantHolder();
    /**
     * Fixed value returned by getValue; it never changes at runtime.
     */
    private static final int value = 138;

    private ConstantHolder() {
    }

    public final int getValue() {
        return value;
    }
}
