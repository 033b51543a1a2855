/*
 * Holds integer ids for the view finder's border, laser and mask entries.
 */
package app.barcode;

public abstract class ViewfinderIds {
    public static final int viewfinder_border = 2131100603;
    public static final int viewfinder_laser = 2131100604;
    public static final int viewfinder_mask = 2131100605;
}
