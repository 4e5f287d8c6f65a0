/*
 * Tests the menu and side actions of the screens: switching language from the login and main
 * menus, share and rate links, sign-out, update prompts driven by Remote Config values, permission
 * results, and a push message becoming a notification. Intents the app fires are found by draining
 * Robolectric's queue of started activities, and dialogs are found in ShadowDialog's list of shown
 * dialogs. Update values must be put on the Remote Config instance before the screen that reads
 * them opens, and they are cleared after every test so they cannot leak into the next one.
 */
package norsavio.com.uk;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import norsavio.com.uk.firebaseHelper.MyFirebaseMessagingService;
import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MainActivity;
import norsavio.com.uk.ui.MobileAuthActivity;
import norsavio.com.uk.ui.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenActionsTest extends AppTest {
    static final String STORE_LINK = "https://play.google.com/store/apps/details?id=norsavio.com.uk";

    @After
    public void clearConsole() {
        // Runs after every test: with the server values emptied, a later fetch brings no update
        // keys, so a prompt set up by one test cannot appear in the next.
        FirebaseRemoteConfig.getInstance().setServerValues(Collections.<String, Object>emptyMap());
    }

    /** The next intent with this action that the app started, waiting for it. */
    private Intent started(String action) throws InterruptedException {
        // A one-element array lets the lambda hand back the match. Each poll consumes started
        // activities from the queue and drops any that don't match, so a later call cannot see an
        // intent skipped here.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            for (Intent next = shadowOf(host.app).getNextStartedActivity(); next != null; next = shadowOf(host.app).getNextStartedActivity()) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Reads a button's label, which the language tests use to tell which language a screen was
     * built in.
     */
    private static String buttonText(android.app.Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks an entry in the list of the most recent alert dialog; in the tests below 1 gives
     * Hindi labels and 0 gives English, as the checked labels show.
     */
    private void chooseLanguage(int which) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    @Test
    public void languageFromBothMenusAndKeptOnANewStart() throws Exception {
        LoginActivity login = loginScreen();
        // Login menu item 1 opens the language chooser; the choice finishes the screen, and the
        // restarted screen carries Hindi labels.
        shadowOf(login).clickMenuItem(1);
        chooseLanguage(1);
        assertTrue(login.isFinishing());
        LoginActivity hindi = (LoginActivity) host.start(nextActivity());
        assertEquals("साइन इन", buttonText(hindi, R.id.btnSignIn));
        // A newly opened login screen is also in Hindi, so the choice outlives the activity that
        // made it.
        assertEquals("साइन इन", buttonText(loginScreen(), R.id.btnSignIn));

        submit(loginScreen(), "12345", "1234");
        MainActivity main = (MainActivity) host.start(nextActivity());
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The main screen opened by logging in from a Hindi screen shows Hindi navigation titles.
        assertEquals("सारांश", nav.getMenu().findItem(R.id.nav_summary).getTitle().toString());
        // The main screen's own language item switches back, and the restarted screen shows
        // English titles.
        shadowOf(main).clickMenuItem(R.id.action_change_language);
        chooseLanguage(0);
        MainActivity english = (MainActivity) host.start(nextActivity());
        assertEquals("Summary", ((NavigationView) english.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_summary).getTitle().toString());
    }

    @Test
    public void shareAndRateCarryTheStoreLink() throws Exception {
        LoginActivity login = loginScreen();
        // Login menu item 2 shares a text made of the invitation message, a blank line and the
        // store link.
        shadowOf(login).clickMenuItem(2);
        assertEquals(login.getString(R.string.invitation_message) + "\n\n" + STORE_LINK,
                started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));

        MainActivity main = loggedIn();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The navigation handler is called directly with the drawer's menu item instead of tapping
        // the drawer.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        assertEquals(login.getString(R.string.invitation_message) + "\n\n" + STORE_LINK,
                started(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT));
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_rating));
        // Rating opens the store link as the data of an ACTION_VIEW intent.
        assertEquals(STORE_LINK, started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void signOutGoesBackToLoginAndStaysThere() throws Exception {
        MainActivity main = loggedIn();
        shadowOf(main).clickMenuItem(R.id.action_signout);
        // Sign-out finishes the main screen and opens login; a later splash also goes to login, so
        // the sign-out lasts beyond that screen.
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());

        host.start(SplashActivity.class);
        AppHost.pass(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    private void newVersionInTheConsole(boolean required) {
        // The version is stored as a string and the required flag as a Boolean; Remote Config's
        // getBoolean reads the flag through its string form, "true" or "false".
        Map<String, Object> values = new HashMap<>();
        values.put("force_update_current_version", "1.1.0");
        values.put("force_update_required", required);
        values.put("force_update_store_url", STORE_LINK);
        FirebaseRemoteConfig.getInstance().setServerValues(values);
    }

    /** The update dialog that a screen shows, or null. */
    private static AlertDialog updateDialog(String title) {
        // Matches on the title because other dialogs may also be in the shown list; String.valueOf
        // turns a missing title into "null" instead of throwing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void optionalUpdatePrompt() throws Exception {
        String title = loginScreen().getString(R.string.new_apk_title);
        // With no update values set, opening the login screen shows no update prompt.
        assertNull(updateDialog(title));

        newVersionInTheConsole(false);
        LoginActivity login = loginScreen();
        AlertDialog dialog = updateDialog(title);
        // An optional update gives a cancelable prompt whose positive button opens the store link
        // while login stays open.
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(STORE_LINK, started(Intent.ACTION_VIEW).getDataString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void mandatoryUpdatePromptOnBothScreens() throws Exception {
        newVersionInTheConsole(true);
        LoginActivity login = loginScreen();
        String title = login.getString(R.string.new_apk_title);
        AlertDialog dialog = updateDialog(title);
        // A required update gives a prompt that cannot be dismissed, and its negative button
        // finishes login.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitFor(login::isFinishing);

        // The shown-dialog list is cleared, so the lookup below can only find a prompt shown by
        // the main screen.
        ShadowDialog.reset();
        loggedIn();
        assertTrue(updateDialog(title).isShowing());
    }

    @Test
    public void permissionRequestsAndDenials() throws Exception {
        // Both screens get the same two permissions denied; 321 is the request code they use, as
        // the login check confirms.
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        MobileAuthActivity verification = host.start(MobileAuthActivity.class);
        assertEquals(Arrays.asList(both), Arrays.asList(shadowOf(verification).getLastRequestedPermission().requestedPermissions));
        // The denial is delivered by calling the result callback directly; with no rationale
        // flagged, verification tells the user to go to settings.
        verification.onRequestPermissionsResult(321, both, denied);
        assertEquals("Go to settings and enable permissions", ShadowToast.getTextOfLatestToast());

        LoginActivity login = loginScreen();
        assertEquals(321, shadowOf(login).getLastRequestedPermission().requestCode);
        // With a rationale flagged for READ_PHONE_STATE, the same denial on login shows an
        // explanatory dialog instead.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        login.onRequestPermissionsResult(321, both, denied);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("Permission required for this app", ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pushMessageIsPostedAsANotification() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "GPF");
        data.put("message", "Your April credit is posted");
        // The service is created through Robolectric and given a message that carries only data
        // pairs; the "title" and "message" keys must become the title and text of the first posted
        // notification.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your April credit is posted", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("GPF", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
