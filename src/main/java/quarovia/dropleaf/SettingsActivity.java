/*
 * Hosts a preference fragment built from R.xml.settings under a toolbar with an up arrow. A change
 * to the language preference calls LocaleHelper.setLocale with the chosen value before the value
 * is stored, so resources switch at once.
 */
package quarovia.dropleaf;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the preferences of R.xml.settings: the app language and the button labels.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // only on first creation avoids a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            // A new language applies at once, the same way MainActivity.initSettings applies it.
            findPreference("prefLanguage").setOnPreferenceChangeListener((preference, value) -> {
                LocaleHelper.setLocale(requireContext(), (String) value);
                // Returning true lets the preference store the new value; false would keep the old
                // one.
                return true;
            });
        }
    }
}
