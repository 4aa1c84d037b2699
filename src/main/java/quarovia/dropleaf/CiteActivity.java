/*
 * Shows the citation page in a WebView, choosing the Portuguese or English asset from the language
 * saved in the app's preferences rather than from the device locale.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

public class CiteActivity extends AppCompatActivity {

    /**
     * The page's name under www; "-pt.html" or "-en.html" is added to it.
     */
    protected String pageName() {
        // With the suffix added in onCreate this gives, for example, "cite-pt.html" under the www
        // assets folder.
        return "cite";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cite);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = (WebView) findViewById(R.id.webview_cite);
        webView.getSettings().setJavaScriptEnabled(true);
        String language = PreferenceManager.getDefaultSharedPreferences(this).
                getString("prefLanguage", "NULL");
        // Only a saved "pt" selects Portuguese; any other value, including the "NULL" default
        // returned when no language was ever saved, loads English.
        if (language.equals("pt"))
            webView.loadUrl("file:///android_asset/www/" + pageName() + "-pt.html");
        else
            webView.loadUrl("file:///android_asset/www/" + pageName() + "-en.html");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

}
