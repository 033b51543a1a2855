/*
 * Keeps a map from hashed view paths to suggested event names, loaded lazily from private
 * SharedPreferences and written back whole as JSON on each save. buildViewPath makes the key from
 * a view's text and its chain of parent class names. getSuggestion reads only the in-memory map
 * and does not load it.
 */
package app.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.appevents.codeless.internal.ViewHierarchy;
import com.facebook.FacebookSdk;
import com.facebook.internal.Utility;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers to record which event name was suggested for a view path.
 */
abstract class SuggestedEventsHistory {
  private static final String SUGGESTED_EVENTS_HISTORY = "SUGGESTED_EVENTS_HISTORY";
  private static final String SHARED_PREFERENCES_NAME =
      "com.facebook.internal" + ".SUGGESTED_EVENTS_HISTORY";

  /**
   * A plain HashMap filled from preferences by loadHistory and read by getSuggestion.
   */
  private static final Map<String, String> history = new HashMap<>();
  private static final AtomicBoolean loaded = new AtomicBoolean(false);
  private static SharedPreferences preferences;

  static void saveSuggestion(String pathID, String eventName) {

    // Loading before the put matters: the whole map is written back below, so saving without
    // loading would drop persisted entries.
    if (!loaded.get()) {
      loadHistory();
    }

    history.put(pathID, eventName);

    // The full map is serialized on every save; apply writes asynchronously.
    preferences
        .edit()
        .putString(SUGGESTED_EVENTS_HISTORY, Utility.mapToJsonStr(history))
        .apply();
  }

  static String buildViewPath(final View view, final String text) {
    JSONObject jsonClassNames = new JSONObject();
    try {
      jsonClassNames.put("text", text);
      JSONArray classNameArray = new JSONArray();
      View currentView = view;
      // Walks from the view up through its parents until none is returned, so for a Button inside
      // a LinearLayout the array starts ["Button", "LinearLayout", ...].
      while (currentView != null) {
        classNameArray.put(currentView.getClass().getSimpleName());
        currentView = ViewHierarchy.getParentOfView(currentView);
      }
      jsonClassNames.put("classname", classNameArray);
    } catch (final JSONException e) {
      // ignore
    }
    // The view path is returned hashed
    return Utility.sha256hash(jsonClassNames.toString());
  }

  private static void loadHistory() {
    if (loaded.get()) {
      return;
    }

    // preferences is assigned only here, so saveSuggestion relies on this having run.
    preferences =
        FacebookSdk.getApplicationContext()
            .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    history.putAll(
        Utility.jsonStrToMap(preferences.getString(SUGGESTED_EVENTS_HISTORY, "")));
    // The flag is set only after the map is filled.
    loaded.set(true);
  }

  /**
   * Before the first saveSuggestion the map has not been loaded, so this returns null even for
   * paths stored in preferences.
   */
  static String getSuggestion(String pathID) {
    if (history.containsKey(pathID)) {
      return history.get(pathID);
    }
    return null;
  }
}
