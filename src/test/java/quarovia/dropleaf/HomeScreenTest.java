/*
 * Checks the home screen and the screens it opens under Robolectric in the default English setup.
 * It covers texts and the logo resource, which activity each button and menu item starts, and
 * which bundled HTML page each web screen loads. It also checks that choosing Portuguese in
 * settings changes later screens. The default Locale is captured per test and restored afterwards,
 * since the about test and the settings listener change it.
 */
package quarovia.dropleaf;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * JUnit builds a new test object for each test, so this captures the locale as it was before
     * that test.
     */
    private final Locale initial = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(initial);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int logo(Activity activity) {
        // Resource id the logo drawable was created from, as Robolectric records it; this compares
        // which logo variant is shown rather than pixels.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_logo2)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the activity that the given one asked for, and returns it. */
    private static Activity next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds and sets up the requested activity from the very intent recorded, so its extras
        // reach the new screen.
        return (Activity) Robolectric.buildActivity(expected.asSubclass(Activity.class), intent).setup().get();
    }

    private static String page(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void homeScreenShowsItsTextsAndEnglishLogo() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.menu_capture_image_sub), text(main, R.id.tv_capture_image));
        assertEquals(main.getString(R.string.menu_loading_image_sub), text(main, R.id.tv_loading_image));
        assertEquals(main.getString(R.string.menu_image_examples_sub), text(main, R.id.tv_image_examples));
        assertEquals(main.getString(R.string.menu_help_sub), text(main, R.id.tv_help));
        assertEquals(main.getString(R.string.terms_of_use), text(main, R.id.btn_termos));
        assertEquals(main.getString(R.string.how_cite_us), text(main, R.id.btn_cite));
        assertEquals("Take a photo of a spray card", text(main, R.id.tv_capture_image));
        // The English setup picks the "_en" logo; Portuguese later selects logobioleaf_disable_
        // instead.
        assertEquals(R.drawable.logobioleaf_disable_en, logo(main));
    }

    @Test
    public void buttonsAndMenuOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_termos).performClick();
        // Terms and help load www/<page>-<lang>.html from the assets, here with "en"; the cite
        // button is only checked to open its screen.
        assertEquals("file:///android_asset/www/terms-en.html", page(next(main, TermsActivity.class), R.id.webview_cite));
        main.findViewById(R.id.btn_upload_ajuda).performClick();
        assertEquals("file:///android_asset/www/help-en.html", page(next(main, HelpPageActivity.class), R.id.webview_cite));
        main.findViewById(R.id.btn_cite).performClick();
        next(main, CiteActivity.class);

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        main.onOptionsItemSelected(menu.findItem(R.id.action_about));
        next(main, AboutActivity.class);
        main.onOptionsItemSelected(menu.findItem(R.id.action_developer));
        assertEquals(R.drawable.logobioleaf_disable_en, logo(next(main, DeveloperActivity.class)));
        main.onOptionsItemSelected(menu.findItem(R.id.action_settings));
        next(main, SettingsActivity.class);
    }

    @Test
    public void aboutPageFollowsTheDeviceLocale() {
        assertEquals("file:///android_asset/www/sobre-en.html",
                page(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.webView1));
        // Changing only the default locale to "ru" makes a new about screen load sobre-ru.html.
        Locale.setDefault(new Locale("ru"));
        assertEquals("file:///android_asset/www/sobre-ru.html",
                page(Robolectric.buildActivity(AboutActivity.class).setup().get(), R.id.webView1));
    }

    @Test
    public void citePageFollowsTheLanguageSetting() {
        CiteActivity cite = Robolectric.buildActivity(CiteActivity.class).setup().get();
        assertEquals("file:///android_asset/www/cite-en.html", page(cite, R.id.webview_cite));
        // A CiteActivity created after the preference changes to "pt" loads cite-pt.html.
        PreferenceManager.getDefaultSharedPreferences(cite).edit().putString("prefLanguage", "pt").commit();
        assertEquals("file:///android_asset/www/cite-pt.html",
                page(Robolectric.buildActivity(CiteActivity.class).setup().get(), R.id.webview_cite));
    }

    @Test
    public void choosingPortugueseInSettingsTranslatesTheHomeScreen() {
        MainActivity open = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        ListPreference language = fragment.findPreference("prefLanguage");
        // Mirrors a user choice: runs the change listener, which applies the locale, and stores
        // the value only if the listener returns true.
        if (language.callChangeListener("pt")) {
            language.setValue("pt");
        }
        Menu menu = ((Toolbar) open.findViewById(R.id.toolbar)).getMenu();
        // Opening the menu of the home screen created before the change must show the Portuguese
        // title.
        open.onMenuOpened(0, menu);
        assertEquals("Sobre", menu.findItem(R.id.action_about).getTitle().toString());

        // A freshly created home screen shows Portuguese texts and the logo variant without the
        // language suffix.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Fotografar um cartão de pulverização", text(main, R.id.tv_capture_image));
        assertEquals("Termos de uso", text(main, R.id.btn_termos));
        assertEquals(R.drawable.logobioleaf_disable_, logo(main));
    }
}
