// Stand-in for Crashlytics, which no registry here serves: keeps the last value of each key
// and writes it to the log instead of sending it to a crash-reporting server.
package com.crashlytics.android;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void setString(String key, String value) {
        values.put(key, String.valueOf(value));
        Log.w("Crashlytics", key + ": " + value);
    }
}
