/*
 * Holds integer resource ids for the view finder border length and width.
 */
package app.barcode;

public abstract class ViewfinderDimens {
    public static final int viewfinder_border_length = 2131427401;
    public static final int viewfinder_border_width = 2131427402;
}
