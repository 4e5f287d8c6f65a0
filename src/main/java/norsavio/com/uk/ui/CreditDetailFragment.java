/*
 * Shows a user's credit entries grouped by financial year, newest year first, and fills in years
 * that have no local rows from the remote service, caching what it returns. onCreateView inflates
 * the layout, decrypts a key from shared preferences, looks up the login record for the "userid"
 * argument, shows the user's name and starts a local AsyncTask. The task's onPreExecute shows a
 * blocking progress dialog and makes sure the shared GpfServiceClient.token is set. Its
 * doInBackground builds a heading, a title row and credit rows for each year and posts every view
 * onto contentLayout through runOnUiThread. onPostExecute and onPause both close the dialog.
 */
package norsavio.com.uk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.ColorInt;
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are shared between onCreateView and the CreditLoadTask it declares, so the task reads the
 * database handle, layouts and progress dialog set here.
 */
public class CreditDetailFragment extends Fragment {
    /**
     * Apart from userNameView, these fields are reassigned for every inflated heading or row, so
     * at any moment they point only at the most recently built view; each row is filled through
     * them before it is posted for adding.
     */
    TextView userNameView, financialYearView, creditDateView, creditAmountView, creditTreasuryView;

    /**
     * Opened in onCreateView and passed to every DatabaseHelper read and insert made by the task.
     */
    SQLiteDatabase database;
    DatabaseHelper dbHelper;
    FrameLayout rootLayout;
    /**
     * Container that receives every heading, title row and credit row, always added on the UI
     * thread.
     */
    LinearLayout contentLayout;

    /**
     * Replaced with a new dialog on each showProgressDialog call; both dismiss paths check it for
     * null first.
     */
    ProgressDialog progressDialog;

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity());

            // A writable handle is needed because the service path inserts fetched credits.
            database = dbHelper.getWritableDatabase();

            // Inflated without attaching, so it is returned to the framework, which attaches it to
            // the container.
            View view = layoutInflater.inflate(R.layout.fragment_credit, container, false);
            rootLayout = view.findViewById(R.id.rootLayout);

            contentLayout = view.findViewById(R.id.ContentLinearLayout);

            userNameView = view.findViewById(R.id.textViewUserName);

            // Without arguments, or with a missing or empty "userid", the bare layout is returned
            // with no name and no loading.
            if (getArguments() != null) {
                String userId = getArguments().getString("userid");
                if ((userId != null) && (!userId.equals(""))) {

                    String prefName = CryptoUtil.prefsName;

                    // The same private preferences file holds both the encrypted token read here
                    // and the encrypted service token handled in onPreExecute.
                    SharedPreferences preferences = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);

                    String encryptedToken = preferences.getString(CryptoUtil.tokenKey, "");

                    CryptoUtil cryptoUtil = new CryptoUtil();
                    // The decrypted value is the key passed to every database and service call
                    // below; only a non-null, non-empty result lets loading go on.
                    final String key = cryptoUtil.decryptText(encryptedToken, "k" + CryptoUtil.androidId);

                    if ((key != null) && (!key.equals(""))) {

                        // A null map means no matching login record, so nothing beyond the layout
                        // is shown; a missing GpfSeries, GpfNo or Name entry makes the toString
                        // calls below throw, which the outer catch logs before returning null.
                        HashMap<String, String> hashMap = DatabaseHelper.getLoginDetails(userId, key, CryptoUtil.imei, CryptoUtil.androidId, database);

                        if (hashMap != null) {
                            final String gpfSeries = (hashMap.get("GpfSeries")).toString();
                            final String gpfNo = (hashMap.get("GpfNo")).toString();
                            String userName = hashMap.get("Name").toString();

                            // display user name on UI
                            userNameView.setText(userName);

                            // Declared inside onCreateView so it can capture the final locals
                            // gpfSeries, gpfNo, key and layoutInflater; it is a raw AsyncTask, so
                            // parameters and result are plain Objects.
                            class CreditLoadTask extends AsyncTask {

                                final String userSeries = gpfSeries;
                                final String userGpfNo = gpfNo;
                                /**
                                 * This userId shadows the argument of the same name and joins
                                 * series and number with a dash, so series S and number 42 give
                                 * "S-42"; this combined value is the key for both local reads and
                                 * local inserts of credits.
                                 */
                                final String userId = gpfSeries + "-" + gpfNo;
                                final String userKey = key;

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();

                                    // onPreExecute runs on the UI thread, which is why the dialog
                                    // is created here rather than in doInBackground.
                                    showProgressDialog();

                                    // When the shared service token is not set, it is first
                                    // restored from shared preferences. It is decrypted with the
                                    // same "k" + androidId pass phrase that the store below uses
                                    // for encryption.
                                    if (TextUtils.isEmpty(GpfServiceClient.token))
                                        try {
                                            SharedPreferences preferences = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);

                                            String publicKey = preferences.getString(CryptoUtil.publicKeyTag, "");

                                            CryptoUtil cryptoUtil = new CryptoUtil();
                                            GpfServiceClient.token = cryptoUtil.decryptText(publicKey, "k" + CryptoUtil.androidId);

                                        } catch (Exception ex) {
                                            // Each catch in this class stores the exception text
                                            // under the class-name key with Crashlytics, so a
                                            // later failure overwrites the value of an earlier
                                            // one.
                                            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                        }

                                    // The second stage runs only when the token is still empty
                                    // after the preferences step, that is, nothing was stored or
                                    // decryption failed; it happens before doInBackground starts.
                                    try {
                                        if (TextUtils.isEmpty(GpfServiceClient.token))
                                            try {
                                                // Offline, the token is left empty and loading
                                                // continues; only the service path later depends on
                                                // it.
                                                if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                    String result = CryptoUtil.loadPublicKey();
                                                    if (!TextUtils.isEmpty(result)) {
                                                        // keep the loaded key in shared preferences
                                                        GpfServiceClient.token = result;
                                                        SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE).edit();
                                                        prefsEditor.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(GpfServiceClient.token, "k" + CryptoUtil.androidId));
                                                        // commit writes synchronously, so the encrypted
                                                        // token is stored before onPreExecute returns; its
                                                        // boolean result is not checked.
                                                        prefsEditor.commit();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                            }
                                    } catch (Exception ex) {
                                        Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                    }

                                }

                                @Override
                                protected Object doInBackground(Object[] objects) {
                                    try {
                                        // The end year comes from CryptoUtil and the lower bound
                                        // from its baseYear constant, so the range of years shown
                                        // is decided there.
                                        int endYear = CryptoUtil.getFinancialYearEnd();
                                        int startYear = CryptoUtil.baseYear;

                                        // Years run newest first, from getFinancialYearEnd() down to one
                                        // above baseYear. That is endYear - startYear passes, so
                                        // the base year itself is never formatted or loaded. With
                                        // endYear five above baseYear, five years are visited. If
                                        // endYear is not above baseYear, nothing is loaded and
                                        // only the progress dialog opens and closes.
                                        for (int i = 0; i < (endYear - startYear); i++) {

                                            try {
                                                // get list of credit from local db
                                                String financialYear = CryptoUtil.formatFinancialYear((endYear - i), 0);
                                                final ArrayList<HashMap<String, String>> credits = DatabaseHelper.getCredits(userId, financialYear, userKey, CryptoUtil.imei, CryptoUtil.androidId, database);

                                                // A year with at least one cached row is shown from
                                                // the database only and never contacts the service;
                                                // a year with no cached rows goes to the service on
                                                // every load.
                                                if ((credits != null) && (credits.size() > 0)) {
                                                    // year heading
                                                    try {

                                                        // Inflated with a null parent and not attached, so
                                                        // it can be built on the background thread and added
                                                        // to contentLayout later.
                                                        final View yearView = layoutInflater.inflate(R.layout.latout_financial_year, null, false);
                                                        financialYearView = yearView.findViewById(R.id.textViewFinancialYear);
                                                        financialYearView.setText(financialYear);
                                                        // Posts run on the UI thread in the order they are
                                                        // posted, so the heading, title row and credit rows
                                                        // of one year appear in that order and before the
                                                        // next year's views.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(yearView);
                                                            }
                                                        });

                                                        // display title row, but just once
                                                        try {
                                                            // The title row reuses the credit row layout and
                                                            // fills its three columns with label strings, so
                                                            // labels and values line up column by column.
                                                            final View detailView = layoutInflater.inflate(R.layout.layout_credit_detail, null, false);

                                                            creditAmountView = detailView.findViewById(R.id.textViewCreditAmount);
                                                            creditTreasuryView = detailView.findViewById(R.id.textViewCreditTreasury);
                                                            creditDateView = detailView.findViewById(R.id.textViewCreditDate);

                                                            creditDateView.setText(R.string.text_credit_date);
                                                            creditAmountView.setText(R.string.text_credit_amount);
                                                            creditTreasuryView.setText(R.string.text_Treasury);

                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    contentLayout.addView(detailView);
                                                                }
                                                            });

                                                            // display list of credit on UI
                                                            for (HashMap<String, String> credit : credits) {
                                                                try {
                                                                    final View creditView = layoutInflater.inflate(R.layout.layout_credit_detail, null, false);

                                                                    creditAmountView = creditView.findViewById(R.id.textViewCreditAmount);
                                                                    creditTreasuryView = creditView.findViewById(R.id.textViewCreditTreasury);
                                                                    creditDateView = creditView.findViewById(R.id.textViewCreditDate);

                                                                    // Rows come from the database as maps keyed
                                                                    // CreditDate, Amount, Category and Treasury; a
                                                                    // missing key throws here, the catch below skips
                                                                    // that row and the remaining rows still show.
                                                                    String creditDate = (credit.get("CreditDate")).toString().trim();
                                                                    String amount = (credit.get("Amount")).toString().trim();
                                                                    String category = (credit.get("Category")).toString().trim();
                                                                    String treasury = (credit.get("Treasury")).toString().trim();

                                                                    // Date and category share one cell, separated by a
                                                                    // line break.
                                                                    creditDateView.setText(creditDate + "\n" + category);
                                                                    creditAmountView.setText(amount);
                                                                    creditTreasuryView.setText(treasury);

                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            contentLayout.addView(creditView);
                                                                        }
                                                                    });

                                                                } catch (Exception ex) {
                                                                    Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                        }
                                                    } catch (Exception ex) {
                                                        Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                    }
                                                } else {
                                                    // Network availability is checked again for each
                                                    // year without cached rows, so one load can fetch
                                                    // some years and hit the offline branch for others.
                                                    if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {

                                                        GpfServiceClient gpfServiceClient = new GpfServiceClient();
                                                        // Each returned array holds date, amount, category
                                                        // and treasury at indexes 0 to 3, as read below.
                                                        final String[][] serverCredits = gpfServiceClient.getCreditDetails(userSeries, financialYear, userGpfNo, userKey, CryptoUtil.imei, CryptoUtil.androidId);

                                                        // A null result shows nothing for the year and
                                                        // caches nothing; a non-null empty array still shows
                                                        // the heading and title row with no credit rows.
                                                        if (serverCredits != null) {
                                                            // year heading
                                                            try {
                                                                final View yearView = layoutInflater.inflate(R.layout.latout_financial_year, null, false);
                                                                financialYearView = yearView.findViewById(R.id.textViewFinancialYear);
                                                                financialYearView.setText(financialYear);
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        contentLayout.addView(yearView);
                                                                    }
                                                                });

                                                                // display title row, but just once
                                                                final View detailView = layoutInflater.inflate(R.layout.layout_credit_detail, null, false);

                                                                creditAmountView = detailView.findViewById(R.id.textViewCreditAmount);
                                                                creditTreasuryView = detailView.findViewById(R.id.textViewCreditTreasury);
                                                                creditDateView = detailView.findViewById(R.id.textViewCreditDate);

                                                                creditDateView.setText(R.string.text_credit_date);
                                                                creditAmountView.setText(R.string.text_credit_amount);
                                                                creditTreasuryView.setText(R.string.text_Treasury);

                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        contentLayout.addView(detailView);
                                                                    }
                                                                });

                                                                // display list of credits on UI
                                                                for (String[] credit : serverCredits) {
                                                                    try {
                                                                        // Null entries in the result are skipped without a
                                                                        // row or a cache insert.
                                                                        if (credit != null) {

                                                                            try {
                                                                                final View creditView = layoutInflater.inflate(R.layout.layout_credit_detail, null, false);

                                                                                creditAmountView = creditView.findViewById(R.id.textViewCreditAmount);
                                                                                creditTreasuryView = creditView.findViewById(R.id.textViewCreditTreasury);
                                                                                creditDateView = creditView.findViewById(R.id.textViewCreditDate);

                                                                                String creditDate = (credit[0]).toString().trim();
                                                                                // The amount is parsed and formatted with two
                                                                                // decimals in the device's default locale, so "1500"
                                                                                // becomes "1500.00"; a value that is not a number
                                                                                // throws, and the catch below skips both the row and
                                                                                // its insert.
                                                                                String amount = String.format("%.2f", Double.parseDouble((credit[1]).toString())).trim();
                                                                                String category = (credit[2]).toString().trim();
                                                                                String treasury = (credit[3]).toString().trim();

                                                                                creditDateView.setText(creditDate + "\n" + category);
                                                                                creditAmountView.setText(amount);
                                                                                creditTreasuryView.setText(treasury);

                                                                                // add credit data to local db
                                                                                DatabaseHelper.insertCredit(userId, financialYear, creditDate, amount, category, treasury, userKey, CryptoUtil.imei, CryptoUtil.androidId, database);

                                                                                // The row is added only after the insert succeeds,
                                                                                // so an insert failure also keeps the row off the
                                                                                // screen for this load.
                                                                                getActivity().runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        contentLayout.addView(creditView);
                                                                                    }
                                                                                });
                                                                            } catch (Exception ex) {
                                                                                Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                                            }
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                                    }
                                                                }
                                                            } catch (Exception ex) {
                                                                Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                                            }
                                                        }
                                                    } else {
                                                        // Reached when the year has no cached rows and no
                                                        // network; a snackbar is built and shown for each
                                                        // such year, with colors taken from NetworkChecker's
                                                        // application context.
                                                        @ColorInt int actionColor = ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red);
                                                        @ColorInt int textColor = ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White);
                                                        final Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                                        snackbar.setActionTextColor(actionColor);
                                                        View snackbarView = snackbar.getView();
                                                        // The snackbar's own text view is looked up by its
                                                        // design library id so its text color can be set to
                                                        // white.
                                                        TextView tv = snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                                                        tv.setTextColor(textColor);
                                                        snackbar.show();
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                // Failures are caught per year, so one year's error
                                                // is logged and the loop moves on to the next year.
                                                Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                            }
                                        }
                                    } catch (Exception ex) {
                                        Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
                                    }

                                    // The result is not used; onPostExecute only closes the
                                    // dialog.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Object o) {
                                    super.onPostExecute(o);

                                    // Runs on the UI thread after every year has been visited,
                                    // whether years loaded, failed or were skipped offline.
                                    dismissProgressDialog();
                                }
                            }

                            // A new task is started on each onCreateView call that gets this far.
                            CreditLoadTask creditLoadTask = new CreditLoadTask();
                            creditLoadTask.execute();
                        }
                    }
                }
            }

            return view;
        } catch (Exception ex) {
            // On any exception the failure is logged and null is returned instead of the view, so
            // the fragment shows no content.
            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
        }

        return null;
    }

    /**
     * A fresh dialog is built on each call and stored in the field, replacing any earlier
     * reference; setCancelable(false) keeps back presses from closing it while loading.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);

            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception ex) {
            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }

    /**
     * The null check covers the case where showProgressDialog failed before assigning the field.
     */
    private void dismissProgressDialog() {
        if ((progressDialog != null) && (progressDialog.isShowing()))
            progressDialog.dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // set proper title for current ui
            getActivity().setTitle(getString(R.string.navigation_credit_detail));
        } catch (Exception ex) {
            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onPause() {
        // Closing here keeps the dialog from outliving the paused screen; the task keeps running,
        // and its later onPostExecute finds the dialog no longer showing and does nothing.
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ex) {
            Crashlytics.setString(CreditDetailFragment.class.getSimpleName().toString(), ex.toString());
        }
    }
}
