/*
 * Shows the months recorded as missing for one GPF account in the current financial year.
 * onCreateView reads the user id from the arguments and decrypts the stored token. It then looks
 * up the login row for the series, number and name, and starts a local AsyncTask. That task's
 * onPreExecute shows a progress dialog and fills the static GpfServiceClient.token if it is empty.
 * Its doInBackground takes the months from the database, or from the service when none are stored,
 * and its onPostExecute hides the dialog. Rows are inflated on the background thread and appended
 * to contentLayout through runOnUiThread, so they appear in the order they are queued.
 */
package norsavio.com.uk.ui;

import android.app.ProgressDialog;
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

import java.util.ArrayList;
import java.util.HashMap;

public class MissingFragment extends Fragment {
    /**
     * financialYearView and missingMonthView are reassigned for every row built in doInBackground,
     * so afterwards they hold only the views of the last row built.
     */
    TextView financialYearView;
    TextView missingMonthView;
    TextView nameView;
    LinearLayout contentLayout;
    FrameLayout rootLayout;
    /**
     * Null until the task's onPreExecute calls showProgress; replaced by a new dialog on each call
     * and dismissed by hideProgress or onPause.
     */
    ProgressDialog progressDialog;
    /**
     * Opened once in each onCreateView and handed to every DatabaseHelper call, including those
     * made from the background thread.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * Returns the inflated layout even when the arguments, user id, token or login row are absent;
     * the name and the rows then stay empty. Only an exception while opening the database or
     * inflating the layout makes it return null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity());
            database = dbHelper.getWritableDatabase();
            view = inflater.inflate(R.layout.fragment_missing, container, false);
            rootLayout = view.findViewById(R.id.rootLayout);
            contentLayout = view.findViewById(R.id.ContentLinearLayout);
            nameView = view.findViewById(R.id.textViewUserName);

            // Without arguments the task is never started, so no progress dialog is shown and no
            // rows are added.
            if (this.getArguments() != null) {
                try {
                    String userId = this.getArguments().getString("userid");
                    if (!userId.equals("") && userId != null) {
                        SharedPreferences pref = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0);
                        // The token is kept encrypted in preferences under tokenKey, with the
                        // key "k" plus androidId.
                        String token = new CryptoUtil().decryptText(pref.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);
                        if (!token.equals("") && token != null) {
                            // The login row is matched on user id, decrypted token and the
                            // device's imei and androidId; a null result leaves the name blank and
                            // starts no task.
                            HashMap<String, String> loginMap = DatabaseHelper.getLoginDetails(userId, token, CryptoUtil.imei, CryptoUtil.androidId, database);
                            if (loginMap != null) {
                                // GpfSeries, GpfNo and Name must all be in the map: a missing one
                                // throws on toString, the catch below logs it, and the task is not
                                // started.
                                String series = loginMap.get("GpfSeries").toString();
                                String gpfNumber = loginMap.get("GpfNo").toString();
                                String userNameDisplay = loginMap.get("Name").toString();
                                nameView.setText(userNameDisplay);
                                // A local class so it can use inflater, series, gpfNumber and
                                // token directly from this method.
                                class MissingLoadTask extends AsyncTask {
                                    /**
                                     * Runs on the UI thread before doInBackground, so the dialog
                                     * is up before the first row is queued. The static token is
                                     * filled only while it is empty, so after one successful load
                                     * this block does nothing.
                                     */
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        showProgress();
                                        if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                            try {
                                                SharedPreferences pref = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0);
                                                // The copy saved under publicKeyTag is tried first;
                                                // a decryption error is only logged and leaves the
                                                // token empty for the network step below.
                                                GpfServiceClient.token = new CryptoUtil().decryptText(pref.getString(CryptoUtil.publicKeyTag, ""), "k" + CryptoUtil.androidId);
                                            } catch (Exception en) {
                                                Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), en.toString());
                                            }
                                            // When the token is still empty, a key is fetched only
                                            // if the network is up. It is stored encrypted with
                                            // the same "k" + androidId key, so a later load finds
                                            // it in preferences.
                                            if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                                try {
                                                    if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                        String publicKey = CryptoUtil.loadPublicKey();
                                                        if (!TextUtils.isEmpty(publicKey)) {
                                                            GpfServiceClient.token = publicKey;
                                                            SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0).edit();
                                                            prefEditor.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(publicKey, "k" + CryptoUtil.androidId));
                                                            // commit writes the preference synchronously and
                                                            // blocks until it is stored.
                                                            prefEditor.commit();
                                                        }
                                                    }
                                                } catch (Exception ect) {
                                                    Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), ect.toString());
                                                }
                                            }
                                        }
                                    }

                                    /**
                                     * Always returns null; the rows posted to contentLayout are
                                     * the only output. Every exception is logged and swallowed, so
                                     * onPostExecute still runs and hides the dialog.
                                     */
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        try {
                                            // Only the current financial year is queried. The same year is
                                            // also stored with every fetched entry.
                                            String financialYear = CryptoUtil.formatFinancialYear(CryptoUtil.getFinancialYearEnd(), 0);
                                            // Cache key joining series and number with a dash,
                                            // e.g. series "AB" and number "123" give "AB-123".
                                            String key = series + "-" + gpfNumber;
                                            String[] missingMonths = null;
                                            // The account's stored months of this year are shown
                                            // and the service is not called.
                                            ArrayList<String> missingMonthList = DatabaseHelper.getMissingMonths(key, financialYear, CryptoUtil.imei, CryptoUtil.androidId, database);
                                            // A null or empty list counts as nothing stored and
                                            // leads to the service call in the else branch.
                                            if (missingMonthList != null && missingMonthList.size() > 0) {
                                                try {
                                                    // The header row is inflated and filled on this
                                                    // background thread; only addView is posted to the
                                                    // UI thread.
                                                    View innerView = inflater.inflate(R.layout.latout_financial_year, null, false);
                                                    financialYearView = innerView.findViewById(R.id.textViewFinancialYear);
                                                    financialYearView.setText(R.string.text_missing_month);
                                                    // Posted Runnables run in the order they are queued,
                                                    // so the header lands above the month rows posted
                                                    // after it.
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            contentLayout.addView(innerView);
                                                        }
                                                    });
                                                    // One row per stored month, added in the order the
                                                    // list returns them.
                                                    for (String missing : missingMonthList) {
                                                        View innerMissingView = inflater.inflate(R.layout.layout_missing_details, null, false);
                                                        missingMonthView = innerMissingView.findViewById(R.id.textViewMissingMonth);
                                                        missingMonthView.setText(missing);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(innerMissingView);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception ec) {
                                                    Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), ec.toString());
                                                }
                                            } else {
                                                try {
                                                    // Offline, no rows are added and only the snackbar
                                                    // below is shown.
                                                    if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                        GpfServiceClient client = new GpfServiceClient();
                                                        missingMonths = client.getMissingDetails(series, financialYear, gpfNumber, token, CryptoUtil.imei, CryptoUtil.androidId);
                                                        // A null answer becomes a one-item array holding the
                                                        // no-data text. The user then sees a single row, and
                                                        // that text is stored through insertMissing like a
                                                        // real month.
                                                        if (missingMonths == null) {
                                                            missingMonths = new String[1];
                                                            missingMonths[0] = getString(R.string.text_missing_no_data_found);
                                                        }
                                                        if (missingMonths != null) {
                                                            try {
                                                                View innerView = inflater.inflate(R.layout.latout_financial_year, null, false);
                                                                financialYearView = innerView.findViewById(R.id.textViewFinancialYear);
                                                                financialYearView.setText(R.string.text_missing_month);
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        contentLayout.addView(innerView);
                                                                    }
                                                                });
                                                                // Each entry is written to the database before its
                                                                // row is posted. The catch sits outside the loop, so
                                                                // one failing entry ends it, and the later entries
                                                                // are neither stored nor shown.
                                                                for (String info : missingMonths) {
                                                                    View innerMissingView = inflater.inflate(R.layout.layout_missing_details, null, false);
                                                                    missingMonthView = innerMissingView.findViewById(R.id.textViewMissingMonth);
                                                                    missingMonthView.setText(info);
                                                                    DatabaseHelper.insertMissing(key, financialYear, info, token, CryptoUtil.imei, CryptoUtil.androidId, database);

                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            contentLayout.addView(innerMissingView);
                                                                        }
                                                                    });
                                                                }
                                                            } catch (Exception ed) {
                                                                Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), ed.toString());
                                                            }
                                                        }
                                                    } else {
                                                        // The snackbar is anchored to rootLayout, with red
                                                        // action text and white message text; colours are
                                                        // resolved through NetworkChecker.appContext.
                                                        Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                                        snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red));
                                                        View sbView = snackbar.getView();
                                                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                        textView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                                                        snackbar.show();
                                                    }
                                                } catch (Exception ea) {
                                                    Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), ea.toString());
                                                }
                                            }
                                        } catch (Exception e) {
                                            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
                                        }
                                        return null;
                                    }

                                    /**
                                     * Runs on the UI thread once doInBackground returns, including
                                     * after a logged failure, so the dialog is always dismissed
                                     * here if still showing.
                                     */
                                    @Override
                                    protected void onPostExecute(Object o) {
                                        super.onPostExecute(o);
                                        hideProgress();
                                    }
                                }
                                // A new task starts on every onCreateView, so returning to this
                                // fragment builds the rows again, from the database or the
                                // service.
                                MissingLoadTask missingLoadTask = new MissingLoadTask();
                                missingLoadTask.execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
                }
            }
        } catch (Exception e) {
            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
            return null;
        }
        return view;
    }

    /**
     * Builds a fresh dialog each time and overwrites the field. The user cannot cancel it, so it
     * stays until hideProgress or onPause dismisses it.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Does nothing when no dialog was ever created or it is already gone, e.g. after onPause
     * dismissed it while the task was still running.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Sets the activity title once the view exists; any failure is only logged.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getActivity().setTitle(getString(R.string.navigation_missing_detail));
        } catch (Exception e) {
            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Dismisses the dialog when the fragment pauses. The task keeps running, and its onPostExecute
     * then finds nothing showing and skips the dismiss.
     */
    @Override public void onPause() {
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e){
            Crashlytics.setString(MissingFragment.class.getSimpleName().toString(), e.toString());
        }
    }
}
