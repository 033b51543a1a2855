/*
 * Declares the size, framing rectangle and setup calls a view finder must provide.
 */
package app.barcode;

import android.graphics.Rect;

public interface ViewFinderSurface {
    int getHeight();

    Rect getFramingRect();

    int getWidth();

    void setupViewFinder();
}
