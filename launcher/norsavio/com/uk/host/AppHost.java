package norsavio.com.uk.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gpfservice.GpfServer;
import norsavio.com.uk.database.DatabaseHelper;
import norsavio.com.uk.gpfservices.SmsSender;
import norsavio.com.uk.security.CryptoUtil;
import norsavio.com.uk.soap.GpfServiceClient;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the app under Robolectric, as Android would: the package gets a
 * signing certificate, CONNECTIVITY_ACTION is kept sticky, each activity and service that the app
 * starts is started, and a screen's texts can be printed. The GPF web service and SMS gateway
 * replacement (GpfServer) runs in this process, and the app is pointed at it.
 */
public class AppHost {
    /** The device's Android id. */
    public static final String ANDROID_ID = "5f3c9a1b2d4e6f70";
    public final Application app = RuntimeEnvironment.getApplication();
    public final GpfServer server;

    public AppHost() throws Exception {
        // a new process: nothing of an earlier app run stays in the app's static fields
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        GpfServiceClient.token = "";
        CryptoUtil.androidId = "";

        server = new GpfServer();
        String address = server.start(0);
        GpfServiceClient.serviceUrl = address + "/GpfWebService.asmx";
        SmsSender.gatewayUrl = address + "/sms";

        PackageInfo packageInfo = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        packageInfo.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        server.stop();
    }

    public <T extends Activity> T start(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /**
     * The next intent for one of the app's own activities that the app started, or null. Others,
     * such as permission requests, are the system's and are passed over.
     */
    public Intent nextScreen() {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                return next;
            }
        }
        return null;
    }

    public Activity start(Intent intent) throws Exception {
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Runs the services that the app started, each until it stops itself. */
    public void runStartedServices() throws Exception {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
            if (service instanceof android.app.IntentService) {
                waitFor(() -> shadowOf(service).isStoppedBySelf());
            }
        }
    }

    /** Lets the main thread run, with background work, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the main thread's clock move on, as time passes on a device. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The texts an activity shows, one a line, with the last dialog and toast. */
    public static String screen(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle());
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text.append("\n[dialog]"));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            text.append("\n[toast] ").append(ShadowToast.getTextOfLatestToast());
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("\n").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
