/*
 * Drives the login screen. onCreate binds the views, asks for runtime permissions and starts an
 * update check. Each connectivity broadcast received while the activity is resumed runs
 * loadPrefixes, which fills the series spinner from the local table, or else from the web service.
 * The sign-in button runs submitLogin. That validates the form and hands off to performLogin,
 * whose task first restores or fetches the static service token, then checks credentials against
 * the local database and falls back to the web service. On success it starts NorsaVioService and
 * opens MainActivity. On failure it counts the attempt, which clears the tables from the third
 * failure on, and then shows a blocked or invalid message or starts a CountdownTask.
 */
package norsavio.com.uk.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import norsavio.com.uk.R;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.gpfservices.NorsaVioService;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.LocaleHelper;
import norsavio.com.uk.security.NetworkChecker;
import norsavio.com.uk.security.UpdateChecker;
import norsavio.com.uk.soap.GpfServiceClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity implements UpdateChecker.UpdateCallback {
    // UI references.
    EditText gpfNumberField;
    EditText gpfPinField;
    /**
     * Package-private so CountdownTask can hide and show it; showProgress also disables it while a
     * task runs.
     */
    Button signInButton;
    Spinner prefixSpinner;
    /**
     * Shared with CountdownTask, which toggles both and writes the remaining time into
     * blockTimerText.
     */
    TextView errorText,blockTimerText;
    LinearLayout rootLayout;
    DatabaseHelper dbHelper;
    /**
     * One writable handle opened in onCreate and passed to every DatabaseHelper call in this
     * class.
     */
    SQLiteDatabase database;
    /**
     * Counts failures for this activity instance only; it is never reset, and from the third
     * failure on, recordFailedLogin clears the tables.
     */
    int failedLoginCount=0;
    /**
     * Series cache filled by PrefixLoadTask on a background thread and read on the UI thread; once
     * it is non-empty, later loads skip fetching.
     */
    ArrayList<String> prefixes=new ArrayList<>();
    /**
     * Created lazily and reused, so overlapping tasks share one dialog.
     */
    private ProgressDialog progressDialog;
    private FirebaseAnalytics analytics;
    /**
     * Set from field 6 of the server login reply; showInvalidAttempts reads it and sees 0 until a
     * reply has set it.
     */
    int remainingAttempts;
    ProgressBar blockProgress;
    /**
     * Keeps registerReceiver and unregisterReceiver paired between onResume and onPause.
     */
    boolean receiverRegistered=false;
    ConnectivityReceiver connectivityReceiver=null;
    /**
     * Kept so onPause can dismiss the update dialog.
     */
    private android.app.AlertDialog updateDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        dbHelper=DatabaseHelper.getInstance(this);
        database=dbHelper.getWritableDatabase();
        setTitle(getString(R.string.text_app_name));
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_login);
        rootLayout =findViewById(R.id.rootLayout);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        // Runtime permission requests exist only from API 23; below that, permissions are granted
        // at install.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            requestPermissions();
        signInButton=findViewById(R.id.btnSignIn);
        errorText=findViewById(R.id.textViewError);
        prefixSpinner=findViewById(R.id.prefixSpinner);
        gpfNumberField=findViewById(R.id.editTextGpfNumber);
        gpfPinField=findViewById(R.id.editTextGpfPin);
        blockTimerText=findViewById(R.id.textViewBlockTimer);
        blockProgress=findViewById(R.id.progressBarBlock);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitLogin();
            }
        });
        try {
            // Registers this activity as the callback, whose showUpdateDialog is implemented
            // below.
            UpdateChecker
                    .getInstance(this) // Context of the app for which to check update
                    .setCallback(this) // Set the callback
                    .check(); // Execute check
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    /**
     * Fills the spinner with series prefixes. It is called from ConnectivityReceiver each time a
     * connectivity broadcast arrives.
     */
    private void loadPrefixes() {
        class PrefixLoadTask extends AsyncTask{

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before the background work, so the progress dialog shows
                // even when the cache is already full.
                showProgress();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try{
                    // Fetches only when the cache is empty; if both sources fail, the list stays
                    // empty and the next broadcast tries again.
                    if(prefixes.size()<=0) {
                        ArrayList<String> seriesList = DatabaseHelper.getSeries(database);
                        // The local table takes precedence, and the web service is asked only when
                        // the table returns null or no rows.
                        if (seriesList != null && seriesList.size() > 0)
                            for (String serie : seriesList) {
                                prefixes.add(serie);
                            }
                        else {
                            try {
                                if (NetworkChecker.getInstance(LoginActivity.this).isNetworkAvailable()) {
                                    GpfServiceClient client = new GpfServiceClient();
                                    String[] prefixList = client.getPrefixes();
                                    if (prefixList != null) {
                                        for (String item : prefixList) {
                                            prefixes.add(item);
                                            // Each fetched prefix is saved locally, so a later
                                            // load finds it in the table.
                                            DatabaseHelper.insertSeries(item, database);
                                        }
                                    }
                                }
                                else {
                                    // Without a network nothing is loaded, and a long snackbar
                                    // tells the user.
                                    Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                                    snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext,R.color.color_Text_Red));
                                    View sbView = snackbar.getView();
                                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                                    textView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                                    snackbar.show();
                                }
                            }catch (Exception ex){
                                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
                            }
                        }
                    }
                }catch (Exception ex){
                    Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);
                try {
                    hideProgress();
                    // The adapter is replaced only when prefixes exist; otherwise the spinner
                    // keeps whatever adapter it had.
                    if (prefixes.size() > 0) {
                        // toArray gives the adapter its own copy of the current list.
                        ArrayAdapter seriesAdapter = new ArrayAdapter(LoginActivity.this, android.R.layout.simple_list_item_1, prefixes.toArray());
                        prefixSpinner.setAdapter(seriesAdapter);
                    }
                }catch (Exception ex){
                    Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
                }
            }
        }

        new PrefixLoadTask().execute();
    }

    /**
     * Validates the login form and starts a login attempt.
     * If there are form errors (missing or invalid fields), the first
     * error is presented and no actual login attempt is made.
     */
    private void submitLogin() {
       try {
           // Reset errors.
           gpfNumberField.setError(null);
           gpfPinField.setError(null);
           // Store values at the time of the login attempt.
           String prefix = prefixSpinner.getSelectedItem().toString();
           String gpfNumber = gpfNumberField.getText().toString().trim();
           String gpfPin = gpfPinField.getText().toString().trim();
           boolean cancel = false;
           View focusView = null;
           // Check for a valid GPF number, then for a valid gpfPin.
           if (gpfNumber.equals("")) {
               gpfNumberField.setError(getString(R.string.error_empty_GpfNumber));
               focusView = gpfNumberField;
               cancel = true;
           } else if (!TextUtils.isEmpty(gpfNumber) && !isValidGpfNumber(gpfNumber)) {
               gpfNumberField.setError(getString(R.string.error_invalid_GpfNumber));
               focusView = gpfNumberField;
               cancel = true;
           } else if (gpfPin.equals("")) {
               gpfPinField.setError(getString(R.string.error_empty_GpfPin));
               focusView = gpfPinField;
               cancel = true;
           } else if (!TextUtils.isEmpty(gpfPin) && !isValidPin(gpfPin)) {
               gpfPinField.setError(getString(R.string.error_invalid_GpfPin));
               focusView = gpfPinField;
               cancel = true;
           }
           // cancel is set only together with focusView, so focusView is never null here.
           if (cancel) {
               // There was an error; don't attempt login and focus the
               // form field with the error.
               focusView.requestFocus();
           } else {
               // Show a progress spinner, and kick off a background task to
               // perform the user login attempt.
               performLogin(prefix, gpfNumber, gpfPin);
           }
       }catch (Exception ex){
           Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
       }
    }
    /*
      Logs in from the local database, or through the web service when there is no local match.
     */
    private void performLogin(String prefix,String gpfNumber,String gpfPin){
        // A local class that captures the validated prefix, number and PIN for use in both thread
        // callbacks.
        class LoginTask extends AsyncTask{
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                try{
                    errorText.setText("");
                    errorText.setVisibility(View.GONE);
                    showProgress();
                    // Token resolution runs on the UI thread before the login. It first decrypts
                    // the copy stored under publicKeyTag with key "k" plus androidId; if that
                    // leaves no token, it loads one online and stores it encrypted with the same
                    // key.
                    if(TextUtils.isEmpty(GpfServiceClient.token)) {
                        try {
                            SharedPreferences tokenSharedPref = getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                            String publicKey = tokenSharedPref.getString(CryptoUtil.publicKeyTag, "");
                            if (!publicKey.equals("")) {
                                CryptoUtil cryptoUtil = new CryptoUtil();
                                GpfServiceClient.token = cryptoUtil.decryptText(publicKey, "k" + CryptoUtil.androidId);
                            }
                        } catch (Exception ex) {
                            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
                        }
                        // Reached when the preferences held nothing, or when decrypting them threw
                        // or gave an empty token.
                        if (TextUtils.isEmpty(GpfServiceClient.token)) {
                            try {
                                if (NetworkChecker.getInstance(LoginActivity.this).isNetworkAvailable()) {
                                    String dataToken = CryptoUtil.loadPublicKey();
                                    if (!TextUtils.isEmpty(dataToken)) {
                                        GpfServiceClient.token = dataToken;
                                        SharedPreferences tokenSharedPref = getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor prefsEditor = tokenSharedPref.edit();
                                        prefsEditor.putString(CryptoUtil.publicKeyTag, new CryptoUtil().encryptText(dataToken, "k" + CryptoUtil.androidId));
                                        // commit writes synchronously, so the encrypted token is
                                        // stored before the login work begins.
                                        prefsEditor.commit();
                                    }
                                }
                            } catch (Exception ex) {
                                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    }
                }catch (Exception ex){
                    Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try{
                    // Built up front but started only on a successful local or remote login.
                    Intent serviceIntent = new Intent(LoginActivity.this, NorsaVioService.class);
                    serviceIntent.putExtra("GpfSeries", prefix);
                    serviceIntent.putExtra("GpfNumber", gpfNumber);
                    serviceIntent.putExtra("GpfPin", gpfPin);
                    // Joins series and number with a hyphen, e.g. prefix "AB" and number "123"
                    // give "AB-123".
                    String userId = prefix + "-" + gpfNumber;
                    String name = "";
                    // Local match: it compares the SHA-1 hex of the PIN and the device ids
                    // prefixed "i" and "a", the same prefixes the server reply is checked against
                    // below. A non-empty name means a match, and the web service is skipped.
                    name = DatabaseHelper.getLoginName(userId.trim(), CryptoUtil.sha1Hex(gpfPin.trim()), "i" + CryptoUtil.imei.trim(), "a" + CryptoUtil.androidId.trim(), database);
                    if(!name.equals("")) {
                        try {
                            SharedPreferences tokenSharedPref = getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = tokenSharedPref.edit();
                            prefsEditor.putString(CryptoUtil.userIdKey, new CryptoUtil().encryptText(userId, "k" + CryptoUtil.androidId));
                            prefsEditor.commit();
                            startService(serviceIntent);
                            Intent dashBoardIntent = new Intent(LoginActivity.this, MainActivity.class);
                            dashBoardIntent.putExtra("userid", userId);
                            dashBoardIntent.putExtra("name", name.trim());
                            startActivity(dashBoardIntent);
                            // finish drops the login screen from the back stack once the dashboard
                            // starts.
                            finish();
                        }catch (Exception ex)
                        {
                            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());}
                    }
                    else {
                        try{
                     if (NetworkChecker.getInstance(LoginActivity.this).isNetworkAvailable()) {
                         GpfServiceClient client = new GpfServiceClient();
                         // The remote path runs only when no local row matched. The reply is a
                         // positional string array, or null on failure.
                         String[] loginData=client.login(prefix,gpfNumber,gpfPin,GpfServiceClient.token,CryptoUtil.imei,CryptoUtil.androidId);
                         if (loginData != null) {
                             // The reply's fields are stored before any check below, so the row is
                             // written even when the login is then rejected.
                             DatabaseHelper.insertLogin(loginData[0].toString().trim(), loginData[1].toString().trim(), loginData[2].toString().trim(), loginData[3].toString().trim(),
                                     loginData[4].toString().trim(), loginData[5].toString().trim(), loginData[6].toString().trim(), loginData[7].toString().trim(), loginData[8].toString().trim(),
                                     loginData[9].toString().trim(), loginData[10].toString().trim(), loginData[11].toString().trim(), loginData[12].toString().trim(), loginData[13].toString().trim(), loginData[14].toString().trim(), loginData[15].toString().trim(), loginData[16].toString().trim(), loginData[17].toString().trim(), loginData[19].toString().trim(), database);
                             String series = loginData[0].toString().trim();
                             String number = loginData[1].toString().trim();
                             name = loginData[3].toString().trim();
                             String token =loginData[9].toString().trim();
                             String lastSignedIn =loginData[11].toString().trim();
                             String appKey =loginData[12].toString().trim();
                             String imeiToken=loginData[14].toString().trim();
                             String androidIdToken=loginData[15].toString().trim();
                             // A non-numeric value throws here; the outer catch logs it, no
                             // failure is recorded, and only the progress dialog is hidden.
                             remainingAttempts = Integer.parseInt(loginData[6].toString().trim());
                             boolean isBlocked = loginData[16].toString().trim() == "N";

                             // -1 means no lock; any other value is passed on as seconds to the
                             // countdown.
                             int lockTime = Integer.parseInt(loginData[18].toString().trim());
                             // Success needs every check to pass: not blocked, no lock, the echoed
                             // series and number equal to the input, non-empty name, app key and
                             // token, and device tokens equal to "i" plus imei and "a" plus
                             // androidId.
                             if (!isBlocked && lockTime==-1 && series.equals(prefix) && number.equals(gpfNumber) && !name.equals("")  && imeiToken.equals("i"+CryptoUtil.imei) && androidIdToken.equals("a"+CryptoUtil.androidId) && !appKey.equals("") && !token.equals("")) {
                                 try {
                                     SharedPreferences tokenSharedPref = getSharedPreferences(CryptoUtil.prefsName, Context.MODE_PRIVATE);
                                     SharedPreferences.Editor prefsEditor = tokenSharedPref.edit();
                                     prefsEditor.putString(CryptoUtil.userIdKey, new CryptoUtil().encryptText(userId, "k" + CryptoUtil.androidId));
                                     // The server token is stored encrypted under tokenKey, a
                                     // separate entry from the publicKeyTag copy used in
                                     // onPreExecute.
                                     prefsEditor.putString(CryptoUtil.tokenKey, new CryptoUtil().encryptText(loginData[9].toString().trim(), "k" + CryptoUtil.androidId));
                                     prefsEditor.commit();
                                     startService(serviceIntent);
                                     Intent dashBoardIntent = new Intent(LoginActivity.this, MainActivity.class);
                                     dashBoardIntent.putExtra("userid", userId);
                                     dashBoardIntent.putExtra("name", loginData[3].toString().trim());
                                     startActivity(dashBoardIntent);
                                     finish();
                                 } catch (Exception ex) {
                                     Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
                                 }
                             }
                             else if (isBlocked) {
                                 recordFailedLogin();
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         // The message touches views, so it is posted to the UI
                                         // thread from this background thread.
                                         showBlockedMessage();
                                     }
                                 });
                             } else if(lockTime!=-1){
                                 recordFailedLogin();
                                 // Any value other than -1 reaches here, e.g. 90 starts a
                                 // countdown from 01:30.
                                 startLockTimer(lockTime);
                             }
                             else {
                                 recordFailedLogin();
                                 showInvalidAttempts();
                             }
                         } else {
                             // A null reply counts as a failed attempt.
                             recordFailedLogin();
                             showInvalidAttempts();
                         }
                     } else {
                         // Being offline also counts toward the three-failure limit.
                         recordFailedLogin();
                         Snackbar snackbar = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                         snackbar.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext,R.color.color_Text_Red));
                         View sbView = snackbar.getView();
                         TextView textView = sbView.findViewById(R.id.snackbar_text);
                         textView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                         snackbar.show();
                     }
                }catch (Exception ex){Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());}
                    }
                }catch(
            Exception ex)

            {
                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
            }
            return null;
        }

            @Override
            protected void onPostExecute(Object response) {
                super.onPostExecute(response);
                // Runs on the UI thread after every outcome; after a success the activity is
                // already finishing.
                hideProgress();
            }
        }

        new LoginTask().execute();
    }

    /**
     * Safe to call from a background thread, since all view work is posted to the UI thread.
     */
    protected void showInvalidAttempts() {
      try{
          runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  try {
                      // The number shown is 1 when remainingAttempts is 0, otherwise 4 minus it,
                      // e.g. 3 gives 1 and 1 gives 3.
                      String msg=getString(R.string.error_message_invaild_attempts)+" "+ (remainingAttempts==0?1:4-remainingAttempts);
                      Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
                      errorText.setText(R.string.error_invalid_user_promt);
                      errorText.setVisibility(View.VISIBLE);
                      Toast.makeText(LoginActivity.this, R.string.error_invalid_user, Toast.LENGTH_LONG).show();
                  }catch (Exception ex)
                  {
                      Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
                  }
              }
          });
      }catch (Exception ex)
      {
          Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
      }
    }

    /**
     * Shows the progress dialog and disables the sign-in button.
     */
    private void showProgress() {
        try {
            // Disabling the button stops a second login task from starting while one is in flight.
            signInButton.setEnabled(false);
            // one dialog for overlapping tasks, so that none is left showing
            if(progressDialog==null)
                progressDialog=new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getString(R.string.text_progress_dialog_loading));
            progressDialog.setCancelable(false);
            // Guards against showing the shared dialog twice when tasks overlap.
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception ex)
        {
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    private void hideProgress()
    {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Re-enabling sits inside the check, so it happens only when a visible dialog is
                // dismissed.
                signInButton.setEnabled(true);
            }
        }catch (Exception ex)
        {
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    private boolean isValidGpfNumber(String gpfNumber) {
        // Any two or more characters pass; the content is not checked.
        return gpfNumber.length()>1;
    }
    private boolean isValidPin(String gpfPin) {
        return gpfPin.length()==4 ;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 and 2 are the ones matched in onOptionsItemSelected.
        menu.add(Menu.FIRST, 1, 1,getString(R.string.menu_action_change_language));
        menu.add(Menu.FIRST, 2, 2,getString(R.string.share_text));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case 1:
                showLanguageDialog();
                break;
            case 2:
                shareApp();
                break;
        }
        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void shareApp() {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitation_title));
            String message = getString(R.string.invitation_message) + "\n\n";
            // The text ends with the store URL resource followed by this package name.
            emailIntent.putExtra(Intent.EXTRA_TEXT, message+getString(R.string.app_playstore_url)+getPackageName());
            startActivity(emailIntent);
        }catch (Exception ex)
        {Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());}
    }

    private void showLanguageDialog() {
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.text_heading_choose_language));
            String[] languages = new String[]{getString(R.string.text_heading_language_english), getString(R.string.text_heading_language_hindi)};
            alert.setItems(languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // which follows the order of the languages array: 0 is English ("en") and 1 is
                    // Hindi ("hi").
                    switch (which) {
                        case 0:
                            changeLanguage("en");
                            break;
                        case 1:
                            changeLanguage("hi");
                            break;
                    }
                }
            });
            alert.show();
        } catch (Exception ex) {
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so every resource this activity loads uses the context
        // LocaleHelper returns, with "en" passed as the default.
        super.attachBaseContext(LocaleHelper.onAttach(newBase, "en"));
    }

    private void changeLanguage(String langCode) {
        try {
            if (!langCode.equals("")) {
                LocaleHelper.setLocale(this, langCode);
                // Finishing and restarting with the same intent recreates the activity, so
                // attachBaseContext applies the new locale.
                finish();
                startActivity(getIntent());

            }
        }catch (Exception ex)
        {
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    /**
     * Returns true when both permissions are already granted; false means a system request is now
     * showing.
     */
    private  boolean requestPermissions(){
        int phoneStateCheck = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.READ_PHONE_STATE);
        int fineLocationCheck = ContextCompat.checkSelfPermission(LoginActivity.this,Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listRequiredPermissions = new ArrayList<>();

        if (fineLocationCheck != PackageManager.PERMISSION_GRANTED) {
            listRequiredPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (phoneStateCheck != PackageManager.PERMISSION_GRANTED) {
            listRequiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!listRequiredPermissions.isEmpty()){
            // 321 is the request code that onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(LoginActivity.this,listRequiredPermissions.toArray(new String[listRequiredPermissions.size()]),321);
            return false;
        }else{
            return true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 321) {
            // Both entries start as granted and are then overwritten by the reported results, so a
            // permission missing from the results counts as granted.
            Map<String, Integer> mapPermissions = new HashMap<>();
            mapPermissions.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            mapPermissions.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            // An empty result array means the request was interrupted, and nothing is done.
            if (grantResults.length > 0) {

                for (int i = 0; i < permissions.length; i++)
                    mapPermissions.put(permissions[i], grantResults[i]);

                if (mapPermissions.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        String deviceNumber = manager.getDeviceId();
                        if (deviceNumber != null && !deviceNumber.isEmpty() && CryptoUtil.imei != "") {
                            CryptoUtil.imei = deviceNumber;
                        }
                    }
                }
               boolean isLocationAvailable= mapPermissions.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (mapPermissions.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || mapPermissions.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // A rationale is possible only if the user has not chosen to stop being asked;
                    // otherwise the user is told to grant the permissions in settings.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        //Show Information about why you need the permission
                        showConfirmDialog("Permission required for this app",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dialog buttons share this listener; only OK asks again.
                                if(which==DialogInterface.BUTTON_POSITIVE)
                                    requestPermissions();
                            }
                        });
                    } else {
                        Toast.makeText(this, "Go to settings and enable permissions",
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
        }
    }

    private void showConfirmDialog(String message,DialogInterface.OnClickListener onClickListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener)
                .create()
                .show();
    }
    protected void startLockTimer(final int lockTimeInSeconds){

        // AsyncTask.execute must be called on the main thread, and LoginTask calls this from its
        // background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    new CountdownTask(LoginActivity.this,lockTimeInSeconds).execute();
                }catch (Exception ex)
                {}
            }
        });
    }

    /**
     * Touches views, so callers off the UI thread must post it, as performLogin does.
     */
    protected void showBlockedMessage() {
        try{
            errorText.setText(R.string.error_blocked_user_promt);
            errorText.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.error_invalid_user, Toast.LENGTH_LONG).show();
        }catch (Exception ex)
        {
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }
    protected void recordFailedLogin(){
        try {
            // From the third failure on, each call clears the tables through
            // DatabaseHelper.clearAllTables.
            failedLoginCount++;
            if (failedLoginCount >= 3) {
                DatabaseHelper.clearAllTables(database);
            }
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Logs a SELECT_CONTENT event with fixed id "0" and name "New" each time the activity
            // becomes visible.
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "New");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    @Override
    public void showUpdateDialog(final String url, final boolean mandatory) {
        try {
            updateDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.new_apk_title))
                    .setMessage(getString(R.string.new_apk_message))
                    .setPositiveButton(getString(R.string.new_apk_popup_update_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                openUpdateUrl(url);
                            } catch (Exception ex) {
                                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.new_apk_popup_cancel_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // For an optional update, Cancel only dismisses the dialog; for a
                                // mandatory one it closes the activity.
                                if (mandatory) {
                                    finish();
                                }
                            } catch (Exception ex) {
                                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
                            }
                        }
                    })
                    .create();
            // A mandatory update dialog ignores back presses and outside taps, leaving only its
            // two buttons.
            updateDialog.setCancelable(!mandatory);
            updateDialog.show();
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }
    private void openUpdateUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starts the viewer in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The flag stops a second registration; onPause unregisters the receiver and nulls it,
            // so a new receiver is created on the next resume.
            if(!receiverRegistered) {
                if(connectivityReceiver==null)
                    connectivityReceiver = new ConnectivityReceiver();
                registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                receiverRegistered=true;
            }
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());}
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Every connectivity broadcast reruns loadPrefixes, which fetches only while the
                // cache is empty.
                if (intent.getAction() == ConnectivityManager.CONNECTIVITY_ACTION) {
                    loadPrefixes();
                }
            } catch (Exception ex) {
                Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        try
        {
            // Dialogs are dismissed on pause; a LoginTask that is still running then finds no
            // dialog to hide.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        }
        catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
        try{
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
        try{
            if(receiverRegistered){
              // Unregistering here pairs with onResume, so broadcasts are received only while the
              // activity is resumed.
              unregisterReceiver(connectivityReceiver);
                connectivityReceiver=null;
                receiverRegistered=false;
            }
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());}
    }
}
