// Stand-in for Firebase Remote Config (a config server that can't be had here): values come from
// the in-app defaults (setDefaultsAsync reads the <defaultsMap> XML resource) and from the last
// activated fetch. There is no server, so a fetch succeeds with a config that holds no values of
// its own. Every call returns a finished play-services Task.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final FirebaseApp app;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> defaults = Collections.emptyMap();
    private Map<String, String> active = Collections.emptyMap();
    private Map<String, String> fetched;
    private long lastFetchMillis = -1;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    /** The config of the default FirebaseApp, which must have been initialized. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /** Replaces the defaults with the entries of the XML resource (&lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;). */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) {
                            parsed.put(key, value);
                        }
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            defaults = parsed;
        }
        return Tasks.forResult(null);
    }

    /** Fetches the server's config unless the last fetch is younger than the minimum fetch interval. */
    public synchronized Task<Void> fetch() {
        long now = System.currentTimeMillis();
        if (lastFetchMillis < 0 || now - lastFetchMillis >= settings.minimumFetchIntervalInSeconds * 1000) {
            fetched = Collections.emptyMap();
            lastFetchMillis = now;
        }
        return Tasks.forResult(null);
    }

    /** Makes the last fetched config the active one; true when there was one not yet activated. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public Task<Boolean> fetchAndActivate() {
        fetch();
        return activate();
    }

    /** The active value, else the default, read as a boolean ("true", "1", "yes", ...); false when neither is one. */
    public synchronized boolean getBoolean(String key) {
        for (Map<String, String> source : Arrays.asList(active, defaults)) {
            String value = source.get(key);
            if (value != null) {
                String trimmed = value.trim().toLowerCase(Locale.ROOT);
                if (TRUE.matcher(trimmed).matches()) {
                    return true;
                }
                if (FALSE.matcher(trimmed).matches()) {
                    return false;
                }
            }
        }
        return false;
    }
}
