/*
 * Builds GET URLs for the SMS gateway from a base address that can be changed at run time. Success
 * means an HTTP 200 answer; network errors count as failure and are recorded in Crashlytics.
 */
package norsavio.com.uk.gpfservices;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends SMS through the HTTP SMS gateway and reports verified numbers to it.
 */
public class SmsSender {
    /**
     * Read on each call, so changing it redirects later requests; AppHost points it at its local
     * server.
     */
    public static String gatewayUrl = "https://sms.example/gateway";

    /** messageUrlEncoded comes URL-encoded, ready for the query string. */
    public boolean sendSms(Context context, String mobile, String messageUrlEncoded) {
        // Only the mobile number is encoded here; the message goes in as the caller passed it.
        return get(gatewayUrl + "/send?mobile=" + encode(mobile) + "&message=" + messageUrlEncoded);
    }

    public boolean submitVerification(Context context, String mobile, String otp) {
        return get(gatewayUrl + "/verified?mobile=" + encode(mobile) + "&otp=" + encode(otp));
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ex) {
            // An encoding failure yields an empty parameter rather than an exception.
            return "";
        }
    }

    /** True when the gateway answers 200. */
    private static boolean get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                connection.disconnect();
            }
        } catch (Exception ex) {
            Crashlytics.setString(SmsSender.class.getSimpleName().toString(), ex.toString());
            return false;
        }
    }
}
