/*
 * Touch-based version of the codeless listeners. On every finger-up event it logs the bound event,
 * building parameters from the weakly held root and host views, normalizing "_valueToSum" to a
 * double and marking the event as codeless, then posting the logging to the SDK executor. It then
 * returns whatever the touch listener previously installed on the host view returns, or false when
 * there was none. A listener constructed with any null argument stays unbound, and logBoundEvent
 * returns at once because eventBinding is null.
 */
package app.codeless;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.appevents.codeless.internal.EventBinding;

import java.lang.ref.WeakReference;

import com.facebook.FacebookSdk;
import com.facebook.appevents.codeless.CodelessMatcher;
import com.facebook.appevents.codeless.internal.ViewHierarchy;
import com.facebook.appevents.internal.AppEventUtility;

public abstract class TouchListeners  {
    public static app.codeless.TouchListeners.ViewTouchListener newTouchListener(EventBinding mapping, View rootView, View hostView) {
        return new app.codeless.TouchListeners.ViewTouchListener(mapping, rootView, hostView);
    }

    public static class ViewTouchListener implements View.OnTouchListener {
        private View.OnTouchListener existingOnTouchListener;
        private WeakReference<View> rootViewWeakReference;
        private WeakReference<View> hostViewWeakReference;
        private EventBinding eventBinding;
        private boolean isCodelessEnabled = false;

        public ViewTouchListener(EventBinding mapping, View rootView, View hostView) {
            if ((mapping == null) || (rootView == null) || (hostView == null)) {
                return;
            }

            // Captured before this listener replaces it, so the earlier listener still sees every
            // touch event.
            existingOnTouchListener = ViewHierarchy.getExistingOnTouchListener(hostView);
            eventBinding = mapping;
            hostViewWeakReference = new WeakReference<>(hostView);
            rootViewWeakReference = new WeakReference<>(rootView);
            isCodelessEnabled = true;
        }

        private void logBoundEvent() {
            if (eventBinding == null) {
                return;
            }

            final String eventName = eventBinding.getEventName();
            // Parameters are built on the touch thread; only the finished bundle and name go to
            // the executor.
            final Bundle parameters = CodelessMatcher.getParameters(eventBinding, rootViewWeakReference.get(), hostViewWeakReference.get());
            if (parameters.containsKey("_valueToSum")) {
                parameters.putDouble("_valueToSum", AppEventUtility.normalizePrice(parameters.getString("_valueToSum")));
            }

            parameters.putString("_is_fb_codeless", "1");
            FacebookSdk.getExecutor().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            final AppEventsLogger l = AppEventsLogger.newLogger(FacebookSdk.getApplicationContext());
                            l.logEvent(eventName, parameters);
                        }
                    });
        }

        public boolean isBound() {
            return isCodelessEnabled;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only ACTION_UP logs, so one tap yields one event rather than one per down, move and
            // up action.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                logBoundEvent();
            }
            // Logging runs before delegation; the event counts as consumed only if the original
            // listener consumes it, and returning false leaves the view's normal touch handling in
            // place.
            return (existingOnTouchListener != null) && (existingOnTouchListener.onTouch(view, event));
        }
    }
}
