// Stand-in for Firebase Performance Monitoring's network wrapper (Firebase can't be had here): no
// timings are taken, so instrument hands back the connection it was given.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
