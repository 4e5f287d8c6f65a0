/*
 * Turns each push message into a notification, taking the title and text from the message's data
 * map. On Android 8 and later the channel is created before the notification is posted. Any
 * failure is recorded as a Crashlytics key rather than thrown.
 */
package norsavio.com.uk.firebaseHelper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import norsavio.com.uk.R;

/**
 * Shows each received push message as a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String channelId = "messages";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from API 26; creating one again with the same id on later
            // messages does no harm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        getString(R.string.text_app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(remoteMessage.getData().get("title"))
                    .setContentText(remoteMessage.getData().get("message"))
                    .setAutoCancel(true);
            // The id is the current time cut to an int, so messages at different milliseconds get
            // separate notifications instead of replacing one another.
            manager.notify((int) System.currentTimeMillis(), builder.build());
        } catch (Exception ex) {
            Crashlytics.setString(MyFirebaseMessagingService.class.getSimpleName().toString(), ex.toString());
        }
    }
}
