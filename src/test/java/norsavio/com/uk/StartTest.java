/*
 * Tests where the splash screen leads and what it starts in the background. A new install goes to
 * verification, or to login once a verified mobile is stored. For a logged-in user, the splash
 * starts a NorsaVioService refresh when the stored update time is old, and fetches the service key
 * again when the saved key is empty. Each check starts SplashActivity, lets two seconds pass and
 * reads the next started activity.
 */
package norsavio.com.uk;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.gpfservices.NorsaVioService;
import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.soap.GpfServiceClient;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MainActivity;
import norsavio.com.uk.ui.MobileAuthActivity;
import norsavio.com.uk.ui.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    private String screenAfterSplash() throws Exception {
        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        return nextActivity().getComponent().getClassName();
    }

    /** Whether the app started a NorsaVioService refresh for GPF-12345 since the last call. */
    private boolean refreshStarted() {
        // Drains the whole queue of started services, so each call reports only services started
        // since the previous call; |= keeps draining after a match.
        boolean started = false;
        for (Intent intent = shadowOf(host.app).getNextStartedService(); intent != null; intent = shadowOf(host.app).getNextStartedService()) {
            started |= intent.getComponent().getClassName().equals(NorsaVioService.class.getName())
                    && "GPF".equals(intent.getStringExtra("GpfSeries")) && "12345".equals(intent.getStringExtra("GpfNumber"));
        }
        return started;
    }

    @Test
    public void splashOpensVerificationThenLogin() throws Exception {
        assertEquals(MobileAuthActivity.class.getName(), screenAfterSplash());

        storeVerifiedMobile();
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
    }

    @Test
    public void splashRefreshesWhenTheLastUpdateIs12HoursOld() throws Exception {
        loggedIn();
        // Called once to discard any services queued by the login itself.
        refreshStarted();
        SQLiteDatabase db = DatabaseHelper.getInstance(host.app).getWritableDatabase();
        // The AppInfo table is emptied and one row written with a time 13 hours back, in a 12-hour
        // clock with AM/PM; 13 hours is past the 12-hour age the test name gives.
        db.delete("AppInfo", null, null);
        String old = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a").format(new Date(System.currentTimeMillis() - 13 * 3600 * 1000L));
        DatabaseHelper.insertAppInfo("GPF-12345", old, old, db);
        assertEquals(MainActivity.class.getName(), screenAfterSplash());
        // The refresh is polled for, since it need not have started when the screen changes.
        AppHost.waitFor(this::refreshStarted);
    }

    @Test
    public void splashFetchesTheServiceKeyWhenTheSavedOneIsEmpty() throws Exception {
        loggedIn();
        // what an empty Public_Token reply left, in a new process
        host.app.getSharedPreferences(CryptoUtil.prefsName, 0).edit()
                .putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText("", "k" + AppHost.ANDROID_ID)).commit();
        // The static token is emptied along with the saved key, so the wait below is satisfied
        // only once something sets it again after the splash starts.
        GpfServiceClient.token = "";
        assertEquals(MainActivity.class.getName(), screenAfterSplash());
        AppHost.waitFor(() -> !TextUtils.isEmpty(GpfServiceClient.token));
    }
}
