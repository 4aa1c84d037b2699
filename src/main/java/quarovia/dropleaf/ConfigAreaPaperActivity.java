package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows the chosen picture before the analysis, and hands it on to SectionAnaliseActivity with
 * the page sizes typed on ConfigDimensionsPaperActivity turned into numbers.
 */
public class ConfigAreaPaperActivity extends AppCompatActivity {

    public String picturePath;
    public int imageType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_area_paper);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        this.picturePath = extras.getString("picturePath");
        this.imageType = extras.getInt("tipoImagem");
        // The sizes arrive as the text typed, which may use a comma as the decimal separator.
        double height = Double.parseDouble(extras.getString("altura").replace(",", "."));
        double width = Double.parseDouble(extras.getString("largura").replace(",", "."));
        int minimum = (int) Double.parseDouble(extras.getString("minimo").replace(",", "."));

        // A quarter of each side is enough to show the picture on screen.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        ZoomImageView imageView = findViewById(R.id.my_zoomimageview);
        imageView.setImageBitmap(BitmapFactory.decodeFile(this.picturePath, options));

        findViewById(R.id.btn_return).setOnClickListener(v -> finish());
        findViewById(R.id.bt_save).setOnClickListener(v -> {
            Intent intent = new Intent(this, SectionAnaliseActivity.class);
            intent.putExtra("picturePath", this.picturePath);
            intent.putExtra("tipoImagem", this.imageType);
            intent.putExtra("alturaImagemCm", height);
            intent.putExtra("larguraImagemCm", width);
            intent.putExtra("tamMinimoGotas", minimum);
            startActivity(intent);
        });

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("labels", true)) {
            findViewById(R.id.tv_label_back).setVisibility(View.GONE);
            findViewById(R.id.tv_label_next).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
