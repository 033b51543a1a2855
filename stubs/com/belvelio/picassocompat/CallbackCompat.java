// Stand-in for the picasso-compat library's CallbackCompat (the library is not served): told whether
// an image request loaded or failed.
package com.belvelio.picassocompat;

public interface CallbackCompat {
    void onSuccess();

    void onError();
}
