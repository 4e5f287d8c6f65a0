/*
 * Tests the phone-number verification screen: sending an OTP, entering it by hand or through an
 * SMS Retriever broadcast, resending after wrong guesses, and refusing a bad number or a missing
 * network. The test reads each SMS back from the server's per-number inbox and pulls the six-digit
 * code out of it with a regex. Success is judged by LoginActivity being the next started activity
 * and by the number being saved, encrypted, in CryptoUtil's preferences. One test lowers the
 * static CryptoUtil.otpWaitSeconds and restores it in a finally block, because the value is shared
 * with every other test.
 */
package norsavio.com.uk;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import norsavio.com.uk.gpfservices.SmsReceiver;
import norsavio.com.uk.host.AppHost;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.ui.LoginActivity;
import norsavio.com.uk.ui.MobileAuthActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MobileVerificationTest extends AppTest {
    static final String MOBILE = "9876543210";

    /**
     * Types the number, taps send and polls until that number's inbox is non-empty, then returns
     * the oldest message; a caller that needs a later SMS reads the inbox itself, as the resend
     * test does.
     */
    private String sendOtp(MobileAuthActivity screen, String mobile) throws Exception {
        ((EditText) screen.findViewById(R.id.editTextMobileNumber)).setText(mobile);
        screen.findViewById(R.id.btnSendOTP).performClick();
        AppHost.waitFor(() -> !host.server.inbox(mobile).isEmpty());
        return host.server.inbox(mobile).get(0);
    }

    /**
     * Decrypts the saved number with "k" plus CryptoUtil.androidId as key; a missing entry is read
     * as the empty-string default before decryption.
     */
    private String storedMobile() {
        return new CryptoUtil().decryptText(host.app.getSharedPreferences(CryptoUtil.prefsName, 0)
                .getString(CryptoUtil.mobileNoKey, ""), "k" + CryptoUtil.androidId);
    }

    @Test
    public void typedOtpVerifiesTheNumber() throws Exception {
        MobileAuthActivity screen = host.start(MobileAuthActivity.class);
        String sms = sendOtp(screen, MOBILE);
        // The SMS must be "<#> Your OTP is ", six digits, ". " and an 11-character code, the
        // layout the SMS Retriever API uses to route a message to the app.
        assertTrue(sms, sms.matches("<#> Your OTP is \\d{6}\\. \\S{11}"));

        EditText otpField = screen.findViewById(R.id.editTextOtpNumber);
        // The check runs on the text change itself, with no button press: a wrong six-digit code
        // gives the invalid-OTP toast at once.
        otpField.setText("000000");
        assertEquals(screen.getString(R.string.text_prompt_invalid_otp), ShadowToast.getTextOfLatestToast());
        // The regex keeps the first run of six digits: for "<#> Your OTP is 123456. abcdefghijk"
        // the \D* part takes the prefix, and the result is "123456".
        otpField.setText(sms.replaceAll("\\D*(\\d{6}).*", "$1"));

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(MOBILE, storedMobile());
        // The server's verified flag is polled for, not asserted, because it may be reported after
        // LoginActivity has started.
        AppHost.waitFor(() -> host.server.isVerified(MOBILE));
    }

    @Test
    public void aResentOtpReplacesTheOneGuessedAt() throws Exception {
        CryptoUtil.otpWaitSeconds = 1; // the countdown before the resend is offered
        try {
            MobileAuthActivity screen = host.start(MobileAuthActivity.class);
            String first = sendOtp(screen, MOBILE).replaceAll("\\D*(\\d{6}).*", "$1");
            EditText otpField = screen.findViewById(R.id.editTextOtpNumber);
            // Three wrong codes in a row; the send button must then reappear once the one-second
            // countdown has run out.
            for (int i = 0; i < 3; i++) {
                otpField.setText("000000");
            }
            AppHost.waitFor(() -> screen.findViewById(R.id.btnSendOTP).getVisibility() == View.VISIBLE);
            screen.findViewById(R.id.btnSendOTP).performClick();
            AppHost.waitFor(() -> host.server.inbox(MOBILE).size() == 2);

            // The first, replaced code must no longer open any screen, while the code from the
            // second SMS (inbox index 1) must.
            otpField.setText(first);
            assertNull(host.nextScreen());
            otpField.setText(host.server.inbox(MOBILE).get(1).replaceAll("\\D*(\\d{6}).*", "$1"));
            assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        } finally {
            CryptoUtil.otpWaitSeconds = 180;
        }
    }

    @Test
    public void smsFromTheRetrieverFillsTheOtp() throws Exception {
        MobileAuthActivity screen = host.start(MobileAuthActivity.class);
        String sms = sendOtp(screen, MOBILE);
        // The receiver is built and called directly rather than through a system broadcast, with a
        // SUCCESS status and the full SMS text in the extras and the screen as its listener.
        SmsReceiver receiver = new SmsReceiver();
        receiver.setListener(screen);
        Bundle extras = new Bundle();
        extras.putParcelable(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        extras.putString(SmsRetriever.EXTRA_SMS_MESSAGE, sms);
        receiver.onReceive(screen, new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtras(extras));

        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(MOBILE, storedMobile());
    }

    @Test
    public void shortNumberAndNoNetworkAreRefused() throws Exception {
        MobileAuthActivity screen = host.start(MobileAuthActivity.class);
        ((EditText) screen.findViewById(R.id.editTextMobileNumber)).setText("987654321");
        screen.findViewById(R.id.btnSendOTP).performClick();
        assertEquals(screen.getString(R.string.error_invalid_mobileNumber), ShadowToast.getTextOfLatestToast());

        // With no active network, a valid ten-digit number gets the no-internet toast; the empty
        // inbox shows that neither attempt sent an SMS.
        shadowOf((ConnectivityManager) host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ((EditText) screen.findViewById(R.id.editTextMobileNumber)).setText(MOBILE);
        screen.findViewById(R.id.btnSendOTP).performClick();
        assertEquals(screen.getString(R.string.text_no_internet_snackbar), ShadowToast.getTextOfLatestToast());
        assertTrue(host.server.inbox(MOBILE).isEmpty());
    }
}
