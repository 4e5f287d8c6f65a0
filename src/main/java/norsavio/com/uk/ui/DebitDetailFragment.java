/*
 * Shows one member's debit records. onCreateView opens the shared database and reads a "userid"
 * argument. It decrypts a saved token and looks up the member's series, number and name, then
 * starts DebitLoadTask. That task shows a progress dialog and makes sure the static
 * GpfServiceClient.token is set. It then lists cached debit rows stored under a "series-number"
 * key. When none are cached, it fetches rows for the current financial year from the service,
 * stores each one and lists it. Without data or network it shows a "no data" view instead. Each
 * failure is recorded with Crashlytics.setString and swallowed, so the screen degrades rather than
 * crashing.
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
import norsavio.com.uk.soap.GpfServiceClient;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.NetworkChecker;

import java.util.HashMap;

public class DebitDetailFragment extends Fragment {

    /**
     * Opened in onCreateView and read later by DebitLoadTask on its worker thread for both cache
     * reads and inserts.
     */
    SQLiteDatabase database = null;
    DatabaseHelper databaseHelper = null;
    /**
     * Anchor for the offline Snackbar; contentLayout is the container that receives one inflated
     * row view per debit.
     */
    FrameLayout rootLayout;
    LinearLayout contentLayout;
    TextView userNameView;
    TextView financialYearView;
    TextView voucherView;
    TextView withdrawalView;
    TextView debitTypeView;
    TextView treasuryView;
    TextView monthView;
    TextView missingMonthView;
    /**
     * Replaced with a new dialog on every showProgressDialog call; dismissProgressDialog and
     * onPause act on whichever dialog was stored last.
     */
    ProgressDialog progressDialog;

    /**
     * Returns null if the database cannot be opened or inflation fails. Otherwise it returns the
     * inflated view at once, while the debit rows arrive later from the background task.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        /*********************************
        * Database open
        * *******************************/
        try {
            // Gain access to database
            databaseHelper = DatabaseHelper.getInstance(getActivity());
            // getWritableDatabase may throw, for example when storage is unavailable; the catch
            // below then returns null, so the fragment has no view at all.
            database = databaseHelper.getWritableDatabase();
        } catch (Exception e) {
            // Crashlytics.setString stores the exception text as a custom key named after this
            // class; it does not throw or rethrow, so execution continues to the return.
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
            return null;
        }

        try {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_debit, container, false);
            rootLayout = view.findViewById(R.id.rootLayout);
            contentLayout = view.findViewById(R.id.ContentLinearLayout);
            userNameView = view.findViewById(R.id.textViewUserName);

            try {
                if (getArguments() != null) {
                    // The caller must put a non-empty "userid" string in the arguments. Without it
                    // the layout is still shown, but with no name and no debit rows.
                    String _userId = getArguments().getString("userid");
                    if (_userId != null && !_userId.equals("")){
                        // Get token from SharedPreferences
                        SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                        CryptoUtil crypto = new CryptoUtil();
                        // The token is read under CryptoUtil.tokenKey and decrypted with the key
                        // "k" followed by CryptoUtil.androidId, the same key pattern used when
                        // values are written to these preferences.
                        final String _token = crypto.decryptText(prefs.getString(CryptoUtil.tokenKey, ""), "k"+CryptoUtil.androidId);
                        if (!_token.equals("") && _token != null) {
                            // The token, IMEI and device id are passed along with the user id. A
                            // null result skips the task entirely, leaving an empty list with no
                            // dialog.
                            HashMap<String, String> detailsDictionary = DatabaseHelper.getLoginDetails(_userId, _token, CryptoUtil.imei, CryptoUtil.androidId, database);
                            if (detailsDictionary != null) {
                                // A missing "GpfSeries", "GpfNo" or "Name" key makes toString
                                // throw NullPointerException. The outer catch handles it, so the
                                // task is never started.
                                final String _gpfSeries = detailsDictionary.get("GpfSeries").toString();
                                final String _gpfNo = detailsDictionary.get("GpfNo").toString();
                                // Safe to set directly here because onCreateView runs on the main
                                // thread.
                                userNameView.setText(detailsDictionary.get("Name").toString());

                                // The local class reads the final locals _gpfSeries, _gpfNo and
                                // _token, and also the inflater, which is why they are declared
                                // final.
                                class DebitLoadTask extends AsyncTask {
                                    /**
                                     * Runs on the main thread before doInBackground, so the dialog
                                     * is visible and the service token is resolved before any
                                     * request is built.
                                     */
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        try {
                                            showProgressDialog();
                                            // GpfServiceClient.token is static and shared. Once
                                            // one screen has set it, later tasks skip both the
                                            // preference read and the network load.
                                            if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                                // Get token from standard preferences
                                                try {
                                                    SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                                    CryptoUtil crypto = new CryptoUtil();
                                                    // The first fallback is the value saved under
                                                    // CryptoUtil.publicKeyTag, decrypted with the same
                                                    // device-bound key as the user token.
                                                    GpfServiceClient.token = crypto.decryptText(prefs.getString(CryptoUtil.publicKeyTag, ""), "k"+CryptoUtil.androidId);
                                                } catch (Exception e) {
                                                    Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                }
                                                // This is still empty when nothing was saved or
                                                // decryption failed, so the server is tried next.
                                                if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                                    // Load the token from the server if the network is available
                                                    try {
                                                        if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable())
                                                        {
                                                            // Only a non-empty result is kept and saved. An
                                                            // empty or null value leaves GpfServiceClient.token
                                                            // empty, and the next task will try again.
                                                            String token = CryptoUtil.loadPublicKey();
                                                            if (!TextUtils.isEmpty(token))
                                                            {
                                                                GpfServiceClient.token = token;
                                                                // Save token in preferences
                                                                SharedPreferences prefs = getActivity().getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                                                SharedPreferences.Editor editor = prefs.edit();
                                                                CryptoUtil crypto = new CryptoUtil();
                                                                // The value is stored encrypted under publicKeyTag,
                                                                // so the preference lookup above finds it on the
                                                                // next run without a network call.
                                                                editor.putString(CryptoUtil.publicKeyTag, crypto.encryptText(token, "k"+CryptoUtil.androidId));
                                                                // commit writes synchronously and returns only after
                                                                // the value is persisted, keeping the save finished
                                                                // before onPreExecute returns.
                                                                editor.commit();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                        }
                                    }

                                    /**
                                     * Runs on a worker thread. It shows the cache if it holds
                                     * anything, otherwise the server result, otherwise a "no data"
                                     * view. It always returns null, which onPostExecute ignores.
                                     */
                                    @Override
                                    protected Object doInBackground(Object[] params) {

                                        try {
                                            // This year string is used only in the server request
                                            // below. Cached rows carry their own month and compute
                                            // their year from it.
                                            String _currentFinancialYear = CryptoUtil.formatFinancialYear(CryptoUtil.getFinancialYearEnd(), 0);
                                            // This is the cache key, for example series "A" and
                                            // number "123" give "A-123". It must match the key
                                            // passed to insertDebit below, or stored rows
                                            // are never found again.
                                            String _seriesNo = _gpfSeries + "-" + _gpfNo;

                                            // Show the details stored in the database, if any
                                            String[][] storedDetails = DatabaseHelper.getDebits(_seriesNo, _token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                            // Any non-empty cached result ends the task after
                                            // rendering, even if every row fails to parse. The
                                            // server is then never asked for this series-number
                                            // key.
                                            if (storedDetails != null && storedDetails.length > 0) {
                                                for (String[] row : storedDetails) {
                                                    // A null row is skipped so one bad entry does not
                                                    // stop the rest of the list.
                                                    if (row == null) {
                                                        continue;
                                                    }
                                                    try {
                                                        // Inflated with a null parent, so the row is built
                                                        // detached and only attached when added to
                                                        // contentLayout on the main thread.
                                                        final View detailView = inflater.inflate(R.layout.layout_debit_details, null, false);
                                                        // These fields are reassigned for every row. After
                                                        // the loop they only refer to the last row's views,
                                                        // so each row's text must be set inside this
                                                        // iteration.
                                                        financialYearView = detailView.findViewById(R.id.textViewFinancialYear);
                                                        voucherView = detailView.findViewById(R.id.textViewVoucher);
                                                        withdrawalView = detailView.findViewById(R.id.textViewWithdrawal);
                                                        debitTypeView = detailView.findViewById(R.id.textViewDebitType);
                                                        treasuryView = detailView.findViewById(R.id.textViewDebitTreasury);
                                                        monthView = detailView.findViewById(R.id.textViewDebitMonth);
                                                        // Each row needs at least five entries in the order
                                                        // voucher, withdrawal, month, debit type, treasury.
                                                        // A shorter row throws
                                                        // ArrayIndexOutOfBoundsException, and the catch
                                                        // below skips just that row.
                                                        String _voucher = row[0].toString();
                                                        String _withdrawal = row[1].toString();
                                                        String _month = row[2].toString();
                                                        String _debitType = row[3].toString();
                                                        String _treasury = row[4].toString();
                                                        // The month must look like "a/b" with two integer
                                                        // parts, month then year. For example "3/2020" gives
                                                        // formatFinancialYear(2020, 3). A non-numeric or missing part throws, and
                                                        // only this row is skipped.
                                                        String _financialYear = CryptoUtil.formatFinancialYear(Integer.parseInt(_month.split("/")[1].toString()),
                                                                Integer.parseInt(_month.split("/")[0].toString()));
                                                        financialYearView.setText(_financialYear);
                                                        voucherView.setText(_voucher);
                                                        withdrawalView.setText(_withdrawal);
                                                        debitTypeView.setText(_debitType);
                                                        treasuryView.setText(_treasury);
                                                        monthView.setText(_month);
                                                        // View hierarchy changes must happen on the main
                                                        // thread, so the add is posted there. If the
                                                        // fragment has been detached, getActivity() returns
                                                        // null and the row is dropped through the catch.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(detailView);
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                    }
                                                }
                                                // Returning here skips the server branch;
                                                // onPostExecute still runs and dismisses the dialog.
                                                return null;
                                            }

                                            // Nothing stored: load the details from the server and store them
                                            if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                // The service is asked for series, current financial
                                                // year and number, in that argument order, plus the
                                                // same token and device identifiers used for the
                                                // local lookups.
                                                String[][] serverDetails = new GpfServiceClient().getDebitDetails(_gpfSeries, _currentFinancialYear, _gpfNo, _token, CryptoUtil.imei, CryptoUtil.androidId);
                                                // A null response shows the "no data" view. An empty
                                                // array adds no rows and no "no data" view, so the
                                                // list stays blank.
                                                if (serverDetails != null) {
                                                    for (String[] row : serverDetails) {
                                                        if (row == null) {
                                                            continue;
                                                        }
                                                        try {
                                                            final View detailView = inflater.inflate(R.layout.layout_debit_details, null, false);
                                                            financialYearView = detailView.findViewById(R.id.textViewFinancialYear);
                                                            voucherView = detailView.findViewById(R.id.textViewVoucher);
                                                            withdrawalView = detailView.findViewById(R.id.textViewWithdrawal);
                                                            debitTypeView = detailView.findViewById(R.id.textViewDebitType);
                                                            treasuryView = detailView.findViewById(R.id.textViewDebitTreasury);
                                                            monthView = detailView.findViewById(R.id.textViewDebitMonth);
                                                            String _voucher = row[0].toString();
                                                            String _withdrawal = row[1].toString();
                                                            String _month = row[2].toString();
                                                            String _debitType = row[3].toString();
                                                            String _treasury = row[4].toString();
                                                            // The row is stored before its month is parsed. A
                                                            // row whose month fails to parse is still cached,
                                                            // though it is not shown now or when read back from
                                                            // the cache later.
                                                            DatabaseHelper.insertDebit(_voucher, _withdrawal, _debitType, _seriesNo, _treasury, _month, _token,
                                                                    CryptoUtil.imei, CryptoUtil.androidId, database);
                                                            // The year is derived here, after the insert, the
                                                            // same way as in the cache branch.
                                                            String _financialYear = CryptoUtil.formatFinancialYear(Integer.parseInt(_month.split("/")[1].toString()),
                                                                    Integer.parseInt(_month.split("/")[0].toString()));
                                                            financialYearView.setText(_financialYear);
                                                            voucherView.setText(_voucher);
                                                            withdrawalView.setText(_withdrawal);
                                                            debitTypeView.setText(_debitType);
                                                            treasuryView.setText(_treasury);
                                                            monthView.setText(_month);
                                                            // As in the cache branch, the finished row view is
                                                            // posted to the main thread for attachment.
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    contentLayout.addView(detailView);
                                                                }
                                                            });
                                                        } catch (Exception e) {
                                                            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                        }
                                                    }
                                                } else {
                                                    try {
                                                        // A separate layout with a single text line is used
                                                        // to say that no debit data was found.
                                                        final View missingView = inflater.inflate(R.layout.layout_missing_details, null, false);
                                                        missingMonthView = missingView.findViewById(R.id.textViewMissingMonth);
                                                        missingMonthView.setText(getString(R.string.text_missing_no_data_found));
                                                        // Posted to the main thread like the row views;
                                                        // getActivity() being null ends up in the catch
                                                        // below.
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(missingView);
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                    }
                                                }
                                            } else {
                                                // The offline case shows both the "no data" line and
                                                // a long Snackbar explaining that there is no
                                                // internet connection.
                                                try {
                                                    final View missingView = inflater.inflate(R.layout.layout_missing_details, null, false);
                                                    missingMonthView = missingView.findViewById(R.id.textViewMissingMonth);
                                                    missingMonthView.setText(getString(R.string.text_missing_no_data_found));
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            contentLayout.addView(missingView);
                                                        }
                                                    });
                                                    // Anchored on rootLayout. Snackbar.make searches
                                                    // upward from that view for a suitable parent to
                                                    // attach to.
                                                    Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                                    // Colors are resolved through
                                                    // NetworkChecker.appContext rather than
                                                    // getActivity(), so they do not depend on the
                                                    // fragment still being attached.
                                                    snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red));
                                                    ((TextView) snackbar.getView().findViewById(R.id.snackbar_text))
                                                            .setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                                                    snackbar.show();
                                                } catch (Exception e) {
                                                    Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                                }
                                            }

                                        } catch (Exception e) {
                                            // Catches anything the branches above do not, such as
                                            // a failing cache read or service call, so the task
                                            // still returns and the dialog is dismissed.
                                            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
                                        }

                                        return null;
                                    }

                                    /**
                                     * Runs on the main thread after doInBackground returns,
                                     * whichever branch was taken.
                                     */
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        dismissProgressDialog();
                                    }
                                }

                                // Built only after the login details are found. On API 11 and
                                // later, execute() queues it on AsyncTask's shared serial
                                // executor, with an empty params array.
                                DebitLoadTask debitLoadTask = new DebitLoadTask();
                                debitLoadTask.execute();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A failure while reading arguments, preferences or login details still lets the
                // inflated layout be returned, just without a name or rows.
                Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
            }

            // Returned before the background task finishes; rows are appended to contentLayout as
            // they are built.
            return view;
        } catch (Exception e) {
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
            return null;
        }
    }

    /**
     * Non-cancelable, so the back key does not hide it; it closes only through
     * dismissProgressDialog or onPause.
     */
    private void showProgressDialog() {
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Null-checked because a failed showProgressDialog can leave no dialog stored.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * The activity title is set here, after the view exists, and a detached fragment's failure is
     * only recorded.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getActivity().setTitle(getString(R.string.navigation_debit_detail));
        } catch (Exception e) {
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Closes the dialog when the screen is left so it does not outlive its window. The task keeps
     * running, and its later dismiss call finds the dialog no longer showing and does nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Crashlytics.setString(DebitDetailFragment.class.getSimpleName().toString(), e.toString());
        }
    }
}
