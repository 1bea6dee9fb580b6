/*
 * Stand-in for Firebase Performance Monitoring's URL connection wrapper (not served here). It
 * hands back the connection it is given, so the request really goes out; the monitoring service
 * behind it is not rebuilt.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        // Firebase's own version wraps HTTP and HTTPS connections to time them; nothing is wrapped
        // here.
        return connection;
    }
}
