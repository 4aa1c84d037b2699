/*
 * Shows the app's about page in a WebView, loading one of four bundled HTML files chosen by the
 * device's default language, with a toolbar up arrow that closes the screen.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only the bare language code is compared, so "pt" covers every Portuguese region; any
        // language other than pt, es or ru falls back to the English page.
        String language = Locale.getDefault().getLanguage();
        if (language.equals("pt"))
            webView.loadUrl("file:///android_asset/www/sobre-pt.html");
        else if (language.equals("es"))
            webView.loadUrl("file:///android_asset/www/sobre-es.html");
        else if (language.equals("ru"))
            webView.loadUrl("file:///android_asset/www/sobre-ru.html");
        else
            webView.loadUrl("file:///android_asset/www/sobre-en.html");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the toolbar's up arrow; every item, handled or not, is reported as consumed.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

}
