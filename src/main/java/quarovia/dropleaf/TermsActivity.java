package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the terms of use, as a bundled HTML page in the language chosen in settings.
 */
public class TermsActivity extends AppCompatActivity {

    /**
     * The page's name under www; "-pt.html" or "-en.html" is added to it.
     */
    protected String pageName() {
        return "terms";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cite);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = (WebView) findViewById(R.id.webview_cite);
        // As in CiteActivity, any language but "pt" gets the English page.
        String language = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("prefLanguage", "NULL");
        String suffix = language.equals("pt") ? "-pt.html" : "-en.html";
        webView.loadUrl("file:///android_asset/www/" + pageName() + suffix);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
