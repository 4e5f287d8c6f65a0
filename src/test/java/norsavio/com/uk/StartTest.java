package norsavio.com.uk;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MobileAuthActivity;
import norsavio.com.uk.ui.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String screenAfterSplash() throws Exception {
        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        AppHost.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        return shadowOf(host.app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensVerificationThenLogin() throws Exception {
        assertEquals(MobileAuthActivity.class.getName(), screenAfterSplash());

        host.app.getSharedPreferences(CryptoUtil.prefsName, 0).edit()
                .putString(CryptoUtil.mobileNoKey, new CryptoUtil().encryptText("9876543210", "k" + CryptoUtil.cachedToken))
                .commit();
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
    }
}
