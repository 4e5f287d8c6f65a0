/*
 * Exercises the login screen end to end under Robolectric, opening screens through helpers
 * inherited from AppTest and judging results by views, toasts, shown dialogs and the next started
 * activity. The UI tests submit a series, number and PIN and then poll with AppHost.waitFor,
 * because the outcome is checked only once it appears. The last two tests call GpfServiceClient
 * directly after CryptoUtil.loadPublicKey, and each feeds a value returned by one call into the
 * next. The static GpfServiceClient.token is shared by every client in the process: the login call
 * passes it, and the form test expects it to be still empty after refused submits.
 */
package norsavio.com.uk;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.soap.GpfServiceClient;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MainActivity;
import norsavio.com.uk.ui.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    /**
     * Walks the prefix spinner's adapter by index and converts each item with toString, so the
     * list keeps the adapter's order and can be compared with an ordered expected list.
     */
    private static List<String> series(LoginActivity login) {
        Spinner spinner = login.findViewById(R.id.prefixSpinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            items.add(spinner.getAdapter().getItem(i).toString());
        }
        return items;
    }

    @Test
    public void seriesComeFromTheServiceThenFromSeriesMaster() throws Exception {
        // The same two series must appear on the screen and in the local table that
        // DatabaseHelper.getSeries reads.
        assertEquals(Arrays.asList("GPF", "PWD"), series(loginScreen()));
        assertEquals(Arrays.asList("GPF", "PWD"), DatabaseHelper.getSeries(DatabaseHelper.getInstance(host.app).getReadableDatabase()));

        // After host.stop() a newly opened login screen must still list the same series that were
        // read from the database above.
        host.stop();
        assertEquals(Arrays.asList("GPF", "PWD"), series(loginScreen()));
    }

    @Test
    public void rightPinOpensTheMainScreenAndTheSplashFindsTheAccountLocally() throws Exception {
        MainActivity main = loggedIn();
        // The whole screen text doubles as the failure message, so a miss prints what was actually
        // shown.
        assertTrue(AppHost.screen(main), AppHost.screen(main).contains("Asha Verma"));

        // A new splash, after two seconds have passed, must go straight to MainActivity because of
        // what the login above left behind.
        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPinsShowTheAttemptsLeftThenTheLock() throws Exception {
        LoginActivity login = loginScreen();
        // The same wrong pair is sent three times: the first toast ends in " 3" and the second in
        // " 2", and waitFor polls until each toast has been shown rather than assuming it already
        // is.
        submit(login, "12345", "9999");
        AppHost.waitFor(() -> ShadowToast.showedToast(login.getString(R.string.error_message_invaild_attempts) + " 3"));
        assertEquals(login.getString(R.string.error_invalid_user_promt), ((TextView) login.findViewById(R.id.textViewError)).getText().toString());

        submit(login, "12345", "9999");
        AppHost.waitFor(() -> ShadowToast.showedToast(login.getString(R.string.error_message_invaild_attempts) + " 2"));
        submit(login, "12345", "9999");
        // The third wrong PIN locks the account; the wait needs the timer both visible and
        // non-empty, so a visible but still blank timer does not end it.
        AppHost.waitFor(() -> login.findViewById(R.id.textViewBlockTimer).getVisibility() == View.VISIBLE
                && ((TextView) login.findViewById(R.id.textViewBlockTimer)).getText().length() > 0);
        assertEquals(login.getString(R.string.error_locked_user_promt), ((TextView) login.findViewById(R.id.textViewError)).getText().toString());
        // While locked, sign-in is hidden and no further screen has been started.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.btnSignIn).getVisibility());
        assertNull(host.nextScreen());
    }

    @Test
    public void formRefusesAnEmptyNumberAndAShortPin() throws Exception {
        LoginActivity login = loginScreen();
        // An empty number is refused on the number field; then a valid number with a 3-digit PIN
        // is refused on the PIN field.
        submit(login, "", "1234");
        assertEquals(login.getString(R.string.error_empty_GpfNumber), ((EditText) login.findViewById(R.id.editTextGpfNumber)).getError().toString());
        submit(login, "12345", "123");
        assertEquals(login.getString(R.string.error_invalid_GpfPin), ((EditText) login.findViewById(R.id.editTextGpfPin)).getError().toString());
        assertEquals("", GpfServiceClient.token);
    }

    @Test
    public void overlappingLoadsLeaveNoProgressShowing() throws Exception {
        LoginActivity login = loginScreen();
        // the network changes twice in a row
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        login.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The two broadcasts can start loads that overlap; the wait ends only when none of the
        // dialogs shown so far is still showing, and sign-in must then be usable.
        AppHost.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertTrue(login.findViewById(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void aYearWithNoDataAfterTheLoginReturnsNothing() throws Exception {
        CryptoUtil.loadPublicKey();
        GpfServiceClient client = new GpfServiceClient();
        // The login reply is a string array: index 3 holds the holder's name, and index 9 is
        // passed on as the token of the detail call.
        String[] loginData = client.login("GPF", "12345", "1234", GpfServiceClient.token, "", AppHost.ANDROID_ID);
        assertEquals("Asha Verma", loginData[3]);
        // For a year with no rows, the detail call gives null rather than an empty result.
        assertNull(client.getAccountDetail("12345", "2003-04", "GPF", loginData[9], "", AppHost.ANDROID_ID));
    }

    @Test
    public void tempTokenRoundTrip() throws Exception {
        CryptoUtil.loadPublicKey();
        GpfServiceClient client = new GpfServiceClient();
        String token = client.requestTempToken("9876543210", "device-1", "NorsaVio");
        // The token is printed on failure; the pattern only requires a non-empty lowercase hex
        // string.
        assertTrue(token, token.matches("[0-9a-f]+"));
        // Verification answers with the strings "true" or "false": a token issued for device-1 is
        // refused for device-2 and accepted for device-1.
        assertEquals("false", client.verifyTempToken("9876543210", "device-2", token));
        assertEquals("true", client.verifyTempToken("9876543210", "device-1", token));
    }
}
