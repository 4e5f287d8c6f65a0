/*
 * Runs a lockout countdown on the login screen. Before it starts, it hides the sign-in button and
 * shows the timer, the progress bar and the locked-user message. In the background it counts down
 * once per second and posts each formatted remaining time to the timer text on the UI thread. When
 * the count ends it hides those views and shows the sign-in button again. An exception at any
 * stage is recorded as a Crashlytics key under the login activity's simple name instead of being
 * thrown.
 */
package norsavio.com.uk.ui;

import android.os.AsyncTask;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import norsavio.com.uk.R;

class CountdownTask extends AsyncTask{
    /**
     * Starting count in seconds; the loop visits every value from this down to 0 inclusive, so 5
     * gives six ticks.
     */
    final int seconds;
    /**
     * Activity whose view fields are read directly, so onCreate must have bound them before this
     * task runs.
     */
    final LoginActivity activity;
    CountdownTask(LoginActivity activity,int lockTime) {
        this.seconds=lockTime;
        this.activity=activity;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            activity.signInButton.setVisibility(View.INVISIBLE);
            activity.blockTimerText.setVisibility(View.VISIBLE);
            activity.blockProgress.setVisibility(View.VISIBLE);
            activity.errorText.setVisibility(View.VISIBLE);
            activity.errorText.setText(R.string.error_locked_user_promt);
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            for (int i = seconds; i >= 0; i--) {
                // Splits i into clock parts after % 86400 drops whole days: 3725 gives 1 hour, 2
                // minutes, 5 seconds, and 90000 shows as 01:00:00.
                final int hours = i % 86400 / 3600;
                final int minutes = i % 86400 % 3600 / 60;
                final int secs = i % 86400 % 3600 % 60;
                String time = "";
                // Leading zero units are left out: 3725 shows "01:02:05", 125 shows "02:05", and 7
                // shows "07".
                if (hours != 0)
                    time = String.format("%02d:%02d:%02d", hours, minutes, secs);
                else if (hours == 0 && minutes != 0)
                    time = String.format("%02d:%02d", minutes, secs);
                else
                    time = String.format("%02d", secs);
                final String text = time;
                // Views may only be touched on the UI thread, so the text is copied into a final
                // local for the Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.blockTimerText.setText(text);
                    }
                });
                try {
                    // Paces one tick per second; an interruption is logged and the loop moves on
                    // to the next value.
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    Crashlytics.setString(LoginActivity.class.getSimpleName().toString(), ex.toString());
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
            // Reverses every visibility change made in onPreExecute.
            activity.blockTimerText.setVisibility(View.INVISIBLE);
            activity.blockProgress.setVisibility(View.INVISIBLE);
            activity.errorText.setVisibility(View.INVISIBLE);
            activity.signInButton.setVisibility(View.VISIBLE);
        }catch (Exception ex){
            Crashlytics.setString(LoginActivity.class.getSimpleName().toString(),ex.toString());
        }
    }
}
