/*
 * Shows a GPF account's details and a table of interest rates, one row per financial year.
 * onCreateView fills the series, number, name, PIN, DDO and treasury fields from the stored login
 * row, then starts a local AsyncTask. Its onPreExecute shows a progress dialog and fills the
 * static GpfServiceClient.token if it is empty. Its doInBackground walks the years from the newest
 * back, taking each rate from the database or, when none is stored, from the service, which is
 * then stored. Its onPostExecute hides the dialog. Rows are built on the background thread and
 * appended to contentLayout through runOnUiThread in loop order.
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

import java.util.HashMap;

public class SummaryFragment extends Fragment {

    /**
     * rootLayout anchors the offline snackbar; contentLayout receives the header and one row per
     * year.
     */
    FrameLayout rootLayout;
    /**
     * Null until onPreExecute calls showProgress; replaced by a new dialog on every call and
     * dismissed by hideProgress or onPause.
     */
    ProgressDialog progressDialog;
    LinearLayout contentLayout;
    /**
     * Opened once in each onCreateView and passed to every DatabaseHelper call, including those
     * made on the background thread.
     */
    DatabaseHelper dbHelper;
    SQLiteDatabase database;

    /**
     * Returns the inflated layout even when the arguments, user id, token or login row are
     * missing, leaving the detail fields and the table empty. It returns null only when opening
     * the database or inflating the layout throws.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            dbHelper = DatabaseHelper.getInstance(getActivity());
            database = dbHelper.getWritableDatabase();
            view = inflater.inflate(R.layout.fragment_summary, container, false);
            rootLayout = view.findViewById(R.id.rootLayout);
            TextView textViewUserName = view.findViewById(R.id.textViewUserName);
            TextView textViewGpfSeries = view.findViewById(R.id.textViewGpfSeries);
            TextView textViewGpfNumber = view.findViewById(R.id.textViewGpfNumber);
            TextView textViewGpfPin = view.findViewById(R.id.textViewGpfPin);
            TextView textViewTreasury = view.findViewById(R.id.textViewTreasury);
            TextView textViewDdo = view.findViewById(R.id.textViewDdo);
            contentLayout = view.findViewById(R.id.ContentLinearLayout);
            // Without arguments no lookup is made and no task starts, so no progress dialog
            // appears.
            if (this.getArguments() != null) {
                try {
                    String userId = this.getArguments().getString("userid");
                    if (!userId.equals("") && userId != null) {
                        SharedPreferences pref = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0);
                        // The token is kept encrypted in preferences under tokenKey, with the
                        // key "k" plus androidId. If nothing is stored, the empty default is
                        // passed in.
                        String token = new CryptoUtil().decryptText(pref.getString(CryptoUtil.tokenKey, ""), "k" + CryptoUtil.androidId);
                        if (!token.equals("") && token != null) {
                            // The login row is matched on user id, decrypted token and the
                            // device's imei and androidId; a null result leaves every field blank
                            // and starts no task.
                            HashMap<String, String> loginMap = DatabaseHelper.getLoginDetails(userId, token, CryptoUtil.imei, CryptoUtil.androidId, database);
                            if (loginMap != null) {
                                // GpfSeries, GpfNo, Name, GpfPin, DDO and Treasury must all be
                                // present. A missing one throws on toString and the catch below
                                // logs it. Fields set before it keep their text, e.g. a missing
                                // Name leaves number and series filled, and no task starts.
                                String series = loginMap.get("GpfSeries").toString();
                                String gpfNumber = loginMap.get("GpfNo").toString();
                                textViewGpfNumber.setText(gpfNumber);
                                textViewGpfSeries.setText(series);
                                String userNameDisplay = loginMap.get("Name").toString();
                                textViewUserName.setText(userNameDisplay);
                                String gpfPin = loginMap.get("GpfPin").toString();
                                textViewGpfPin.setText(gpfPin);
                                String ddo = loginMap.get("DDO").toString();
                                textViewDdo.setText(ddo);
                                String treasury = loginMap.get("Treasury").toString();
                                textViewTreasury.setText(treasury);
                                // A local class so it can use inflater, series, gpfNumber and
                                // token directly from this method.
                                class SummaryLoadTask extends AsyncTask {
                                    /**
                                     * Runs on the UI thread before doInBackground. The static
                                     * token is filled only while it is empty, first from the
                                     * encrypted copy under publicKeyTag, then from the network;
                                     * MissingFragment fills it the same way.
                                     */
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();
                                        showProgress();
                                        if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                            try {
                                                SharedPreferences pref = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0);
                                                GpfServiceClient.token = new CryptoUtil().decryptText(pref.getString(CryptoUtil.publicKeyTag, ""), "k" + CryptoUtil.androidId);
                                            } catch (Exception en) {
                                                Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), en.toString());
                                            }
                                            if (TextUtils.isEmpty(GpfServiceClient.token)) {
                                                try {
                                                    if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                        String publicKey = CryptoUtil.loadPublicKey();
                                                        if (!TextUtils.isEmpty(publicKey)) {
                                                            GpfServiceClient.token = publicKey;
                                                            SharedPreferences.Editor prefEditor = getActivity().getSharedPreferences(CryptoUtil.prefsName, 0).edit();
                                                            prefEditor.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(publicKey, "k" + CryptoUtil.androidId));
                                                            // commit stores the encrypted key synchronously, so
                                                            // a later load can decrypt it from preferences.
                                                            prefEditor.commit();
                                                        }
                                                    }
                                                } catch (Exception ect) {
                                                    Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), ect.toString());
                                                }
                                            }
                                        }
                                    }

                                    /**
                                     * Always returns null; its only output is the rows posted to
                                     * contentLayout. All exceptions are logged, so onPostExecute
                                     * still hides the dialog.
                                     */
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        try {
                                            // The loop adds endYear - baseYear year rows after the
                                            // header. E.g. with endYear four above baseYear, i
                                            // runs from -1 to 3: the header, then endYear,
                                            // endYear-1, endYear-2 and endYear-3, newest first.
                                            // baseYear itself is never listed.
                                            int endYear = CryptoUtil.getFinancialYearEnd();
                                            int baseYear = CryptoUtil.baseYear;
                                            // Row -1 is the header; the others list one financial year each
                                            for (int i = -1; i < (endYear - baseYear); i++) {
                                                try {
                                                    // Each pass inflates its own row; the TextViews are
                                                    // final so the posted Runnables and later branches
                                                    // refer to this row only.
                                                    View innerView = inflater.inflate(R.layout.layout_roi_detail, null, false);
                                                    final TextView textViewFyName = innerView.findViewById(R.id.textViewFyName);
                                                    final TextView textViewRoi = innerView.findViewById(R.id.textViewRoi);
                                                    // The header uses the same shaded background as the
                                                    // odd rows.
                                                    if (i == -1) {
                                                        textViewFyName.setText(R.string.text_financial_year);
                                                        textViewRoi.setText(R.string.text_rate_of_interest);
                                                        innerView.setBackgroundResource(R.color.color_Bg_Light_Blue);
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                contentLayout.addView(innerView);
                                                            }
                                                        });
                                                    } else {
                                                        String financialYear = CryptoUtil.formatFinancialYear(endYear - i, 0);
                                                        // Cache key joining series and number with a dash,
                                                        // e.g. series "AB" and number "123" give "AB-123".
                                                        String key = series + "-" + gpfNumber;
                                                        String roi = DatabaseHelper.getFinancialRoi(key, financialYear, token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                                        // A null or empty cached rate sends this year to the
                                                        // service; any other value is shown directly in the
                                                        // else branch.
                                                        if (roi == null || roi.equals("")) {
                                                            try {
                                                                // Offline, this year gets no row and a snackbar is
                                                                // shown. The loop goes on, so every year with no
                                                                // stored rate shows its own snackbar.
                                                                if (NetworkChecker.getInstance(getActivity()).isNetworkAvailable()) {
                                                                    GpfServiceClient client = new GpfServiceClient();
                                                                    String[] accounts = client.getAccountDetail(gpfNumber, financialYear, series, token, CryptoUtil.imei, CryptoUtil.androidId);
                                                                    // A null answer from the service adds no row for
                                                                    // this year and shows no message.
                                                                    if (accounts != null) {
                                                                        textViewFyName.setText(financialYear);
                                                                        // The rate is taken from index 5. A shorter array
                                                                        // throws, and the catch below skips this year.
                                                                        textViewRoi.setText(accounts[5].toString() + "%");
                                                                        // The fetched rate is written back through
                                                                        // insertOrUpdateFinancialRoi under the same key and
                                                                        // year as the lookup above.
                                                                        DatabaseHelper.insertOrUpdateFinancialRoi(key, financialYear, accounts[5].toString(), token, CryptoUtil.imei, CryptoUtil.androidId, database);
                                                                        // Shading follows i, not the number of rows actually
                                                                        // added, so odd i (1, 3, ...) are shaded. A skipped
                                                                        // year, e.g. i = 1, leaves rows 0 and 2 unshaded and
                                                                        // next to each other.
                                                                        if (i % 2 != 0) {
                                                                            innerView.setBackgroundResource(R.color.color_Bg_Light_Blue);
                                                                        }
                                                                        getActivity().runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                contentLayout.addView(innerView);
                                                                            }
                                                                        });
                                                                    }
                                                                } else {
                                                                    Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                                                    snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red));
                                                                    View sbView = snackbar.getView();
                                                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                                                    textView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                                                                    snackbar.show();
                                                                }
                                                            } catch (Exception ec) {
                                                                Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), ec.toString());
                                                            }

                                                        } else {
                                                            // Stored rate: shown with a "%" suffix without
                                                            // calling the service; shading uses the same odd-i
                                                            // rule as fetched rows.
                                                            textViewFyName.setText(financialYear);
                                                            textViewRoi.setText(roi + "%");
                                                            if (i % 2 != 0) {
                                                                innerView.setBackgroundResource(R.color.color_Bg_Light_Blue);
                                                            }
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    contentLayout.addView(innerView);
                                                                }
                                                            });
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // The catch sits inside the loop, so a failure in
                                                    // one year skips only that year and the loop moves
                                                    // on to the next.
                                                    Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Catches failures outside the per-year work, such as
                                            // in getFinancialYearEnd or baseYear, which end the
                                            // task before any row is added.
                                            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
                                        }

                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Object o) {
                                        // Runs on the UI thread after doInBackground returns, also
                                        // after logged failures, so the dialog is dismissed here
                                        // if it is still up.
                                        super.onPostExecute(o);
                                        hideProgress();
                                    }
                                }
                                // A new task starts on every onCreateView, so coming back to this
                                // fragment rebuilds the whole table from the database or the
                                // service.
                                SummaryLoadTask summaryLoadTask = new SummaryLoadTask();
                                summaryLoadTask.execute();
                            }
                        }
                    }
                } catch (Exception e) {
                    Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
                }
            }
        } catch (Exception e) {
            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
            return null;
        }
        return view;
    }

    /**
     * Creates a new dialog that the user cannot cancel, overwriting the field; it stays until
     * hideProgress or onPause dismisses it.
     */
    private void showProgress() {
        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);
            if (!progressDialog.isShowing())
                progressDialog.show();
        } catch (Exception e) {
            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden, e.g. after onPause dismissed it
     * while the task was still running.
     */
    private void hideProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Sets the activity title once the view exists; a failure is only logged.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            getActivity().setTitle(getString(R.string.navigation_summary_detail));
        } catch (Exception e) {
            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
        }
    }

    /**
     * Dismisses the dialog when the fragment pauses. The task keeps running, and its later
     * hideProgress finds nothing showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            Crashlytics.setString(SummaryFragment.class.getSimpleName().toString(), e.toString());
        }
    }
}
