/*
 * Collects the paper's height, width and minimum size before the image is worked on, checking that
 * none is empty and that neither page side is smaller than the minimum size. The picture path and
 * image type arrive as extras from the screen that chose the image. They are passed on unchanged
 * to ConfigAreaPaperActivity, together with the three typed values as text. The layout must be set
 * before initViews, since the click listeners are attached to the views it finds.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

public class ConfigDimensionsPaperActivity extends AppCompatActivity {

    public static final String TAG = ConfigDimensionsPaperActivity.class.getSimpleName();
    public EditText widthInput;
    public EditText heightInput;
    public EditText minSizeInput;
    public TextView backLabel, nextLabel;
    public String picturePath;
    public Integer imageType;
    public LinearLayout saveButton, returnButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_dimensions_paper);

        // A missing toolbar or action bar is ignored, so the form still works without the up
        // arrow.
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
        }

        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.picturePath = extras.getString("picturePath");
                // getInt yields 0 when the key is absent; the shown callers send 0 for a user
                // image and 1 for a bundled sample.
                this.imageType = extras.getInt("tipoImagem");
            }
            initViews();
            this.saveButton.setOnClickListener(new SaveClickListener());
            this.returnButton.setOnClickListener(new ReturnClickListener());
            // The "labels" preference defaults to true, so the back and next captions are hidden
            // only when the user has switched them off.
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("labels", true)) {
                this.backLabel.setVisibility(View.GONE);
                this.nextLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while wiring the form is only logged, and the screen stays open.
            Log.wtf(TAG, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    public final void initViews() {
        this.heightInput = (EditText) findViewById(R.id.txt_height);
        this.widthInput = (EditText) findViewById(R.id.txt_width);
        this.minSizeInput = (EditText) findViewById(R.id.txt_min_size);
        this.saveButton = (LinearLayout) findViewById(R.id.bt_save);
        this.returnButton = (LinearLayout) findViewById(R.id.btn_return);
        this.backLabel = (TextView) findViewById(R.id.tv_label_back);
        this.nextLabel = (TextView) findViewById(R.id.tv_label_next);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each empty field gets its own error first. The chain then stops at the first problem, so the
     * size check and the move to the next screen happen only when all three fields hold text.
     */
    class SaveClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (ConfigDimensionsPaperActivity.this.heightInput.getText().toString() == null || ConfigDimensionsPaperActivity.this.heightInput.getText().toString().length() <= 0) {
                ConfigDimensionsPaperActivity.this.heightInput.setError(ConfigDimensionsPaperActivity.this.getString(R.string.err_empty_height));
            }
            if (ConfigDimensionsPaperActivity.this.widthInput.getText().toString() == null || ConfigDimensionsPaperActivity.this.widthInput.getText().toString().length() <= 0) {
                ConfigDimensionsPaperActivity.this.widthInput.setError(ConfigDimensionsPaperActivity.this.getString(R.string.err_empty_width));
            }
            if (ConfigDimensionsPaperActivity.this.minSizeInput.getText().toString() == null || ConfigDimensionsPaperActivity.this.minSizeInput.getText().toString().length() <= 0) {
                ConfigDimensionsPaperActivity.this.minSizeInput.setError(ConfigDimensionsPaperActivity.this.getString(R.string.err_empty_minimum_size));
            } else if (ConfigDimensionsPaperActivity.this.heightInput.getText().length() <= 0 || ConfigDimensionsPaperActivity.this.widthInput.getText().length() <= 0) {
                // An empty page side already shows its own error above.
            } else if (Double.parseDouble(ConfigDimensionsPaperActivity.this.widthInput.getText().toString().replace(",", ".")) < Double.parseDouble(ConfigDimensionsPaperActivity.this.minSizeInput.getText().toString().replace(",", ".")) || Double.parseDouble(ConfigDimensionsPaperActivity.this.heightInput.getText().toString().replace(",", ".")) < Double.parseDouble(ConfigDimensionsPaperActivity.this.minSizeInput.getText().toString().replace(",", "."))) {
                // Commas are read as decimal points, so "2,5" counts as 2.5; with width 21, height
                // 29.7 and minimum 25, the width is below the minimum, so this toast is shown
                // instead of moving on.
                ConfigDimensionsPaperActivity.this.minSizeInput.setError(null);
                Toast.makeText(ConfigDimensionsPaperActivity.this, ConfigDimensionsPaperActivity.this.getString(R.string.err_size_limit_page), Toast.LENGTH_SHORT).show();
            } else {
                // The values go on as the text the user typed, commas included, so the next screen
                // receives them exactly as entered.
                Intent i = new Intent(ConfigDimensionsPaperActivity.this, ConfigAreaPaperActivity.class);
                i.putExtra("picturePath", ConfigDimensionsPaperActivity.this.picturePath);
                i.putExtra("tipoImagem", ConfigDimensionsPaperActivity.this.imageType);
                i.putExtra("altura", ConfigDimensionsPaperActivity.this.heightInput.getText().toString());
                i.putExtra("largura", ConfigDimensionsPaperActivity.this.widthInput.getText().toString());
                i.putExtra("minimo", ConfigDimensionsPaperActivity.this.minSizeInput.getText().toString());
                ConfigDimensionsPaperActivity.this.startActivity(i);
            }
        }
    }

    /**
     * Return closes only this screen and goes back to whatever opened it.
     */
    class ReturnClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            ConfigDimensionsPaperActivity.this.finish();
        }
    }
}
