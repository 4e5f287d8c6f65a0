/*
 * Drives MainActivity's drawer after a GPF-12345 login. Each test picks a menu item, waits for the
 * screen to fill ContentLinearLayout or its text views, and compares the texts. The records added
 * before each test cover the current year only, while the 2025-26 and 2024-25 rows come from data
 * the server already holds. Several tests stop the server and reopen a screen to show the same
 * rows again from the local cache.
 */
package norsavio.com.uk;

import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.soap.GpfServiceClient;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends AppTest {
    /** The current financial year, as the screens ask for it, and its first month. */
    static final String FY = CryptoUtil.formatFinancialYear(CryptoUtil.getFinancialYearEnd(), 0);
    /**
     * With FY "2026-27", MONTH is "04/2026".
     */
    static final String MONTH = "04/" + FY.substring(0, 4);

    @Before
    public void currentYear() {
        // After kind, series, number and year, the fields reappear in financialYears' first row,
        // with the rate moved in front of the closing balance 214004.00.
        host.server.addRecord("year|GPF|12345|" + FY + "|188650.00|27000.00|15000.00|13354.00|214004.00|7.1");
        // The amount 3000 shows on the credit screen as 3000.00.
        host.server.addRecord("credit|GPF|12345|" + FY + "|" + MONTH + "|SUB|3000|Subscription|Lucknow Treasury");
        host.server.addRecord("debit|GPF|12345|" + FY + "|V-3001|15000|" + MONTH + "|Advance|Lucknow Treasury");
        host.server.addRecord("missing|GPF|12345|" + FY + "|" + MONTH);
    }

    static void show(MainActivity main, int navId) {
        // Calls the drawer handler directly with the menu item, without opening the drawer.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(navId));
    }

    /** The rows added to the screen's ContentLinearLayout, each row's texts joined by " | ". */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        LinearLayout content = main.findViewById(R.id.ContentLinearLayout);
        // A missing content layout gives an empty list rather than an exception; each child must
        // be a group of text views, or the casts throw.
        for (int i = 0; content != null && i < content.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            ViewGroup row = (ViewGroup) content.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                texts.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static List<String> rowsWhenShown(MainActivity main, int navId, int count) throws InterruptedException {
        show(main, navId);
        // Waits for at least count rows, so extra rows don't hold the wait; waitFor fails after 20
        // s.
        AppHost.waitFor(() -> rows(main).size() >= count);
        return rows(main);
    }

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheNameAndTheLastUpdate() throws Exception {
        MainActivity main = loggedIn();
        AppHost.waitFor(() -> main.findViewById(R.id.textViewUsersName) != null);
        assertEquals("Asha Verma", text(main, R.id.textViewUsersName));
        show(main, R.id.nav_home);
        // Only the prefix is checked, since the time depends on when the refresh ran.
        AppHost.waitFor(() -> text(main, R.id.textViewAppLastUpdate).startsWith("Last update : "));
    }

    @Test
    public void accountDetails() throws Exception {
        MainActivity main = loggedIn();
        show(main, R.id.nav_account);
        AppHost.waitFor(() -> main.findViewById(R.id.textViewDdo) != null);
        assertEquals(Arrays.asList("GPF", "12345", "1234", "Asha Verma", "Lucknow Treasury", "DDO Education Lucknow"),
                Arrays.asList(text(main, R.id.textViewGpfSeries), text(main, R.id.textViewGpfNumber), text(main, R.id.textViewGpfPin),
                        text(main, R.id.textViewUserName), text(main, R.id.textViewTreasury), text(main, R.id.textViewDdo)));
    }

    @Test
    public void summaryHasOneRateRowPerYear() throws Exception {
        MainActivity main = loggedIn();
        List<String> rows = rowsWhenShown(main, R.id.nav_summary, 4);
        // A header and then one row per year, newest first, with the current year taken from the
        // records above.
        assertEquals(Arrays.asList("Financial year | Rate of interest", FY + " | 7.1%", "2025-26 | 7.1%", "2024-25 | 7.1%"), rows);
        assertEquals("Asha Verma", text(main, R.id.textViewUserName));
    }

    @Test
    public void financialYears() throws Exception {
        MainActivity main = loggedIn();
        List<String> rows = rowsWhenShown(main, R.id.nav_financial, 3);
        assertEquals(FY + " | 188650.00 | 27000.00 | 15000.00 | 13354.00 | 7.1% | 214004.00", rows.get(0));
        assertEquals("2025-26 | 150540.00 | 36000.00 | 10000.00 | 12110.00 | 7.1% | 188650.00", rows.get(1));
    }

    @Test
    public void creditsFromTheServiceThenFromTheCache() throws Exception {
        MainActivity main = loggedIn();
        List<String> expected = Arrays.asList(FY, "Month | Amount | Treasury", MONTH + "\nSubscription | 3000.00 | Lucknow Treasury",
                "2025-26", "Month | Amount | Treasury", "04/2025\nSubscription | 3000.00 | Lucknow Treasury",
                "05/2025\nArrear | 1500.00 | Lucknow Treasury");
        // Seven rows: each year has a label and a header followed by its credits, and the current
        // year comes first.
        assertEquals(expected, rowsWhenShown(main, R.id.nav_credit, 7));

        // With the server stopped, the screen is reopened via home; containsAll allows extra rows.
        host.stop();
        show(main, R.id.nav_home);
        List<String> cached = rowsWhenShown(main, R.id.nav_credit, 7);
        assertTrue(cached.containsAll(expected));
    }

    @Test
    public void debitsFromTheServiceThenFromTheCache() throws Exception {
        MainActivity main = loggedIn();
        String expected = FY + " | V-3001 | 15000 | Advance | Lucknow Treasury | " + MONTH;
        // The debit row puts the year first and the month last.
        assertEquals(Arrays.asList(expected), rowsWhenShown(main, R.id.nav_debit, 1));

        host.stop();
        show(main, R.id.nav_home);
        assertEquals(Arrays.asList(expected), rowsWhenShown(main, R.id.nav_debit, 1));
    }

    @Test
    public void missingMonths() throws Exception {
        MainActivity main = loggedIn();
        assertEquals(Arrays.asList("Missing months", MONTH), rowsWhenShown(main, R.id.nav_missing, 2));

        host.stop();
        show(main, R.id.nav_home);
        assertEquals(Arrays.asList("Missing months", MONTH), rowsWhenShown(main, R.id.nav_missing, 2));
    }

    @Test
    public void missingMonthsWhenTheServiceHasNone() throws Exception {
        // Spinner index 1 selects the series that makes the user id PWD-7788.
        LoginActivity login = loginScreen();
        ((Spinner) login.findViewById(R.id.prefixSpinner)).setSelection(1);
        submit(login, "7788", "4321");
        MainActivity main = (MainActivity) host.start(nextActivity());
        // a month cached in an earlier financial year
        DatabaseHelper.insertMissing("PWD-7788", "2024-25", "07/2024", "t", CryptoUtil.imei, CryptoUtil.androidId,
                DatabaseHelper.getInstance(host.app).getWritableDatabase());
        // The month cached under 2024-25 is not shown for the current year, and with none from the
        // service the screen shows "No data found".
        assertEquals(Arrays.asList("Missing months", "No data found"), rowsWhenShown(main, R.id.nav_missing, 2));
    }

    @Test
    public void screensFetchTheServiceKeyWhenNoneIsSaved() throws Exception {
        MainActivity main = loggedIn();
        // For each screen the wait passes only once GpfServiceClient.token is set again.
        for (int navId : new int[]{R.id.nav_summary, R.id.nav_financial, R.id.nav_credit, R.id.nav_debit, R.id.nav_missing}) {
            // a new process, with no service key saved
            host.app.getSharedPreferences(CryptoUtil.prefsName, 0).edit().remove(CryptoUtil.publicKeyTag).commit();
            GpfServiceClient.token = "";
            show(main, navId);
            AppHost.waitFor(() -> !TextUtils.isEmpty(GpfServiceClient.token));
        }
    }

    @Test
    public void manualUpdateBringsNewCredits() throws Exception {
        MainActivity main = loggedIn();
        rowsWhenShown(main, R.id.nav_credit, 7);
        show(main, R.id.nav_home);
        AppHost.waitFor(() -> main.findViewById(R.id.textViewAppLastUpdate) != null);
        String before = text(main, R.id.textViewAppLastUpdate);

        // More than a second's pause, so the new stamp, which has seconds, differs from the old
        // one.
        Thread.sleep(1100);
        host.server.addRecord("credit|GPF|12345|" + FY + "|" + MONTH.replace("04/", "05/") + "|OTHER|2500|Arrear|Lucknow Treasury");
        show(main, R.id.nav_manual_update);
        // The manual update only starts NorsaVioService; runStartedServices runs it to its end
        // before the screen is read again.
        AppHost.waitFor(() -> shadowOf(host.app).peekNextStartedService() != null);
        host.runStartedServices();

        // Eight rows now, with the May credit added above.
        assertTrue(rowsWhenShown(main, R.id.nav_credit, 8).contains(MONTH.replace("04/", "05/") + "\nArrear | 2500.00 | Lucknow Treasury"));
        show(main, R.id.nav_home);
        AppHost.waitFor(() -> main.findViewById(R.id.textViewAppLastUpdate) != null
                && text(main, R.id.textViewAppLastUpdate).startsWith("Last update : "));
        assertTrue(!before.equals(text(main, R.id.textViewAppLastUpdate)));
    }
}
