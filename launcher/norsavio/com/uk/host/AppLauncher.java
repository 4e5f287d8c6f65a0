package norsavio.com.uk.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import norsavio.com.uk.ui.SplashActivity;

/**
 * Starts the app: the GPF service replacement, then SplashActivity under Robolectric, which
 * plays the host. Each screen that the app opens is started in turn and printed.
 * Run with: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity activity = host.start(SplashActivity.class);
            while (activity != null) {
                AppHost.pass(Duration.ofSeconds(3));
                AppHost.waitFor(() -> true);
                Thread.sleep(500);
                AppHost.waitFor(() -> true);
                System.out.println("=== " + AppHost.screen(activity));
                Intent next = host.nextScreen();
                activity = next == null ? null : host.start(next);
            }
        } finally {
            host.stop();
        }
    }
}
