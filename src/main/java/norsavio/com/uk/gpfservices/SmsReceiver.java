/*
 * Forwards the text of a successful SMS Retriever broadcast to the single registered listener.
 * Other actions, statuses other than SUCCESS and a missing listener are ignored, and exceptions
 * are only recorded.
 */
package norsavio.com.uk.gpfservices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the SMS that the SMS Retriever read for this app and hands its text to the listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    public interface SmsListener {
        void onSmsReceived(String message);
    }

    /**
     * Only one listener is held; setting another replaces it, and null stops delivery.
     */
    private SmsListener listener;

    public void setListener(SmsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                // A broadcast without extras throws here and ends in the catch.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status.getStatusCode() == CommonStatusCodes.SUCCESS && listener != null) {
                    listener.onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
                }
            }
        } catch (Exception ex) {
            Crashlytics.setString(SmsReceiver.class.getSimpleName().toString(), ex.toString());
        }
    }
}
