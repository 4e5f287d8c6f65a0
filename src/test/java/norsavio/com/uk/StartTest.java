package norsavio.com.uk;

import org.junit.Test;

import java.time.Duration;

import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MobileAuthActivity;
import norsavio.com.uk.ui.SplashActivity;

import static org.junit.Assert.assertEquals;

public class StartTest extends AppTest {

    private String screenAfterSplash() throws Exception {
        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        return nextActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensVerificationThenLogin() throws Exception {
        assertEquals(MobileAuthActivity.class.getName(), screenAfterSplash());

        storeVerifiedMobile();
        assertEquals(LoginActivity.class.getName(), screenAfterSplash());
    }
}
