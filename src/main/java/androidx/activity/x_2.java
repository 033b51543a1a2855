/*
 * Holds two int resource ids as static constants, assigned in a static initializer.
 */
package androidx.activity;

/**
 * Resource ids used by androidx.activity.
 */
public abstract class x_2 {
    public static final int report_drawn;
    public static final int view_tree_on_back_pressed_dispatcher_owner;

    static {
        report_drawn = 2131362937;
        view_tree_on_back_pressed_dispatcher_owner = 2131363443;
    }
}
