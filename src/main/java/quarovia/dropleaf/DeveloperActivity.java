/*
 * Shows the developer screen with a logo chosen from the device's default language: one resource
 * for "pt" and another for every other language. The toolbar's up arrow closes the screen.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class DeveloperActivity extends AppCompatActivity {
    public ImageView logoImage;

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_developer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.logoImage = (ImageView) findViewById(R.id.iv_logo2);
        if (Locale.getDefault().getLanguage().equals("pt"))
            this.logoImage.setImageResource(R.drawable.logobioleaf_disable_);
        else
            this.logoImage.setImageResource(R.drawable.logobioleaf_disable_en);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled; only home does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }
}
