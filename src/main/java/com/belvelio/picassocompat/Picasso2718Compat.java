/*
 * Adapts the Picasso 2.71828 API to the PicassoCompat interfaces, mirroring the 2.5.2 adapter but
 * calling that release's named methods. The nested builder wraps a Picasso.Builder, can install
 * Picasso's OkHttp3Downloader around a caller's OkHttpClient, and wraps the built Picasso. Each
 * load call returns a new request creator around picasso.load; callers configure it with chained
 * calls and then call into. Compat callbacks and transformations are wrapped in adapters that
 * forward to them.
 */
package com.belvelio.picassocompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import imaging.BitmapTransformation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * For using square:picasso:2.71828
 */
public class Picasso2718Compat implements PicassoCompat {

    private final Picasso picasso;
    private final Map tagMap = new HashMap();

    /**
     * Reached only through Picasso2718CompatBuilder.build, which hands over its freshly built
     * Picasso.
     */
    private Picasso2718Compat(Picasso picassoOriginal) {
        this.picasso = picassoOriginal;
    }

    @Override
    public RequestCreatorCompat load(Uri uri) {
        // Every load yields an independent RequestCreator, so configuring one request never
        // affects another.
        return new Picasso2718RequestCreator(picasso, uri);
    }

    @Override
    public RequestCreatorCompat load(File file) {
        return new Picasso2718RequestCreator(picasso, file);
    }

    @Override
    public RequestCreatorCompat load(int res) {
        return new Picasso2718RequestCreator(picasso, res);
    }

    @Override
    public RequestCreatorCompat load(String path) {
        return new Picasso2718RequestCreator(picasso, path);
    }

    static class Picasso2718CompatBuilder implements PicassoCompat.Builder {
        private Picasso.Builder builder;

        Picasso2718CompatBuilder(Context context) {
            builder = new Picasso.Builder(context);
        }

        @Override
        public PicassoCompat.Builder withClient(OkHttpClient okHttpClient) {
            // Call this before build; the downloader is set on the Picasso.Builder and only takes
            // effect in the Picasso that build creates.
            builder.downloader(new OkHttp3Downloader(okHttpClient));
            return this;
        }

        @Override
        public PicassoCompat build() {
            return new Picasso2718Compat(builder.build());
        }
    }

    /**
     * An inner class, so it keeps a reference to the enclosing Picasso2718Compat as well as the
     * Picasso passed to its constructors.
     */
    class Picasso2718RequestCreator implements RequestCreatorCompat {
        private final RequestCreator requestCreator;

        Picasso2718RequestCreator(Picasso picassoOriginal, Uri uri) {
            this.requestCreator = picassoOriginal.load(uri);
        }

        Picasso2718RequestCreator(Picasso picassoOriginal, String path) {
            this.requestCreator = picassoOriginal.load(path);
        }

        Picasso2718RequestCreator(Picasso picassoOriginal, File file) {
            this.requestCreator = picassoOriginal.load(file);
        }

        Picasso2718RequestCreator(Picasso picassoOriginal, int res) {
            this.requestCreator = picassoOriginal.load(res);
        }

        @Override
        public void into(ImageView ivPainting, CallbackCompat callbackCompat) {
            // This starts the load with the settings applied so far, so configure first; a null
            // callbackCompat is allowed because the adapter checks for it.
            requestCreator
                    .into(ivPainting, new Picasso2718CallbackAdapter(callbackCompat));
        }

        @Override
        public RequestCreatorCompat placeholder(int placeHolderResId) {
            // The setting is kept on requestCreator itself, so Picasso's return value is not
            // needed and this wrapper is returned to keep the chain typed as RequestCreatorCompat.
            requestCreator.placeholder(placeHolderResId);
            return this;
        }

        @Override
        public RequestCreatorCompat error(int errorResId) {
            requestCreator.error(errorResId);
            return this;
        }

        @Override
        public RequestCreatorCompat transform(BitmapTransformation transformation) {
            // Each transformation is wrapped in its own adapter; several calls stack, and Picasso
            // runs them in the order they were added.
            requestCreator.transform(new Picasso2718TransformationAdapter(transformation));
            return this;
        }

        @Override
        public void into(ImageView ivPainting) {
            requestCreator.into(ivPainting);
        }

        @Override
        public RequestCreatorCompat resize(int targetWidth, int targetHeight) {
            // Picasso rejects negative sizes and a size where both are 0; a 0 in one dimension
            // keeps the aspect ratio, so resize(200, 0) scales the image to 200 pixels wide.
            requestCreator.resize(targetWidth, targetHeight);
            return this;
        }

    }

    private static class Picasso2718TransformationAdapter implements Transformation {
        private final BitmapTransformation transformation;

        Picasso2718TransformationAdapter(BitmapTransformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public String key() {
            // Passed straight through; Picasso uses this key to tell cached results apart.
            return transformation.key();
        }

        @Override
        public Bitmap transform(Bitmap source) {
            // Picasso calls this off the main thread, so the wrapped transformation must not touch
            // views.
            return transformation.transform(source);
        }
    }

    private static class Picasso2718CallbackAdapter implements Callback {
        private final CallbackCompat callbackCompat;

        private Picasso2718CallbackAdapter(CallbackCompat callbackCompat) {
            this.callbackCompat = callbackCompat;
        }

        /**
         * The exception Picasso supplies is dropped, since CallbackCompat.onError takes no
         * argument, so callers learn only that the load failed.
         */
        @Override
        public void onError(Exception exception) {
            if (callbackCompat != null) {
                callbackCompat.onError();
            }
        }

        @Override
        public void onSuccess() {
            // Skipped when no callback was given, in which case the image is still shown.
            if (callbackCompat != null) {
                callbackCompat.onSuccess();
            }
        }

    }

}
