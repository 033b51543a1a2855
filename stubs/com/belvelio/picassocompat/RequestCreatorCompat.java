// Stand-in for the picasso-compat library's RequestCreatorCompat (the library is not served): one
// image request, configured by chained calls and loaded into an ImageView.
package com.belvelio.picassocompat;

import android.widget.ImageView;

import imaging.BitmapTransformation;

public interface RequestCreatorCompat {
    void into(ImageView imageView, CallbackCompat callback);

    void into(ImageView imageView);

    RequestCreatorCompat placeholder(int placeHolderResId);

    RequestCreatorCompat error(int errorResId);

    RequestCreatorCompat transform(BitmapTransformation transformation);

    RequestCreatorCompat resize(int targetWidth, int targetHeight);
}
