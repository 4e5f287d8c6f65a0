/*
 * Runs the launch screen: onCreate starts a performance trace, sets up Crashlytics, stores the
 * device ANDROID_ID in CryptoUtil, starts the remote config fetch and the messaging service, opens
 * the database and schedules routeToNextScreen after splashDelayMs. Routing reads three preference
 * values through CryptoUtil.decryptText: no registered mobile number opens MobileAuthActivity, a
 * number without user id or token opens LoginActivity, and otherwise syncAccount runs a background
 * task. That task opens MainActivity or LoginActivity depending on the stored login name, then
 * fills GpfServiceClient.token from preferences or the network and may start NorsaVioService once
 * the saved last update is at least twelve hours old. onDestroy cancels the pending route.
 */
package norsavio.com.uk.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import norsavio.com.uk.R;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.firebaseHelper.MyFirebaseMessagingService;
import norsavio.com.uk.gpfservices.NorsaVioService;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.NetworkChecker;
import norsavio.com.uk.soap.GpfServiceClient;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {
    /**
     * Delay before routing: 2000 ms, two seconds.
     */
    private static int splashDelayMs = 2000;
    /*BEGIN: Variable Declaration*/
    DatabaseHelper dbHelper;
    SQLiteDatabase database;
    private boolean initialized = false;
    /**
     * Cache lifetime passed to FirebaseRemoteConfig.fetch: 43200 seconds is 12 hours, so a fetched
     * config is reused for that long before the servers are asked again.
     */
    long cacheExpirationSeconds = 43200L;
    /**
     * Started in onCreate and stopped when routing begins, so it covers setup plus the splash
     * delay.
     */
    Trace startupTrace;
    ConstraintLayout rootLayout;
    /**
     * Created while the activity is constructed on the main thread, so the delayed route runs
     * there.
     */
    Handler routeHandler = new Handler();
    /*END: Variable Declaration*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startupTrace = FirebasePerformance.getInstance().newTrace("test_trace");
        startupTrace.start();

        // Set up before the try block so every later failure in this class can be recorded with
        // Crashlytics.setString.
        Fabric.with(this, new Crashlytics());
        try {
            // Static value that AccountDetailFragment and every decryptText key in this class
            // read, so it has to be set before routeToNextScreen runs.
            CryptoUtil.androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            setupRemoteConfig();
            Intent intent = new Intent(this, MyFirebaseMessagingService.class);
            startService(intent);
            dbHelper = DatabaseHelper.getInstance(SplashActivity.this);
            database = dbHelper.getWritableDatabase();
            setContentView(R.layout.activity_splash);
            rootLayout = findViewById(R.id.rootLayout);
            // Posting through routeHandler rather than routing at once lets onDestroy cancel the
            // pending call.
            routeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    routeToNextScreen();
                }
            }, splashDelayMs);
        }
        catch (Exception ex)
        {
            Crashlytics.setString(SplashActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        // left within splashDelayMs: no screen is opened behind the user
        routeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void routeToNextScreen()
    {
        try
        {
            startupTrace.stop();
            Intent loginIntent = null;
            SharedPreferences settings = getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
            String userId = settings.getString(CryptoUtil.userIdKey, "");
            // A missing entry is read as an empty string, which is then passed to decryptText.
            userId = new CryptoUtil().decryptText(userId, "k" + CryptoUtil.androidId);
            String token = new CryptoUtil().decryptText(settings.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);
            String registeredMobile = new CryptoUtil().decryptText(settings.getString(CryptoUtil.mobileNoKey, ""), "k" + CryptoUtil.androidId);

            // The mobile number is checked first; for example, a stored number with an empty token
            // goes to LoginActivity, while no number goes to MobileAuthActivity whatever the id
            // and token hold.
            if (registeredMobile != null && !registeredMobile.equals("")) {
                if (userId == null || token == null || userId.equals("") || token.equals("")) {
                    loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();
                } else {
                    // This branch does not call finish; the background task chooses the next
                    // screen and finishes the activity.
                    syncAccount(userId, token);
                }
            }
            else {
                loginIntent = new Intent(this, MobileAuthActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }
        catch (Exception ex)
        {
            Crashlytics.setString(SplashActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    private void syncAccount(final String userId, final String token)
    {
        // Only doInBackground is overridden, so every step, startActivity and finish included,
        // runs on the worker thread.
        class SyncAccountTask extends AsyncTask
        {
            @Override
            protected Object doInBackground(Object[] params) {
                try
                {
                    // No name, null included, means no local account: the user logs in.
                    String userName = DatabaseHelper.getLoginName(userId.trim(), token, "i" + CryptoUtil.imei.trim(), "a" + CryptoUtil.androidId.trim(), database);
                    Intent loginIntent = null;
                    if (TextUtils.isEmpty(userName)) {
                        loginIntent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        finish();
                    } else {

                        Intent mainActivityIntent = new Intent(SplashActivity.this, MainActivity.class);
                        // The untrimmed userId is passed under "userid", the argument key
                        // AccountDetailFragment reads.
                        mainActivityIntent.putExtra("userid", userId);
                        mainActivityIntent.putExtra("name", userName);
                        startActivity(mainActivityIntent);
                        finish();

                        // Work goes on after finish, which only schedules the activity to close;
                        // the token is filled only when none is held.
                        if(TextUtils.isEmpty(GpfServiceClient.token)) {
                            try {
                                SharedPreferences sp = SplashActivity.this.getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
                                String savedKey = sp.getString(CryptoUtil.publicKeyTag, "");
                                // First source: the copy cached under publicKeyTag, decoded with
                                // the same k-prefixed key.
                                if (!savedKey.equals("")) {
                                    GpfServiceClient.token = new CryptoUtil().decryptText(savedKey, "k" + CryptoUtil.androidId);
                                }
                            }
                            catch (Exception ex)
                            {
                                Crashlytics.setString(SplashActivity.class.getSimpleName().toString(),ex.toString());
                            }

                            // Second source, tried only when the cache gives nothing:
                            // CryptoUtil.loadPublicKey when a network is available, stored with
                            // encryptText so the next launch finds it in the cache.
                            if(TextUtils.isEmpty(GpfServiceClient.token)) {
                                try {
                                    NetworkChecker networkChecker = NetworkChecker.getInstance(SplashActivity.this);
                                    if (networkChecker.isNetworkAvailable()) {
                                        String publicKey = CryptoUtil.loadPublicKey();
                                        if (!TextUtils.isEmpty(publicKey)) {
                                            GpfServiceClient.token = publicKey;
                                            SharedPreferences sp = SplashActivity.this.getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
                                            SharedPreferences.Editor ed = sp.edit();
                                            ed.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(publicKey, "k" + CryptoUtil.androidId));
                                            // commit writes synchronously; this runs on the worker
                                            // thread.
                                            ed.commit();
                                        }
                                    }
                                } catch (Exception ex) {
                                    Crashlytics.setString(SplashActivity.class.getSimpleName().toString(), ex.toString());
                                }
                            }
                        }

                        try
                        {
                            HashMap<String, String> appInfo = DatabaseHelper.getAppInfo(userId, database);

                            Date currentDate = new Date();
                            // hh with a is a 12-hour clock with an AM/PM marker; formatting the
                            // current time and parsing it back drops its milliseconds, so both
                            // times in the difference have whole-second precision.
                            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a");
                            String currentDateTimeInString = ft.format(currentDate);

                            // number of elapsed 12-hour periods since the last update
                            long elapsedHalfDays = 0;
                            try {
                                // If appInfo is null, or LastUpdate is missing or unparsable, the
                                // exception is logged and elapsedHalfDays stays 0.
                                Date dateTimeFetched = ft.parse(appInfo.get("LastUpdate").toString());
                                long timeDiff = ft.parse(currentDateTimeInString).getTime() - dateTimeFetched.getTime();
                                // One period is 60*60*1000*12 = 43,200,000 ms; a gap of 30 hours
                                // (108,000,000 ms) gives 2, while 11 hours 59 minutes gives 0
                                // through integer division.
                                elapsedHalfDays = timeDiff / (60 * 60 * 1000 * 12);
                            }
                            catch (Exception ex)
                            {
                                Crashlytics.setString(SplashActivity.class.getSimpleName().toString(),ex.toString());
                            }

                            if (appInfo == null || appInfo.size() <= 0) {
                                // With no stored record, one is written with the current time
                                // string passed twice and no service starts; a null appInfo also
                                // takes this path.
                                DatabaseHelper.insertAppInfo(userId, currentDateTimeInString, currentDateTimeInString, database);
                            } else {
                                // The service starts only after one whole 12-hour period; when
                                // parsing failed, elapsedHalfDays is 0 and nothing starts.
                                if (elapsedHalfDays > 0) {
                                    Intent serviceIntent = new Intent(SplashActivity.this, NorsaVioService.class);
                                    // The id is split on "-" into series and number, so "AB-123"
                                    // gives "AB" and "123"; an id with no hyphen makes gpfParts[1]
                                    // throw, which is logged below, and the service is not
                                    // started.
                                    String[] gpfParts = userId.split("-");
                                    serviceIntent.putExtra("GpfSeries", gpfParts[0].toString());
                                    serviceIntent.putExtra("GpfNumber", gpfParts[1].toString());
                                    serviceIntent.putExtra("GpfPin", "");
                                    startService(serviceIntent);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Crashlytics.setString(SplashActivity.class.getSimpleName().toString(),ex.toString());
                        }
                    }
                }
                    catch (Exception ex) {
                    Crashlytics.setString(SplashActivity.class.getSimpleName().toString(), ex.toString());
                }
                // The task yields no result, and no onPostExecute is defined.
                return null;
            }
        }
        SyncAccountTask sat = new SyncAccountTask();
        sat.execute();
    }

    private void setupRemoteConfig() {
        try {
            // [START get_remote_config_instance]
            final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
            // [END get_remote_config_instance]

            new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();

            // [START set_default_values]
            // Set default Remote Config parameter values used until fetched values are activated.
            final Map<String, Object> remoteConfigDefaults = new HashMap<>();
            // These defaults hold until a fetch succeeds and is activated; the store URL is the
            // string resource followed by the package name.
            remoteConfigDefaults.put("force_update_required", false);
            remoteConfigDefaults.put("force_update_current_version", "1.0.0");
            remoteConfigDefaults.put("force_update_store_url", getString(R.string.app_playstore_url) + getPackageName());
            remoteConfig.setDefaults(remoteConfigDefaults);
            // [END set_default_values]

            remoteConfig.fetch(cacheExpirationSeconds)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Fetched values take effect only through activateFetched; a failed
                            // fetch leaves the defaults or the values already active.
                            if (task.isSuccessful()) {
                                remoteConfig.activateFetched();
                            }
                        }
                    });
        } catch (Exception ex) {
            Crashlytics.setString(SplashActivity.class.getSimpleName().toString(), ex.toString());
        }
    }
}
