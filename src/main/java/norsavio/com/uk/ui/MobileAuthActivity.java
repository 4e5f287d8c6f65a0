/*
 * Verifies a mobile number by making a six-digit one-time code on the device, sending it by SMS
 * through SmsSender, and checking it against what the user types or what the SMS Retriever fills
 * in. The send button starts two background tasks at once: SendOtpTask sends the code while
 * OtpCountdownTask runs a visible timer. They share the otpPending flag, and fields such as
 * otpCode and mobileNumber are shared with the UI callbacks. A matching entry stores the number,
 * encrypted, in shared preferences and opens LoginActivity; onResume goes straight to
 * LoginActivity when a stored number decrypts to a non-empty value. Errors are caught and recorded
 * as Crashlytics string keys rather than shown.
 */
package norsavio.com.uk.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import norsavio.com.uk.R;
import norsavio.com.uk.gpfservices.SmsReceiver;
import norsavio.com.uk.gpfservices.SmsReceiver.SmsListener;
import norsavio.com.uk.gpfservices.SmsSender;
import norsavio.com.uk.security.AppSignatures;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.security.NetworkChecker;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements SmsListener so that SmsReceiver can hand retrieved message text back through
 * onSmsReceived.
 */
public class MobileAuthActivity extends AppCompatActivity implements SmsListener {
    TextView textViewError, textViewBlockTimer;
    EditText editTextMobileNumber, editTextOtpNumber;
    Button btnSendOtp, btnChangeMobileNo;
    TextInputLayout sendOtpLayout, confirmOtpLayout;
    String mobileNumber;
    private SmsReceiver smsReceiver;
    /**
     * First signature hash from AppSignatures, appended to the SMS body so the SMS Retriever can
     * route the message back to this app.
     */
    private String appHash;
    /**
     * Written once per second by the OtpCountdownTask background thread.
     */
    private int countdownSeconds = 0;
    ProgressBar progressBarBlock;
    /**
     * otpPending keeps the countdown loop running; verifyOtp success and a failed send set it
     * false, which ends the timer at its next tick. otpSent carries the send result from
     * doInBackground to onPostExecute.
     */
    boolean otpSent = false, otpPending = true;
    /**
     * An empty value means no code yet; generateOtp fills it only when it is the empty string.
     */
    String otpCode = "";
    /**
     * Wrong entries since the last send; SendOtpTask.onPreExecute resets it to 0.
     */
    int otpAttempts = 0;
    LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permission requests exist only from Android M onward; older versions grant them
        // at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        }
        otpCode = "";
        setContentView(R.layout.activity_mobile_auth);
        smsReceiver = new SmsReceiver();
        smsReceiver.setListener(MobileAuthActivity.this);
        // Takes the first hash only; an empty list would throw here.
        appHash = AppSignatures.getAppSignatures(this).get(0);
        rootLayout = findViewById(R.id.rootLayout);
        textViewError = findViewById(R.id.textViewError);
        textViewBlockTimer = findViewById(R.id.textViewBlockTimer);
        editTextOtpNumber = findViewById(R.id.editTextOtpNumber);
        btnSendOtp = findViewById(R.id.btnSendOTP);
        btnChangeMobileNo = findViewById(R.id.btnChangeMobileNo);
        sendOtpLayout = findViewById(R.id.sendOtpLayout);
        confirmOtpLayout = findViewById(R.id.confirmOtpLayout);
        progressBarBlock = findViewById(R.id.progressBarBlock);
        editTextMobileNumber = findViewById(R.id.editTextMobileNumber);
        editTextMobileNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Normalizes pasted or typed numbers. Calling setText inside onTextChanged
                // re-enters this watcher, but the second pass sees text with no prefix and at most
                // 10 characters, so it changes nothing more. Example: "+911234567890" becomes
                // "1234567890".
                String mobileNoText = editTextMobileNumber.getText().toString().trim();
                if (mobileNoText.startsWith("+91")) {
                    mobileNoText = mobileNoText.replace("+91", "");
                    editTextMobileNumber.setText(mobileNoText);
                } else if (mobileNoText.startsWith("+")) {
                    // replace removes every "+", not only the leading one.
                    mobileNoText = mobileNoText.replace("+", "");
                    editTextMobileNumber.setText(mobileNoText);
                }
                // Example: "12345678901" is cut to "1234567890" and a toast reports the invalid
                // number.
                if (mobileNoText.length() > 10) {
                    mobileNoText = mobileNoText.substring(0, 10);
                    editTextMobileNumber.setText(mobileNoText);
                    Toast.makeText(MobileAuthActivity.this, getString(R.string.error_invalid_mobileNumber), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        btnSendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    mobileNumber = editTextMobileNumber.getText().toString();
                    // Length 10 is the only check made here before sending.
                    if (mobileNumber.length() == 10) {
                        if (NetworkChecker.getInstance(MobileAuthActivity.this).isNetworkAvailable()) {
                            // Must be true before the countdown starts, or its loop would exit at
                            // once.
                            otpPending = true;
                            editTextMobileNumber.setEnabled(false);
                            btnSendOtp.setVisibility(View.GONE);
                            btnChangeMobileNo.setVisibility(View.GONE);
                            // Both tasks run in parallel on the thread pool, so the timer ticks
                            // while the send blocks; the countdown ends on timeout or when
                            // otpPending turns false.
                            new OtpCountdownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            new SendOtpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            Toast.makeText(MobileAuthActivity.this, getString(R.string.text_no_internet_snackbar), Toast.LENGTH_SHORT).show();
                            Snackbar snackbarNoInternet = Snackbar.make(rootLayout, R.string.text_no_internet_snackbar, Snackbar.LENGTH_LONG);
                            snackbarNoInternet.setActionTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_Red));
                            TextView mTextView = snackbarNoInternet.getView().findViewById(android.support.design.R.id.snackbar_text);
                            mTextView.setTextColor(ContextCompat.getColor(NetworkChecker.appContext, R.color.color_Text_White));
                            snackbarNoInternet.show();
                        }
                    } else {
                        Toast.makeText(MobileAuthActivity.this, R.string.error_invalid_mobileNumber, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    // Stored as a Crashlytics custom key named after the class, so each later
                    // error replaces the earlier value.
                    Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
                }
            }
        });
        btnChangeMobileNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the screen to number entry; the next send makes a fresh code anyway.
                editTextMobileNumber.setEnabled(true);
                editTextMobileNumber.setText("");
                btnSendOtp.setText(getString(R.string.text_mobile_number_OTP_Send_btn));
                editTextOtpNumber.setVisibility(View.GONE);
                confirmOtpLayout.setVisibility(View.GONE);
                btnChangeMobileNo.setVisibility(View.GONE);
            }
        });
        editTextOtpNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                try {
                    // Verification fires on exactly six characters, whether typed or filled by
                    // onSmsReceived. verifyOtp clears the field on a mismatch, which calls back
                    // here with length 0 and stops.
                    if (charSequence.length() == 6) {
                        verifyOtp();
                    }
                } catch (Exception ex) {
                    Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Requests only the permissions still missing, under request code 321, which
     * onRequestPermissionsResult matches. Returns false when a request was made and true when both
     * are already granted.
     */
    private boolean checkPermissions() {
        int readPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int locationAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationAccess != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (readPhoneState != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 321);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 321: {
                // Both permissions default to granted, so one absent from the result arrays counts
                // as granted; the loop overwrites them with the real results. An empty
                // grantResults, as after an interrupted request, skips all handling.
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // getDeviceId requires READ_PHONE_STATE, so the grant is checked again
                        // directly before the call.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                            String uid = tManager.getDeviceId();
                            if (uid != null && !uid.isEmpty()) {
                                if (CryptoUtil.imei != "") {
                                    CryptoUtil.imei = uid;
                                }
                            }
                        }
                    }
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    }
                    if (perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        // shouldShowRequestPermissionRationale returns false after the user picks
                        // "don't ask again"; then only the toast pointing to settings is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            showPermissionDialog("Permission required for this app",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Both dialog buttons share this listener; only the
                                            // positive one asks again, and Cancel just dismisses.
                                            switch (which) {
                                                case DialogInterface.BUTTON_POSITIVE:
                                                    checkPermissions();
                                                    break;
                                            }
                                        }
                                    });
                        } else {
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    protected void generateOtp() {
        try {
            if (otpCode == "") {
                Random random = new SecureRandom();
                // nextInt(900000) gives 0 to 899999, and adding 100000 gives 100000 to 999999. The
                // code therefore always has six digits and no leading zero, matching the
                // six-character trigger and the \d{6} pattern in onSmsReceived.
                otpCode = String.valueOf(random.nextInt(900000) + 100000);
            }
        } catch (Exception ex) {
            Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    protected void verifyOtp() {
        try {
            // A match counts only while fewer than 3 wrong entries have been made. Example: after
            // three wrong entries otpAttempts is 3, so even the right code is rejected until a new
            // send resets it.
            if (editTextOtpNumber.getText().toString().equals(otpCode) && otpAttempts < 3) {
                // Stops the countdown loop at its next tick.
                otpPending = false;
                SharedPreferences.Editor prefsEditor = getSharedPreferences(CryptoUtil.prefsName, 0).edit();
                CryptoUtil cryptoUtil = new CryptoUtil();
                // The key "k" + CryptoUtil.androidId is the same one onResume and SendOtpTask use
                // to decrypt; changing it on one side leaves stored numbers unreadable on the
                // other.
                String encryptedMobileNo = cryptoUtil.encryptText(mobileNumber, "k" + CryptoUtil.androidId);
                prefsEditor.putString(CryptoUtil.mobileNoKey, encryptedMobileNo);
                // commit writes synchronously, so the value is stored before LoginActivity starts.
                prefsEditor.commit();
                // Calls submitVerification up to 3 times until it returns true. An exception ends
                // the loop at once, and counter rises only on calls that returned.
                class RetryOtpTask extends AsyncTask {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        boolean smsDelivered = false;
                        int counter = 0;
                        while (!smsDelivered && counter < 3) {
                            try {
                                SmsSender smsSender = new SmsSender();
                                smsDelivered = smsSender.submitVerification(MobileAuthActivity.this, mobileNumber, otpCode);
                                counter++;
                            } catch (Exception ex) {
                                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
                                break;
                            }
                        }
                        return null;
                    }
                }
                new RetryOtpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Intent intent = new Intent(MobileAuthActivity.this, LoginActivity.class);
                startActivity(intent);
            } else {
                // A wrong entry is counted, the field is cleared and a toast is shown.
                otpAttempts++;
                editTextOtpNumber.setText("");
                Toast.makeText(MobileAuthActivity.this, getString(R.string.text_prompt_invalid_otp), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            SharedPreferences prefs = getSharedPreferences(CryptoUtil.prefsName, 0);
            CryptoUtil cryptoUtil = new CryptoUtil();
            // Nothing stored gives the default "", which is passed to decryptText as is; a
            // non-empty result means the number was verified before, so the activity hands over to
            // LoginActivity and finishes.
            String encryptedMobileNo = prefs.getString(CryptoUtil.mobileNoKey, "");
            String mobileNoDecrypted = cryptoUtil.decryptText(encryptedMobileNo, "k" + CryptoUtil.androidId);
            if (!mobileNoDecrypted.equals("")) {
                Intent intent = new Intent(MobileAuthActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
            // startSmsRetriever completes asynchronously, and the receiver is registered only on
            // success. If it fails, onPause's unregisterReceiver throws, which the catch there
            // absorbs.
            Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
            task.addOnSuccessListener(new OnSuccessListener() {
                @Override
                public void onSuccess(Object o) {

                    onSmsRetrieverStarted((Void) o);
                }

                // Helper inside the listener that registers smsReceiver for SMS_RETRIEVED_ACTION
                // broadcasts.
                public void onSmsRetrieverStarted(Void aVoid) {
                    // Successfully started retriever, expect broadcast intent
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);
                    // Registered on every resume and paired with unregisterReceiver in onPause.
                    MobileAuthActivity.this.registerReceiver(smsReceiver, intentFilter);
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Failure to start the retriever is ignored
                }
            });
        } catch (Exception ex) {
            Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(smsReceiver);
        } catch (Exception ex) {
            Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    @Override
    public void onSmsReceived(String message) {
        try {
            // find() takes the first run of six digits, so digits in the trailing app hash cannot
            // win. Example: "<#> Your OTP is 123456. " plus the hash gives "123456".
            Pattern pattern = Pattern.compile("(\\d{6})");
            Matcher matcher = pattern.matcher(message);
            String msgText = "";
            if (matcher.find()) {
                msgText = matcher.group(1);
            }
            // Setting the text fires the code watcher, which calls verifyOtp on six characters;
            // with no match the empty string is set and nothing is verified.
            editTextOtpNumber.setText(msgText);
        } catch (Exception ex) {
            Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
        }
    }

    /**
     * Sends the code. onPreExecute runs on the UI thread and either goes to LoginActivity, when
     * the entered number equals the decrypted stored one, or prepares a fresh code and shows the
     * code field. doInBackground sends the SMS, and onPostExecute reacts to the result.
     */
    class SendOtpTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                if (editTextMobileNumber.getText().toString().length() == 10) {
                    SharedPreferences prefs = getSharedPreferences(CryptoUtil.prefsName, 0);
                    CryptoUtil cryptoUtil = new CryptoUtil();
                    String encryptedMobileNo = prefs.getString(CryptoUtil.mobileNoKey, "");
                    String mobileNoDecrypted = cryptoUtil.decryptText(encryptedMobileNo, "k" + CryptoUtil.androidId);
                    if (mobileNoDecrypted != null && !mobileNoDecrypted.equals("") && mobileNoDecrypted.equals(editTextMobileNumber.getText().toString())) {
                        Intent intent = new Intent(MobileAuthActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        // each send has a new code, as the attempts start again
                        otpCode = "";
                        // Clearing otpCode first is what lets generateOtp make a new code, since
                        // it only fills an empty value.
                        generateOtp();
                        otpAttempts = 0;
                        confirmOtpLayout.setVisibility(View.VISIBLE);
                        editTextOtpNumber.setVisibility(View.VISIBLE);
                        editTextOtpNumber.requestFocus();
                    }
                }
            } catch (Exception ex) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // The "<#>" prefix and the appended appHash give the message the format the SMS
                // Retriever looks for.
                String msgSubject = "<#> Your OTP is ";
                String msgBody = msgSubject + otpCode + ". " + appHash;
                SmsSender smsSender = new SmsSender();
                // The body is URL-encoded as UTF-8 before SmsSender gets it. If sendSms throws,
                // otpSent keeps its previous value.
                otpSent = smsSender.sendSms(MobileAuthActivity.this, mobileNumber, URLEncoder.encode(msgBody, "UTF-8"));
            } catch (Exception ex) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                if (otpSent) {
                    Toast.makeText(MobileAuthActivity.this, getString(R.string.text_prompt_otp_send), Toast.LENGTH_SHORT).show();
                } else {
                    // On failure the countdown is stopped, number entry is enabled again with a
                    // Resend button, the code field is hidden and a red error is shown.
                    otpPending = false;
                    editTextMobileNumber.setEnabled(true);
                    btnSendOtp.setVisibility(View.VISIBLE);
                    btnSendOtp.setText(getString(R.string.text_action_resend_otp));
                    editTextOtpNumber.setVisibility(View.GONE);
                    btnChangeMobileNo.setVisibility(View.GONE);
                    confirmOtpLayout.setVisibility(View.GONE);
                    textViewError.setVisibility(View.VISIBLE);
                    textViewError.setText(getString(R.string.text_prompt_otp_failed));
                    textViewError.setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_Text_Red, null));
                }
            } catch (Exception ex) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
            }
        }
    }

    /**
     * Shows a timer and progress bar, then counts down from CryptoUtil.otpWaitSeconds once per
     * second until it reaches zero or otpPending turns false. Afterwards it offers the Resend and
     * Change buttons.
     */
    class OtpCountdownTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                textViewBlockTimer.setVisibility(View.VISIBLE);
                progressBarBlock.setVisibility(View.VISIBLE);
                textViewError.setVisibility(View.VISIBLE);
                textViewError.setText(R.string.text_progress_dialog_loading);
            } catch (Exception e) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), e.toString());
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                countdownSeconds = CryptoUtil.otpWaitSeconds;
                // The loop includes 0, so a start value of N runs N+1 ticks and displays down to
                // "00".
                while (countdownSeconds >= 0 && otpPending) {
                    // % 86400 drops whole days. Example: 3725 gives hours 1, minutes 2, seconds 5
                    // and "01:02:05"; 125 gives "02:05"; 45 gives "45".
                    int hours = countdownSeconds % 86400 / 3600;
                    int minutes = countdownSeconds % 3600 / 60;
                    int seconds = countdownSeconds % 60;
                    final String timeText;
                    if (hours != 0) {
                        timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    } else if (hours == 0 && minutes != 0) {
                        timeText = String.format("%02d:%02d", minutes, seconds);
                    } else {
                        timeText = String.format("%02d", seconds);
                    }
                    // Views may only be changed on the UI thread, so each tick posts the text
                    // there; timeText is final so the Runnable can capture it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewBlockTimer.setText(timeText);
                        }
                    });
                    try {
                        // An interrupted sleep is swallowed and the countdown carries on.
                        Thread.sleep(1000);
                    } catch (InterruptedException i) {

                    } catch (Exception ex) {

                    }
                    countdownSeconds--;
                }
            } catch (Exception ex) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), ex.toString());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                // Runs after either timeout or cancellation. It hides the timer and shows the
                // Resend and Change buttons in both cases.
                textViewBlockTimer.setVisibility(View.INVISIBLE);
                progressBarBlock.setVisibility(View.INVISIBLE);
                btnSendOtp.setVisibility(View.VISIBLE);
                btnSendOtp.setText(getString(R.string.text_action_resend_otp));
                btnChangeMobileNo.setVisibility(View.VISIBLE);
                textViewError.setText("");
                textViewError.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                Crashlytics.setString(MobileAuthActivity.class.getSimpleName().toString(), e.toString());
            }
        }
    }
}
