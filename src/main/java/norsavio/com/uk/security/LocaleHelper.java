package norsavio.com.uk.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Keeps the chosen language in the app's preferences and gives activities a context whose
 * resources use it.
 */
public class LocaleHelper {

    /** Returns a context in the stored language, or in defaultLanguage when none is stored. */
    public static Context onAttach(Context context, String defaultLanguage) {
        SharedPreferences prefs = context.getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(prefs.getString(CryptoUtil.languageKey, defaultLanguage)));
        return context.createConfigurationContext(configuration);
    }

    /** Stores the language; screens started after this use it. */
    public static void setLocale(Context context, String language) {
        context.getSharedPreferences(CryptoUtil.prefsName, Activity.MODE_PRIVATE).edit()
                .putString(CryptoUtil.languageKey, language).commit();
    }
}
