/*
 * Strips events and event parameters that the app's fetched Facebook SDK settings mark as
 * deprecated. Until enable() runs, both remove methods return without touching their input;
 * enable() also loads the rules. Loading fills two shared static collections under the class lock:
 * event names to drop whole, and per-event lists of parameter names to drop. The remove methods
 * copy these collections under the same lock and then edit the caller's map or list in place.
 */
package app.analytics;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEvent;
import com.facebook.internal.FetchedAppSettings;
import com.facebook.internal.FetchedAppSettingsManager;
import com.facebook.internal.Utility;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeprecatedEventFilter {
    private static boolean enabled;
    private static final List deprecatedEvents = new ArrayList<>();
    private static final Set deprecatedEventNames = new HashSet<>();

    public static void enable() {
        enabled = true;
        loadRules();
    }

    /**
     * Parses the restrictive-data setting, a JSON object keyed by event name. Example:
     * {"Purchase":{"is_deprecated_event":true},"Login":{"deprecated_param":["email"]}} adds
     * Purchase to the name set and a Login rule that drops "email". The rule list is cleared
     * first, so each load replaces it. An entry with neither key yields a rule with an empty list,
     * which removes nothing. Any exception stops parsing and is ignored, and the rules added
     * before it stay.
     */
    private static synchronized void loadRules() {
        try {
            FetchedAppSettings appSetting = FetchedAppSettingsManager.queryAppSettings(
                    FacebookSdk.getApplicationId(), false);

            if (appSetting == null) {
                return;
            }
            String rules = appSetting.getRestrictiveDataSetting();
            if (rules.isEmpty()) {
                return;
            }
            JSONObject rulesJSON = new JSONObject(rules);
            deprecatedEvents.clear();
            Iterator<String> itr = rulesJSON.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                JSONObject object = rulesJSON.getJSONObject(key);
                if (object == null) {
                    continue;
                }
                boolean isDeprecatedEvent = object.optBoolean("is_deprecated_event");
                if (isDeprecatedEvent) {
                    // A deprecated event gets no parameter rule, because removeDeprecatedEvents
                    // drops the whole event.
                    deprecatedEventNames.add(key);
                    continue;
                }
                JSONArray deprecatedParamJsonArray = object.optJSONArray("deprecated_param");
                DeprecatedEventRule rule = new DeprecatedEventRule(key, new ArrayList<String>());
                if (deprecatedParamJsonArray != null) {
                    List deprecatedParams = Utility.convertJSONArrayToList(deprecatedParamJsonArray);
                    rule.deprecatedParams = deprecatedParams;
                }
                deprecatedEvents.add(rule);
            }
        } catch (Exception e) {

        }
    }

    public static void removeDeprecatedParams(Map parameters, String eventName) {
        if (!enabled) {
            return;
        }
        // The keys are copied first so that removing entries from the map does not change the
        // collection being iterated.
        List<String> parameterKeys = new ArrayList<>(parameters.keySet());
        List<DeprecatedEventRule> rules;
        // The snapshot is taken under the lock so that a concurrent loadRules cannot change the
        // list mid-loop.
        synchronized (DeprecatedEventFilter.class) {
            rules = new ArrayList<>(deprecatedEvents);
        }
        // Every rule whose name matches is applied, so when one event has duplicate rules, all of
        // them take effect.
        for (DeprecatedEventRule rule : rules) {
            if (!rule.eventName.equals(eventName)) {
                continue;
            }
            for (String param : parameterKeys) {
                if (rule.deprecatedParams.contains(param)) {
                    parameters.remove(param);
                }
            }
        }
    }

    public static void removeDeprecatedEvents(List events) {
        if (!enabled) {
            return;
        }
        Set names;
        synchronized (DeprecatedEventFilter.class) {
            names = new HashSet<>(deprecatedEventNames);
        }
        // Elements are removed through the iterator because that is how a list is edited while it
        // is walked. The list must support remove and hold only AppEvent objects, or the cast
        // fails.
        Iterator iterator = events.iterator();
        while (iterator.hasNext()) {
            AppEvent event = (AppEvent) iterator.next();
            String eventName = event.getName();
            if (names.contains(eventName)) {
                iterator.remove();
            }
        }
    }

    static class DeprecatedEventRule {
        String eventName;
        List deprecatedParams;

        DeprecatedEventRule(String eventName, List deprecatedParams) {
            this.eventName = eventName;
            this.deprecatedParams = deprecatedParams;
        }
    }
}
