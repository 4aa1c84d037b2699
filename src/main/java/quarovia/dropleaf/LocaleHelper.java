/*
 * Switches the language for later lookups by setting the JVM default Locale and writing the same
 * locale into the given context's resources configuration.
 */
package quarovia.dropleaf;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the app language: the default Locale and the context's resources configuration.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    public static void setLocale(Context context, String language) {
        // The code is a bare language such as "pt", with no country part.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
