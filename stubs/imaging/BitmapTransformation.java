// Stand-in for the picasso-compat library's BitmapTransformation (the library is not served): a
// transformation of a loaded bitmap, with the key that names it in the image cache.
package imaging;

import android.graphics.Bitmap;

public interface BitmapTransformation {
    String key();

    Bitmap transform(Bitmap source);
}
