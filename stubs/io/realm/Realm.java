// Stand-in for Realm's io.realm.Realm (the Realm database; its AAR carries no native library for the
// JVM, so it can't be had here): only the one-time init the app makes, which does nothing.
package io.realm;

import android.content.Context;

public class Realm {

    private Realm() {
    }

    public static synchronized void init(Context context) {
    }
}
