/*
 * Wraps a view's existing click or item-click handler so that, after that handler runs, the app
 * event described by an EventBinding is logged through the Facebook AppEventsLogger. The static
 * factories build the listeners. Each listener captures the host view's previous handler at
 * construction and holds the root and host views by weak reference. On each click it delegates
 * first, then calls logCodelessEvent, which reads parameters from the bound views, normalizes the
 * price field, tags the event as codeless and posts the logging to the SDK executor. A listener
 * built with any null argument reports isBound() as false.
 */
package app.codeless;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.codeless.internal.EventBinding;

import java.lang.ref.WeakReference;

import com.facebook.FacebookSdk;
import com.facebook.appevents.codeless.CodelessMatcher;
import com.facebook.appevents.codeless.internal.ViewHierarchy;
import com.facebook.appevents.internal.AppEventUtility;

public abstract class CodelessListeners {
    public static ViewClickListener newClickListener(
            EventBinding mapping,
            View rootView,
            View hostView){
        return new ViewClickListener(mapping, rootView, hostView);
    }

    public static AdapterItemClickListener newItemClickListener(
            EventBinding mapping,
            View rootView,
            AdapterView hostView){
        return new AdapterItemClickListener(mapping, rootView, hostView);
    }

    /**
     * The parameter Bundle is built on the calling thread while the views are still reachable;
     * only the finished event name and bundle are handed to the executor.
     */
    private static void logCodelessEvent(EventBinding mapping, View rootView, View hostView) {
        String eventName = mapping.getEventName();
        final Bundle parameters =
                CodelessMatcher.getParameters(mapping, rootView, hostView);
        // The matcher's value under "_valueToSum" is read as a string and replaced under the same
        // key by the double that normalizePrice returns.
        if (parameters.containsKey("_valueToSum")) {
            parameters.putDouble(
                    "_valueToSum", AppEventUtility.normalizePrice(parameters.getString("_valueToSum")));
        }

        parameters.putString("_is_fb_codeless", "1");

        // A logger is created per event with the application context, so the Runnable holds no
        // reference to the clicked views.
        FacebookSdk.getExecutor().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final AppEventsLogger l = AppEventsLogger.newLogger(FacebookSdk.getApplicationContext());
                        l.logEvent(eventName, parameters);
                    }
                });
    }

    public static class ViewClickListener implements View.OnClickListener {
        /**
         * Handler that was on the host view when this listener was built; calling it first on each
         * click keeps the app's own behaviour.
         */
        private View.OnClickListener existingOnClickListener;
        /**
         * Weak references keep this listener from holding the views alive; once either is cleared,
         * clicks still reach the old handler but nothing is logged.
         */
        private WeakReference rootViewWeakReference;
        private WeakReference hostViewWeakReference;
        private EventBinding eventBinding;
        /**
         * Set only at the end of a constructor that received three non-null arguments.
         */
        private boolean isCodelessEnabled = false;

        /**
         * Private, so instances come only from newClickListener.
         */
        private ViewClickListener(EventBinding mapping, View rootView, View hostView) {
            if (mapping == null || rootView == null || hostView == null) {
                return;
            }

            this.existingOnClickListener = ViewHierarchy.getExistingOnClickListener(hostView);
            this.eventBinding = mapping;
            this.hostViewWeakReference = new WeakReference<>(hostView);
            this.rootViewWeakReference = new WeakReference<>(rootView);
            this.isCodelessEnabled = true;
        }

        public boolean isBound() {
            return this.isCodelessEnabled;
        }

        @Override
        public void onClick(View view) {
            if (existingOnClickListener != null) {
                existingOnClickListener.onClick(view);
            }

            // Each reference is read twice, here and in the call below.
            if (rootViewWeakReference.get() != null && hostViewWeakReference.get() != null) {
                logCodelessEvent(eventBinding,
                        (View) rootViewWeakReference.get(),
                        (View) hostViewWeakReference.get());
            }
        }
    }

    public static class AdapterItemClickListener implements AdapterView.OnItemClickListener {
        private AdapterView.OnItemClickListener existingOnItemClickListener;
        private WeakReference rootViewWeakReference;
        private WeakReference hostViewWeakReference;
        private EventBinding eventBinding;
        private boolean isCodelessEnabled = false;

        private AdapterItemClickListener(EventBinding mapping, View rootView, AdapterView hostView) {
            if (mapping == null || rootView == null || hostView == null) {
                return;
            }

            // The previous item-click listener is read straight from the AdapterView, not through
            // ViewHierarchy as in the click listener.
            this.existingOnItemClickListener = hostView.getOnItemClickListener();
            this.eventBinding = mapping;
            this.hostViewWeakReference = new WeakReference<>(hostView);
            this.rootViewWeakReference = new WeakReference<>(rootView);
            this.isCodelessEnabled = true;
        }

        public boolean isBound() {
            return this.isCodelessEnabled;
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int i, long l) {
            if (this.existingOnItemClickListener != null) {
                this.existingOnItemClickListener.onItemClick(adapterView, view, i, l);
            }

            // Same check as the click listener, written as an early return after the original
            // listener has already run.
            if (this.rootViewWeakReference.get() == null
                    || this.hostViewWeakReference.get() == null) {
                return;
            }

            logCodelessEvent(eventBinding,
                    (View) rootViewWeakReference.get(),
                    (View) hostViewWeakReference.get());
        }
    }
}
