/*
 * Shows a user's yearly account summary, one row per financial year, built by a background task.
 * onCreateView reads "userid" from the arguments, decrypts the stored token and loads the login
 * details from the local database; only when all three are present does it start the task. The
 * task's onPreExecute shows a blocking progress dialog and fills the static service token from
 * preferences or the network. doInBackground reads each year from the database, falls back to the
 * SOAP service and caches what it gets, and posts finished rows to the content layout on the UI
 * thread. onPostExecute and onPause dismiss the dialog.
 */
package norsavio.com.uk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.R;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.NetworkChecker;
import norsavio.com.uk.soap.GpfServiceClient;

import java.util.HashMap;

/**
 * Exceptions throughout are caught and recorded with Crashlytics instead of being rethrown, so a
 * failure leaves the screen partly filled rather than crashing it.
 */
public class FinancialDetailFragment extends Fragment {

    // Root layout, used as the snackbar anchor.
    FrameLayout rootLayout;

    // Progress dialog object.
    ProgressDialog progressDialog;

    // Database class objects.
    DatabaseHelper dbHelper;

    /**
     * Opened in onCreateView and passed to every DatabaseHelper call, both the reads and the cache
     * writes made by the background task.
     */
    SQLiteDatabase database;

    /**
     * Receives one inflated row per year that has complete data; rows are added only through
     * runOnUiThread.
     */
    LinearLayout contentLayout;

    /**
     * The seven row fields point at the views of the row being built; each loop pass reassigns
     * them to a newly inflated row, so after the task they refer to the last row inflated.
     */
    TextView userNameText, financialYearText, openingBalanceText, depositText, withdrawalText, interestText, roiText, closingBalanceText;

    /**
     * Returns the inflated view even when the arguments, user id, token or login details are
     * missing; in that case no task starts and the list stays empty. Returns null if an exception
     * reaches the outer catch.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {

            // Create database instance.
            dbHelper = DatabaseHelper.getInstance(getActivity());
            // A writable handle is needed because the background task stores fetched summaries and
            // ROI values.
            database = dbHelper.getWritableDatabase();

            // Inflate the layout for this fragment
            View view = inflater.inflate(R.layout.fragment_financial_detail, container, false);

            rootLayout = view.findViewById(R.id.rootLayout);
            contentLayout = view.findViewById(R.id.ContentLinearLayout);

            userNameText = view.findViewById(R.id.textViewUserName);

            // getting user id from bundle.
            if (getArguments() != null) {
                String userId = getArguments().getString("userid");
                // A null or empty user id skips all loading, leaving only the inflated layout.
                if (userId != null && !userId.equals("")) {

                    // Get token from shared preferences and decrypt it.
                    SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                    // The stored token is decrypted with the key "k" + CryptoUtil.androidId. The
                    // public key entry in the same preferences file uses that key scheme when it
                    // is read and written below, so a change to the scheme has to be made in all
                    // three places.
                    final String token = new CryptoUtil().decryptText(prefs.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);

                    // If decryption yields null or an empty string, nothing is looked up and no
                    // task runs.
                    if (token != null && !token.equals("")) {

                        // The lookup uses the user id together with the token and the device
                        // identifiers; a null result means no matching login, and the screen stays
                        // empty.
                        HashMap<String, String> hashMap = DatabaseHelper.getLoginDetails(userId, token, CryptoUtil.imei, CryptoUtil.androidId, database);

                        if (hashMap != null) {

                            // These two values identify the account: the database calls get them
                            // joined as "series-number", and the service calls get them
                            // separately. A missing key throws a NullPointerException that the
                            // outer catch turns into a null return from onCreateView.
                            final String gpfSeries = hashMap.get("GpfSeries").toString();
                            final String gpfNo = hashMap.get("GpfNo").toString();

                            // set name to text view.
                            userNameText.setText(hashMap.get("Name").toString());

                            // Getting financial details for each year from the current financial year down to the base year
                            // and adding them to the linear layout inside an asynctask.

                            class GetFinancialDetails extends AsyncTask {

                                /**
                                 * Runs on the UI thread before doInBackground.
                                 * GpfServiceClient.token is a static field, so once it is set,
                                 * later runs skip both lookups below.
                                 */
                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // show progress dialog when background task start.
                                    showProgressDialog();

                                    // getting service token from preferences file, or from the server if it is not stored.
                                    if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                        // First tries the encrypted copy stored under
                                        // publicKeyTag; a decryption failure is logged and falls
                                        // through to the network fetch.
                                        try {
                                            SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                            GpfServiceClient.token = new CryptoUtil().decryptText(prefs.getString(CryptoUtil.publicKeyTag, ""), "k" + CryptoUtil.androidId);
                                        } catch (Exception ex) {
                                            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
                                        }
                                        // Still empty, so the key is fetched only when a network
                                        // is available; without one the token stays empty and the
                                        // task continues anyway.
                                        if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                            try {
                                                if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                    String pbKey = CryptoUtil.loadPublicKey();
                                                    if (!TextUtils.isEmpty(pbKey)) {
                                                        GpfServiceClient.token = pbKey;
                                                        SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                                        SharedPreferences.Editor edit = prefs.edit();
                                                        edit.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(pbKey, "k" + CryptoUtil.androidId));
                                                        // commit writes synchronously, so the encrypted copy
                                                        // is on disk before this method returns and the
                                                        // background work begins.
                                                        edit.commit();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
                                            }
                                        }
                                    }
                                }

                                /**
                                 * Walks the years from the current financial year downward, adding one row
                                 * per year that has complete data. It always returns null.
                                 */
                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    // The outer try covers failures before the loop, such as
                                    // computing the year range; the inner try is per year, so one
                                    // failing year does not stop the others.
                                    try {

                                        // getting the end year of the current financial year.
                                        int endYear = CryptoUtil.getFinancialYearEnd();

                                        // getting base year.
                                        int baseYear = CryptoUtil.baseYear;
                                        // Runs endYear - baseYear times, for years endYear
                                        // down to baseYear + 1. With endYear 30 and baseYear 27
                                        // it handles 30, 29 and 28. A difference of zero or less
                                        // adds no rows.
                                        for (int i = 0; i < (endYear - baseYear); i++) {
                                            try {
                                                // Inflated with no parent; the row is attached only
                                                // later by addView, and is dropped if the year
                                                // yields no complete data.
                                                final View rowView = inflater.inflate(R.layout.layout_financial_details, null, false);

                                                // Initializing elements of the row layout.
                                                financialYearText = rowView.findViewById(R.id.textViewFinancialYear);
                                                openingBalanceText = rowView.findViewById(R.id.textViewOpeningBalance);
                                                depositText = rowView.findViewById(R.id.textViewDeposit);
                                                withdrawalText = rowView.findViewById(R.id.textViewWithdrawal);
                                                interestText = rowView.findViewById(R.id.textViewInterest);
                                                roiText = rowView.findViewById(R.id.textViewRoi);
                                                closingBalanceText = rowView.findViewById(R.id.textViewClosingBalance);

                                                // getting financial details from the local database first.
                                                final String financialYear = CryptoUtil.formatFinancialYear(endYear - i, 0);
                                                // The local key joins series and number with a
                                                // hyphen, e.g. series "A" and number "12" give
                                                // "A-12".
                                                final String gpfSeriesNo = gpfSeries + "-" + gpfNo;

                                                HashMap<String, String> hashMap = DatabaseHelper.getFinancialDetails(gpfSeriesNo, financialYear, token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                                // A cached row is shown only when all six values are
                                                // present. A partial cache, such as a saved summary
                                                // whose ROI fetch failed, falls through to the
                                                // service branch, which fetches both again.
                                                if (hashMap != null && hashMap.size() > 0
                                                        && hashMap.get("OpeningBalance") != null
                                                        && hashMap.get("Deposit") != null
                                                        && hashMap.get("Withdrawal") != null
                                                        && hashMap.get("Interest") != null
                                                        && hashMap.get("ROI") != null
                                                        && hashMap.get("ClosingBalance") != null) {

                                                    // showing financial summary              (Opening Balance, Deposit, Withdrawal, Interest, Closing Balance)
                                                    financialYearText.setText(financialYear);
                                                    openingBalanceText.setText(hashMap.get("OpeningBalance"));
                                                    depositText.setText(hashMap.get("Deposit"));
                                                    withdrawalText.setText(hashMap.get("Withdrawal"));
                                                    interestText.setText(hashMap.get("Interest"));

                                                    // showing ROI financial account detail                 (Rate of Interest)
                                                    roiText.setText(hashMap.get("ROI") + "%");

                                                    // showing closing balance of financial account.
                                                    closingBalanceText.setText(hashMap.get("ClosingBalance"));

                                                    // Adding the view has to happen on the UI thread, so
                                                    // only addView is posted; the text was set on this
                                                    // worker thread before posting.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            contentLayout.addView(rowView);
                                                        }
                                                    });
                                                } else if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                    // Elements 0 to 4 are read in the order opening
                                                    // balance, deposit, withdrawal, interest, closing
                                                    // balance; a null result leaves status false and the
                                                    // row unshown.
                                                    String[] data = new GpfServiceClient().getSummaryDetail(gpfNo, financialYear, gpfSeries, token, CryptoUtil.imei, CryptoUtil.androidId);
                                                    boolean status = false;
                                                    if (data != null) {
                                                        String openingBal = data[0].toString();
                                                        String deposit = data[1].toString();
                                                        String withdrawal = data[2].toString();
                                                        String interest = data[3].toString();
                                                        String closingBal = data[4].toString();

                                                        // showing financial summary              (Opening Balance, Deposit, Withdrawal, Interest, Closing Balance)
                                                        financialYearText.setText(financialYear);
                                                        openingBalanceText.setText(openingBal);
                                                        depositText.setText(deposit);
                                                        withdrawalText.setText(withdrawal);
                                                        interestText.setText(interest);
                                                        closingBalanceText.setText(closingBal);

                                                        // The summary is cached before the ROI is fetched,
                                                        // so it stays stored even if the ROI step below
                                                        // fails.
                                                        DatabaseHelper.insertOrUpdateFinancial(financialYear, openingBal, deposit, withdrawal, interest, closingBal, gpfSeriesNo, token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                                        status = true;
                                                    }


                                                    // A row is shown only when both the summary and the
                                                    // ROI came back; this flag tracks the second call.
                                                    boolean roiStatus = false;
                                                    // Getting ROI based on GPF Account details
                                                    if (status) {
                                                        // The ROI is read from element 5 of the account
                                                        // detail, and this call is made only when the
                                                        // summary succeeded.
                                                        String[] acData = new GpfServiceClient().getAccountDetail(gpfNo, financialYear, gpfSeries, token, CryptoUtil.imei, CryptoUtil.androidId);
                                                        if (acData != null) {
                                                            roiText.setText(acData[5].toString() + "%");
                                                            roiStatus = true;
                                                            DatabaseHelper.insertOrUpdateFinancialRoi(gpfSeriesNo, financialYear, acData[5].toString(), token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                                        }
                                                    }

                                                    //showing financial details on screen
                                                    if (status && roiStatus) {
                                                        // If either call failed, the inflated row is
                                                        // discarded, even though the summary may already be
                                                        // cached.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(rowView);
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // Reached for each year that has no complete cache
                                                    // while offline, so several years can each show the
                                                    // same snackbar.
                                                    Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                                    // Colors are resolved with
                                                    // NetworkChecker.appContext, not the fragment's
                                                    // activity.
                                                    snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red));
                                                    View snackView = snackbar.getView();
                                                    // The snackbar's message view is found by the design
                                                    // support library's snackbar_text id so that its
                                                    // text color can be changed.
                                                    TextView textView = snackView.findViewById(android.support.design.R.id.snackbar_text);
                                                    textView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                                                    snackbar.show();
                                                }

                                            } catch (Exception ex) {
                                                // Logs the failure of one year and moves on to the
                                                // next iteration.
                                                Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
                                    }
                                    // The result is not used; onPostExecute only dismisses the
                                    // dialog.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    // Runs on the UI thread after every year has been tried,
                                    // including when the outer catch ended the loop early.
                                    super.onPostExecute(o);

                                    // dismiss dialog when background task finished.
                                    dismissProgressDialog();
                                }
                            }

                            // calling Financial details to get all financial detail.
                            (new GetFinancialDetails()).execute();
                        }
                    }
                }
            }
            return view;

        } catch (Exception ex) {
            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
            return null;
        }
    }

    // to show progress dialog.
    private void showProgressDialog() {
        try {
            // Each call creates a new dialog and replaces the field, so the isShowing check below
            // applies to the new instance.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            // Not cancelable, so it stays up until onPostExecute or onPause dismisses it.
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex) {
            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }

    // to dismiss progress dialog.
    private void dismissProgressDialog() {
        try {
            // The null check covers a dismiss that happens before any dialog was created.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The title is set here instead of in onCreateView, and a missing activity is only
            // logged.
            getActivity().setTitle(getString(R.string.navigation_financial_detail));
        } catch (Exception ex) {
            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onPause() {
        // Only the dialog is dismissed; the task keeps running, and its later dismiss finds
        // nothing showing.
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception ex) {
            Crashlytics.setString(FinancialDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }
}
