package norsavio.com.uk;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MainActivity;
import norsavio.com.uk.ui.SplashActivity;

/** Each test runs the app against the service replacement in the test's process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** The activity the app asked for next, waiting for background work. */
    protected Intent nextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        AppHost.waitFor(() -> (next[0] = host.nextScreen()) != null);
        return next[0];
    }

    /** The mobile number as MobileAuthActivity stores it once verified. */
    protected void storeVerifiedMobile() {
        host.app.getSharedPreferences(CryptoUtil.prefsName, 0).edit()
                .putString(CryptoUtil.mobileNoKey, new CryptoUtil().encryptText("9876543210", "k" + AppHost.ANDROID_ID)).commit();
    }

    /** The start of the app with a verified number: the splash opens the login screen. */
    protected LoginActivity loginScreen() throws Exception {
        storeVerifiedMobile();
        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        LoginActivity login = (LoginActivity) host.start(nextActivity());
        AppHost.waitFor(() -> ((Spinner) login.findViewById(R.id.prefixSpinner)).getAdapter() != null);
        return login;
    }

    protected void submit(Activity login, String gpfNumber, String pin) {
        ((EditText) login.findViewById(R.id.editTextGpfNumber)).setText(gpfNumber);
        ((EditText) login.findViewById(R.id.editTextGpfPin)).setText(pin);
        login.findViewById(R.id.btnSignIn).performClick();
    }

    /** Logs in as GPF-12345 and returns the main screen that the login opens. */
    protected MainActivity loggedIn() throws Exception {
        submit(loginScreen(), "12345", "1234");
        Intent next = nextActivity();
        host.runStartedServices();
        return (MainActivity) host.start(next);
    }
}
