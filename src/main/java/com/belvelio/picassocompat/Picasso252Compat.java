/*
 * Adapts the Picasso 2.5.2 API to the PicassoCompat interfaces, so callers can load images without
 * depending on that release directly. The nested builder wraps a Picasso.Builder, can install a
 * downloader built from an OkHttpClient, and wraps the built Picasso. Each load call then makes a
 * fresh request creator around picasso.load, which callers configure with chained calls and finish
 * with into. Callbacks and bitmap transformations given as compat types are wrapped in small
 * adapters that forward to them.
 */
package com.belvelio.picassocompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import downloader.OkHttpClientDownloader;
import imaging.BitmapTransformation;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * For using square:picasso:2.5.2
 */
public class Picasso252Compat implements PicassoCompat {

    private final Picasso picasso;
    private final Map tagMap = new HashMap();

    /**
     * Private, so instances come only from Picasso252CompatBuilder.build, which passes in the
     * Picasso it has just built.
     */
    private Picasso252Compat(Picasso picassoOriginal) {
        this.picasso = picassoOriginal;
    }

    @Override
    public RequestCreatorCompat load(Uri uri) {
        // Each call starts a separate request, so settings made on one returned creator do not
        // carry over to another.
        return new Picasso252RequestCreator(picasso, uri);
    }

    @Override
    public RequestCreatorCompat load(File file) {
        return new Picasso252RequestCreator(picasso, file);
    }

    @Override
    public RequestCreatorCompat load(int res) {
        return new Picasso252RequestCreator(picasso, res);
    }

    @Override
    public RequestCreatorCompat load(String path) {
        return new Picasso252RequestCreator(picasso, path);
    }

    /**
     * Static, so it can be created before any Picasso252Compat exists.
     */
    static class Picasso252CompatBuilder implements PicassoCompat.Builder {
        private final Picasso.Builder builder;

        Picasso252CompatBuilder(Context context) {
            builder = new Picasso.Builder(context);
        }

        @Override
        public PicassoCompat.Builder withClient(OkHttpClient okHttpClient) {
            // Must come before build, because build takes the Picasso.Builder state as it is at
            // that moment.
            builder.downloader(new OkHttpClientDownloader(okHttpClient));
            return this;
        }

        @Override
        public PicassoCompat build() {
            return new Picasso252Compat(builder.build());
        }
    }

    /**
     * Not static, so each instance also holds the enclosing Picasso252Compat; the Picasso to load
     * from is still passed in by the load methods.
     */
    class Picasso252RequestCreator implements RequestCreatorCompat {
        private final RequestCreator requestCreator;

        Picasso252RequestCreator(Picasso picassoOriginal, Uri uri) {
            this.requestCreator = picassoOriginal.load(uri);
        }

        Picasso252RequestCreator(Picasso picassoOriginal, String path) {
            this.requestCreator = picassoOriginal.load(path);
        }

        Picasso252RequestCreator(Picasso picassoOriginal, File file) {
            this.requestCreator = picassoOriginal.load(file);
        }

        Picasso252RequestCreator(Picasso picassoOriginal, int res) {
            this.requestCreator = picassoOriginal.load(res);
        }

        @Override
        public void into(ImageView ivPainting, CallbackCompat callbackCompat) {
            // Starts the request with the settings applied so far, so placeholder, error,
            // transform and resize must be called before this; the callback is wrapped even when
            // null, and the adapter then drops the outcome.
            requestCreator
                    .into(ivPainting, new Picasso252CallbackAdapter(callbackCompat));
        }

        @Override
        public RequestCreatorCompat placeholder(int placeHolderResId) {
            // The result of this call is not used; the wrapper returns itself so that chaining
            // stays on the compat type.
            requestCreator.d(placeHolderResId);
            return this;
        }

        @Override
        public RequestCreatorCompat error(int errorResId) {
            requestCreator.m(errorResId);
            return this;
        }

        @Override
        public RequestCreatorCompat transform(BitmapTransformation transformation) {
            // A new adapter is made on every call, and Picasso applies transformations in the
            // order they were added.
            requestCreator.transform(new Picasso252TransformationAdapter(transformation));
            return this;
        }

        @Override
        public void into(ImageView ivPainting) {
            requestCreator.into(ivPainting);
        }

        @Override
        public RequestCreatorCompat resize(int targetWidth, int targetHeight) {
            requestCreator.o(targetWidth, targetHeight);
            return this;
        }

    }

    private static class Picasso252TransformationAdapter implements Transformation {
        private final BitmapTransformation transformation;

        Picasso252TransformationAdapter(BitmapTransformation transformation) {
            this.transformation = transformation;
        }

        @Override
        public String key() {
            // Forwarded unchanged; Picasso tells cached results apart by this key, so
            // transformations that produce different output need different keys.
            return transformation.key();
        }

        @Override
        public Bitmap transform(Bitmap source) {
            return transformation.transform(source);
        }
    }

    private static class Picasso252CallbackAdapter implements Callback {
        private final CallbackCompat callbackCompat;

        /**
         * Private, so only the request creator in this class makes these adapters.
         */
        private Picasso252CallbackAdapter(CallbackCompat callbackCompat) {
            this.callbackCompat = callbackCompat;
        }

        @Override
        public void onSuccess() {
            // A null callback is allowed, and the load still runs but its result is not reported.
            if (callbackCompat != null) {
                callbackCompat.onSuccess();
            }
        }

        @Override
        public void onError() {
            if (callbackCompat != null) {
                callbackCompat.onError();
            }
        }

    }

}
