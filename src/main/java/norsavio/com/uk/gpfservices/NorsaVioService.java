/*
 * Runs on IntentService's worker thread and first decrypts the saved session token, returning with
 * nothing written when there is none. With a token it asks GpfServiceClient in turn for the
 * current year's summary, account, credits, debits and missing months, and writes each non-null
 * answer through DatabaseHelper. It ends by stamping the update time. An exception ends the run,
 * recorded in Crashlytics, and the steps already written stay stored.
 */
package norsavio.com.uk.gpfservices;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.soap.GpfServiceClient;

/**
 * Refreshes the cached account data of the current financial year from the web service, off the
 * main thread, records the update time and stops. It is started with the extras GpfSeries and
 * GpfNumber after a login, by the 12-hour check of SplashActivity and by the manual update.
 */
public class NorsaVioService extends IntentService {

    public NorsaVioService() {
        super("NorsaVioService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String series = intent.getStringExtra("GpfSeries");
            String gpfNumber = intent.getStringExtra("GpfNumber");
            // Cache rows are keyed by series and number, e.g. GPF and 12345 give GPF-12345.
            String userId = series + "-" + gpfNumber;
            SharedPreferences prefs = getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
            // The token is stored encrypted with "k" plus the Android id as key; a null or empty
            // result stops the refresh before the database is opened.
            String token = new CryptoUtil().decryptText(prefs.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);
            if (token == null || token.equals("")) {
                return;
            }
            // The public key is loaded only while GpfServiceClient holds no token.
            if (GpfServiceClient.token == null || GpfServiceClient.token.equals("")) {
                CryptoUtil.loadPublicKey();
            }
            SQLiteDatabase database = DatabaseHelper.getInstance(this).getWritableDatabase();
            String financialYear = CryptoUtil.formatFinancialYear(CryptoUtil.getFinancialYearEnd(), 0);
            String imei = CryptoUtil.imei;
            String androidId = CryptoUtil.androidId;

            // Each answer may be null, which leaves that part of the cache as it was; the
            // summary's five fields are passed by position.
            String[] summary = new GpfServiceClient().getSummaryDetail(gpfNumber, financialYear, series, token, imei, androidId);
            if (summary != null) {
                DatabaseHelper.insertOrUpdateFinancial(financialYear, summary[0], summary[1], summary[2], summary[3], summary[4], userId, token, imei, androidId, database);
            }
            String[] account = new GpfServiceClient().getAccountDetail(gpfNumber, financialYear, series, token, imei, androidId);
            if (account != null) {
                // Only account[5] is kept, written as the year's ROI.
                DatabaseHelper.insertOrUpdateFinancialRoi(userId, financialYear, account[5], token, imei, androidId, database);
            }
            String[][] credits = new GpfServiceClient().getCreditDetails(series, financialYear, gpfNumber, token, imei, androidId);
            if (credits != null) {
                // Double.parseDouble throws on a non-numeric amount, which ends the refresh in the
                // catch and skips the debits, the missing months and the update stamp.
                for (String[] credit : credits) {
                    // stored as CreditDetailFragment stores it, the amount with two decimals
                    String amount = String.format("%.2f", Double.parseDouble(credit[1])).trim();
                    DatabaseHelper.insertCredit(userId, financialYear, credit[0].trim(), amount, credit[2].trim(), credit[3].trim(), token, imei, androidId, database);
                }
            }
            String[][] debits = new GpfServiceClient().getDebitDetails(series, financialYear, gpfNumber, token, imei, androidId);
            if (debits != null) {
                for (String[] debit : debits) {
                    // voucher, withdrawal, month, type, treasury; the month is kept as the FYName
                    // column, as DebitDetailFragment stores it
                    DatabaseHelper.insertDebit(debit[0], debit[1], debit[3], userId, debit[4], debit[2], token, imei, androidId, database);
                }
            }
            String[] missingMonths = new GpfServiceClient().getMissingDetails(series, financialYear, gpfNumber, token, imei, androidId);
            if (missingMonths != null) {
                for (String missingMonth : missingMonths) {
                    DatabaseHelper.insertMissing(userId, financialYear, missingMonth, token, imei, androidId, database);
                }
            }
            // Reached only when no step above threw, so a new last-update time means the refresh
            // ran to its end.
            DatabaseHelper.updateLastUpdate(userId, database);
        } catch (Exception ex) {
            Crashlytics.setString(NorsaVioService.class.getSimpleName().toString(), ex.toString());
        }
    }
}
