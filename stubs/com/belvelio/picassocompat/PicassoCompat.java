// Stand-in for the picasso-compat library's PicassoCompat (the library is not served): one Picasso
// client whatever Picasso version is present, and the builder that makes it.
package com.belvelio.picassocompat;

import android.net.Uri;

import java.io.File;

import okhttp3.OkHttpClient;

public interface PicassoCompat {
    RequestCreatorCompat load(Uri uri);

    RequestCreatorCompat load(File file);

    RequestCreatorCompat load(int res);

    RequestCreatorCompat load(String path);

    interface Builder {
        Builder withClient(OkHttpClient okHttpClient);

        PicassoCompat build();
    }
}
