/*
 * Exercises DatabaseHelper's static methods on the app's writable database, which each test opens
 * fresh because AppHost resets the helper's instance. The first test shows which duplicate inserts
 * are dropped. The second shows how getLoginName accepts a PIN hash or the stored token, and what
 * a new login and clearAllTables remove.
 */
package norsavio.com.uk;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Arrays;

import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.security.CryptoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DatabaseHelperTest extends AppTest {
    /**
     * Series and number joined by a dash, as NorsaVioService builds user ids.
     */
    static final String USER = "GPF-12345";
    SQLiteDatabase db;

    @Before
    public void openDatabase() {
        db = DatabaseHelper.getInstance(host.app).getWritableDatabase();
    }

    /**
     * Stores the login for GPF 12345 with PIN 1234; the last argument is the PIN's SHA-1, which
     * getLoginName later accepts in place of the token.
     */
    private void insertLogin(String name) {
        DatabaseHelper.insertLogin("GPF", "12345", "1234", name, "DDO", "Treasury", "0", "NA", "0", "token-1",
                "2026-12-01", "2026-12-01", "k3y-0123456789ab", "2026-12-01", "i", "a", "N", "NA",
                CryptoUtil.sha1Hex("1234"), db);
    }

    @Test
    public void eachTableStoresARecordOnce() {
        insertLogin("Asha Verma");
        DatabaseHelper.insertSeries("GPF", db);
        DatabaseHelper.insertSeries("GPF", db);
        assertEquals(Arrays.asList("GPF"), DatabaseHelper.getSeries(db));

        DatabaseHelper.insertAppInfo(USER, "2026-12-01 09:00:00 AM", "2026-12-01 09:00:00 AM", db);
        DatabaseHelper.insertAppInfo(USER, "2026-12-02 09:00:00 AM", "2026-12-02 09:00:00 AM", db);
        // The second insertAppInfo for the same user leaves the first dates in place.
        assertEquals("2026-12-01 09:00:00 AM", DatabaseHelper.getAppInfo(USER, db).get("LastUpdate"));
        DatabaseHelper.updateLastLogin(USER, db);
        // updateLastLogin writes the current time, so it differs from the stored date.
        assertTrue(!"2026-12-01 09:00:00 AM".equals(DatabaseHelper.getAppInfo(USER, db).get("LastLogin")));

        for (String amount : new String[]{"3000.00", "3000.00", "1500.00"}) {
            DatabaseHelper.insertCredit(USER, "2026-27", "04/2026", amount, "Subscription", "Treasury", "token-1", "", "a", db);
        }
        // Of three inserts, the exact duplicate is dropped, while a different amount for the same
        // month is kept.
        assertEquals(2, DatabaseHelper.getCredits(USER, "2026-27", "token-1", "", "a", db).size());

        DatabaseHelper.insertMissing(USER, "2025-26", "07/2025", "token-1", "", "a", db);
        DatabaseHelper.insertMissing(USER, "2026-27", "07/2025", "token-1", "", "a", db);
        assertEquals(Arrays.asList("07/2025"), DatabaseHelper.getMissingMonths(USER, "2025-26", "", "a", db));
        // 07/2025 inserted under 2026-27 is not returned for that year, while under 2025-26 it is.
        assertTrue(DatabaseHelper.getMissingMonths(USER, "2026-27", "", "a", db).isEmpty());

        DatabaseHelper.insertDebit("V-1", "100", "Advance", USER, "Treasury", "06/2026", "token-1", "", "a", db);
        DatabaseHelper.insertDebit("V-1", "200", "Advance", USER, "Treasury", "06/2026", "token-1", "", "a", db);
        assertEquals(1, DatabaseHelper.getDebits(USER, "token-1", "", "a", db).length);
        // The second debit with voucher V-1 is dropped, and the first amount, 100, stays.
        assertEquals("100", DatabaseHelper.getDebits(USER, "token-1", "", "a", db)[0][1]);

        DatabaseHelper.insertOrUpdateFinancialRoi(USER, "2026-27", "7.1", "token-1", "", "a", db);
        DatabaseHelper.insertOrUpdateFinancial("2026-27", "1", "2", "3", "4", "5", USER, "token-1", "", "a", db);
        DatabaseHelper.insertOrUpdateFinancial("2026-27", "10", "20", "30", "40", "50", USER, "token-1", "", "a", db);
        assertEquals("10", DatabaseHelper.getFinancialDetails(USER, "2026-27", "token-1", "", "a", db).get("OpeningBalance"));
        // A financial update keeps the ROI written before it and replaces the amounts, so 10 and
        // 50 replace 1 and 5.
        assertEquals("7.1", DatabaseHelper.getFinancialDetails(USER, "2026-27", "token-1", "", "a", db).get("ROI"));
        assertEquals("50", DatabaseHelper.getFinancialDetails(USER, "2026-27", "token-1", "", "a", db).get("ClosingBalance"));
    }

    @Test
    public void loginKeyAndClearing() throws Exception {
        insertLogin("Asha Verma");
        DatabaseHelper.insertSeries("GPF", db);
        DatabaseHelper.insertMissing(USER, "2026-27", "07/2026", "token-1", "", "a", db);

        // a new process knows no key until getLoginName restores it from APPKEY
        Field appKey = DatabaseHelper.class.getDeclaredField("appKey");
        appKey.setAccessible(true);
        appKey.set(null, "");
        // With the key cleared, the PIN hash still finds the name, and so does the token even with
        // another imei; an unknown value gives an empty string.
        assertEquals("Asha Verma", DatabaseHelper.getLoginName(USER, CryptoUtil.sha1Hex("1234"), "i", "a", db));
        assertEquals("Asha Verma", DatabaseHelper.getLoginName(USER, "token-1", "x", "a", db));
        assertEquals("", DatabaseHelper.getLoginName(USER, "wrong", "i", "a", db));
        assertEquals(Arrays.asList("07/2026"), DatabaseHelper.getMissingMonths(USER, "2026-27", "", "a", db));

        // a new login clears what the last one cached, but not the series
        insertLogin("Asha V.");
        assertTrue(DatabaseHelper.getMissingMonths(USER, "2026-27", "", "a", db).isEmpty());
        assertEquals("Asha V.", DatabaseHelper.getLoginName(USER, "token-1", "i", "a", db));
        DatabaseHelper.clearAllTables(db);
        // After clearAllTables the login is gone, debits come back as null rather than empty, and
        // the series remain.
        assertEquals("", DatabaseHelper.getLoginName(USER, "token-1", "i", "a", db));
        assertNull(DatabaseHelper.getDebits(USER, "token-1", "", "a", db));
        assertEquals(Arrays.asList("GPF"), DatabaseHelper.getSeries(db));
    }
}
