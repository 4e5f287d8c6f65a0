// Stand-in for Crashlytics, which no registry here serves: writes each key and value to the log
// instead of sending it to a crash-reporting server.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setString(String key, String value) {
        Log.w("Crashlytics", key + ": " + value);
    }
}
