/*
 * Builds a context whose resources use the app language stored under "CurrentLocale" in the
 * "myPrefs" preferences, and keeps the system language when nothing is stored. wrap reads the
 * preference and gets the current locale through the API-level-specific helpers. When the stored
 * language differs, it becomes the JVM default and is set on the configuration before a context is
 * made from it.
 */
package org.torrolia.www.adventure;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper { //for selecting app language

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * Before Nougat, Configuration.locale is the single locale field; it is deprecated from API
     * 24.
     */
    public static Locale getSystemLocaleLegacy(Configuration config) {
        return config.locale;
    }
    /**
     * From Nougat on, a configuration holds a locale list, and its first entry is the primary
     * language.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale getSystemLocale(Configuration config) {
        return config.getLocales().get(0);
    }

    public static void setSystemLocaleLegacy(Configuration config, Locale locale) {
        config.locale = locale;
    }
    @TargetApi(Build.VERSION_CODES.N)
    public static void setSystemLocale(Configuration config, Locale locale) {
        config.setLocale(locale);
    }

    // Wrap context for backward compatible locale setting.
    // While CurrentLocale is not saved yet the system locale is kept
    // Otherwise CurrentLocale is applied when it differs from the system language
    public static ContextWrapper wrap(Context context) {
        // "empty" is the default returned when nothing is stored, and it serves as the marker for
        // no saved language.
        SharedPreferences sp = context.getSharedPreferences("myPrefs", MODE_PRIVATE);
        String CurrentLocale = sp.getString("CurrentLocale","empty");

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale systemLocale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLocale = getSystemLocale(configuration);
        } else {
            systemLocale = getSystemLocaleLegacy(configuration);
        }

        // Only the language code is compared, so a stored "de" against a system locale of de-AT
        // changes nothing.
        if(!CurrentLocale.equals("empty") && !systemLocale.getLanguage().equals(CurrentLocale)) {
            Locale locale = new Locale(CurrentLocale);
            // Locale.setDefault changes the default for the whole process, which also affects
            // formatting done elsewhere.
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setSystemLocale(configuration, locale);
            } else {
                setSystemLocaleLegacy(configuration, locale);
            }
        }

        // createConfigurationContext, available from API 17, returns a new context with the
        // changed configuration; older versions update the existing resources in place instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context = context.createConfigurationContext(configuration);
        } else {
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        }

        // The result wraps whichever context carries the applied configuration.
        return new MyContextWrapper(context);
    }
}
