/*
 * Reads three Remote Config values and prompts through the callback only when an announced version
 * is set and differs from the installed versionName. Failures, including a missing package, are
 * only recorded.
 */
package norsavio.com.uk.security;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Compares the version that Remote Config announces (force_update_current_version, set up by
 * SplashActivity) with the app's own, and asks the callback to show the update dialog when they
 * differ.
 */
public class UpdateChecker {

    public interface UpdateCallback {
        void showUpdateDialog(String url, boolean mandatory);
    }

    private final Context context;
    private UpdateCallback callback;

    private UpdateChecker(Context context) {
        this.context = context;
    }

    /**
     * Each call makes a new checker, so a callback set on one instance is not shared with the
     * next.
     */
    public static UpdateChecker getInstance(Context context) {
        return new UpdateChecker(context);
    }

    public UpdateChecker setCallback(UpdateCallback callback) {
        this.callback = callback;
        return this;
    }

    public void check() {
        try {
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            String currentVersion = remoteConfig.getString("force_update_current_version");
            String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Any difference counts, not only a newer version: "1.2" announced against an
            // installed "1.3" still prompts.
            if (!currentVersion.equals("") && !currentVersion.equals(appVersion) && callback != null) {
                callback.showUpdateDialog(remoteConfig.getString("force_update_store_url"),
                        remoteConfig.getBoolean("force_update_required"));
            }
        } catch (Exception ex) {
            Crashlytics.setString(UpdateChecker.class.getSimpleName().toString(), ex.toString());
        }
    }
}
