/*
 * Holds a one-entry styleable attribute array and its only attribute index.
 */
package app.barcode;

public abstract class BarcodeScannerStyleable {
    public static final int[] BarcodeScannerView = new int[]{2130969648};
    public static final int BarcodeScannerView_shouldScaleToFill = 0;
}
