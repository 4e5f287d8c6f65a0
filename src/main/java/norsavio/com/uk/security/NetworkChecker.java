package norsavio.com.uk.security;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

/**
 * Holds one eagerly built instance that reports whether an active network is both available and
 * connected. getInstance must run first because it stores the application context in a static
 * field that every later check reads.
 */
public class NetworkChecker {

    public static Context appContext;
    static private NetworkChecker instance = new NetworkChecker();
    /**
     * Keeps the last result so a failed check can return it; before any successful check it is
     * false.
     */
    boolean connected = false;
    ConnectivityManager connectivityManager;

    public static NetworkChecker getInstance(Context context)
    {
        // Each call replaces the stored context with the application context, so the checker holds
        // no Activity.
        appContext = context.getApplicationContext();
        return instance;
    }

    public boolean isNetworkAvailable() {
        try
        {
            connectivityManager = (ConnectivityManager) appContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isAvailable() &&
                    networkInfo.isConnected();
            return connected;
        } catch (Exception e) {
            Crashlytics.setString(NetworkChecker.class.getSimpleName().toString(), e.toString());
            // If getInstance was never called, appContext is null and the call fails, so the
            // previous result is returned.
            return connected;
        }
    }

}
