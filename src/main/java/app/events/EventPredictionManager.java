/*
 * Loads the suggested-events configuration once per process on the SDK executor, fills two sets of
 * event names from its JSON, and initializes FeatureExtractor from the prediction model's rule
 * directory when any name was found. processActivity then starts view tracking on an activity only
 * when all of that has happened, and stops it otherwise. The flag updateStarted and the two sets
 * are static state shared by every caller. scheduleUpdate must run first, or processActivity
 * unwatches every activity it is given.
 */
package app.events;

import android.app.Activity;

import com.facebook.FacebookSdk;
import com.facebook.appevents.ml.ModelManager;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.appevents.suggestedevents.FeatureExtractor;
import com.facebook.appevents.suggestedevents.ViewObserver;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EventPredictionManager {
  /**
   * Set by the first executor task that reaches the compareAndSet; nothing here resets it, so a
   * failed load is not retried.
   */
  private final static AtomicBoolean updateStarted = new AtomicBoolean(false);
  /**
   * Plain sets filled by parseEventConfig, so a repeated name is kept once; the predicates below
   * and processActivity read them.
   */
  private final static Set productionEvents = new HashSet<>();
  private final static Set predictionEvents = new HashSet<>();

  static void runScheduledUpdate() {
    loadEventConfig();
  }

  /**
   * synchronized only covers submitting the task; the run-once rule comes from the compareAndSet
   * inside it, so two calls queue two tasks but only one loads.
   */
  public synchronized static void scheduleUpdate() {
    FacebookSdk.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (!updateStarted.compareAndSet(false, true)) {
          return;
        }
        runScheduledUpdate();
      }
    });
  }

  private static void loadEventConfig() {
    // Any exception is swallowed. With no settings, no config or no model directory,
    // FeatureExtractor stays uninitialized here, and processActivity will then unwatch activities.
    try {
      FetchedAppSettings settings = FetchedAppSettingsManager.queryAppSettings(
              FacebookSdk.getApplicationId(),
              false);
      if (settings == null) {
        return;
      }
      String eventConfig = settings.getSuggestedEventsSetting();
      if (eventConfig == null) {
        return;
      }
      parseEventConfig(eventConfig);
      // The model directory is looked up only when at least one event name was parsed.
      if (!productionEvents.isEmpty() || !predictionEvents.isEmpty()) {
        File dir = ModelManager.getRuleFile(ModelManager.Task.MTML_APP_EVENT_PREDICTION);
        if (dir != null) {
          FeatureExtractor.initialize(dir);

          // The activity already on screen is handled now, so it gets watched without waiting for
          // its next processActivity call.
          final Activity activity = ActivityLifecycleTracker.getCurrentActivity();
          if (activity != null) {
            processActivity(activity);
          }
        }
      }
    } catch (Exception e) {
      // ignore
    }
  }

  static boolean isPredictionEvent(String event) {
    return predictionEvents.contains(event);
  }

  static boolean isProductionEvent(String event) {
    return productionEvents.contains(event);
  }

  /**
   * Entries are only added, never cleared, so repeated calls accumulate; a missing key is skipped.
   * For {"production_events":["a","b"]} productionEvents gains two names and predictionEvents
   * stays unchanged. On malformed JSON or a non-string entry the exception is swallowed, and names
   * added before it stay.
   */
  protected static void parseEventConfig(String eventConfig) {
    try {
      JSONObject jsonObject = new JSONObject(eventConfig);
      if (jsonObject.has("production_events")) {
        JSONArray productionEventsArr = jsonObject.getJSONArray("production_events");
        for (int i = 0; i < productionEventsArr.length(); i++) {
          productionEvents.add(productionEventsArr.getString(i));
        }
      }
      if (jsonObject.has("eligible_for_prediction_events")) {
        JSONArray predictionEventsArr =
            jsonObject.getJSONArray("eligible_for_prediction_events");
        for (int i = 0; i < predictionEventsArr.length(); i++) {
          predictionEvents.add(predictionEventsArr.getString(i));
        }
      }
    } catch (Exception e) {
      // ignore
    }
  }

  public static void processActivity(Activity activity) {
    try {
      // Watching needs an update started, initialized FeatureExtractor and at least one event name;
      // otherwise the activity is unwatched.
      if (updateStarted.get()
          && FeatureExtractor.isInitialized()
          && (!productionEvents.isEmpty() || !predictionEvents.isEmpty())) {
        ViewObserver.startTrackingActivity(activity);
        return;
      }

      // Also reached for activities that were never watched; any exception from ViewObserver is
      // swallowed.
      ViewObserver.stopTrackingActivity(activity);
    } catch (Exception e) {
      // ignore
    }
  }
}
