/*
 * Shows the results of a droplet image analysis and lets the user share or save them as a picture.
 * onCreate reads the measurements from the launching intent's extras and formats them into the
 * text views. The two images come from the static bitmap fields, which the launcher must set
 * before starting the activity. shareResult and saveResultImage both depend on captureResultImage,
 * which renders the whole scroll layout into JPEG bytes, so they only work after onCreate has
 * bound the layout. The save target comes from findStorageDirectory, which probes candidate mount
 * points for a writable one.
 */
package quarovia.dropleaf;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Atividade que compreende um layout responsável por exibir
 * as imagens e o resultado da análise das mesmas.
 */
public class ResultActivity extends AppCompatActivity {
    /**
     * Computed once, when the class is initialized, by probing storage; in this class it is used
     * only as the log tag in saveResultImage.
     */
    public static final String STORAGE_DIRECTORY = findStorageDirectory();
    /**
     * Static so another screen can hand over images without putting bitmaps in the intent;
     * onCreate reads them, and a null here leaves the view empty.
     */
    @SuppressLint("StaticFieldLeak")
    public static Bitmap zoomImageBitmap = null;
    @SuppressLint("StaticFieldLeak")
    public static Bitmap zoomImageBitmap2 = null;
    public LinearLayout btnReturn;
    public ZoomImageView zoomImageView;
    public ZoomImageView zoomImageView2;
    public TextView tvGotas;
    public TextView tvArea;
    public TextView tvDensity;
    public TextView tvV01;
    public TextView tvV05;
    public TextView tvV09;
    public TextView tvAlturaLarguraCm;
    public TextView tvDiametro;
    public TextView tvLabelBack;
    public double areaCobertura;
    public double densidadeGotas;
    public double dv01;
    public double dv05;
    public double dv09;
    public double alturaImagemCm;
    public double larguraImagemCm;
    public double diametroMedio;
    public int numeroDeGotas;
    public int tipoImagem;
    public int tamMinimoGotas;
    public String picturePath;
    public NumberFormat numberFormat;
    public LinearLayout scrollLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // getExtras() must return a bundle or this line throws; missing double keys read as 0.0
        // and missing int keys as 0.
        alturaImagemCm = extras.getDouble("alturaImagemCm");
        larguraImagemCm = extras.getDouble("larguraImagemCm");

        numeroDeGotas = extras.getInt("numeroDeGotas");
        areaCobertura = extras.getDouble("areaCobertura");
        densidadeGotas = extras.getDouble("densidadeGotas");
        dv01 = extras.getDouble("DV01");
        dv05 = extras.getDouble("DV05");
        dv09 = extras.getDouble("DV09");
        diametroMedio = extras.getDouble("diametroMedio");

        picturePath = extras.getString("picturePath");

        tipoImagem = extras.getInt("tipoImagem");
        tamMinimoGotas = extras.getInt("tamMinimoGotas");

        btnReturn = findViewById(R.id.btn_return);

        zoomImageView = findViewById(R.id.zoomimageview);
        zoomImageView2 = findViewById(R.id.zoomimageview2);

        tvGotas = findViewById(R.id.tv_gotas);
        tvArea = findViewById(R.id.tv_area);
        tvDensity = findViewById(R.id.tv_density);
        tvV01 = findViewById(R.id.tv_v01);
        tvV05 = findViewById(R.id.tv_v05);
        tvV09 = findViewById(R.id.tv_v09);
        tvAlturaLarguraCm = findViewById(R.id.tv_alturaLarguraCm);
        tvDiametro = findViewById(R.id.tv_diametro);
        tvLabelBack = findViewById(R.id.tv_label_back);
        scrollLayout = findViewById(R.id.scroll);

        // Both the return strip and a tap anywhere on the result layout close the activity, going
        // back to whatever started it.
        btnReturn.setOnClickListener(v -> {
            this.finish();
        });

        scrollLayout.setOnClickListener(v -> {
            this.finish();
        });

        zoomImageView.setImageBitmap(zoomImageBitmap);
        zoomImageView2.setImageBitmap(zoomImageBitmap2);

        // Uses the device's default locale, so the decimal separator follows the phone settings;
        // at most two fraction digits are kept, e.g. 3.14159 becomes "3.14".
        numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(2);

        // Altura x Largura Captura
        tvAlturaLarguraCm.setText(String.valueOf(alturaImagemCm) + " x " + String.valueOf(larguraImagemCm));

        // Número de Gotas
        tvGotas.setText(String.valueOf(numeroDeGotas));

        // Área de Cobertura
        String areaFormatado = numberFormat.format(areaCobertura * 100);
        // The coverage arrives as a fraction and is shown as a percentage: 0.1234 times 100 gives
        // 12.34.
        tvArea.setText(areaFormatado);

        // Densidade de Gotas
        String densidadeFormatada = numberFormat.format(densidadeGotas);
        tvDensity.setText(densidadeFormatada);

        // Volume dv(0.1)
        String volume01Formatado = numberFormat.format(dv01);
        tvV01.setText(volume01Formatado);

        // Volume dv(0.5)
        String volume05Formatado = numberFormat.format(dv05);
        tvV05.setText(volume05Formatado);

        // Volume dv(0.9)
        String volume09Formatado = numberFormat.format(dv09);
        tvV09.setText(volume09Formatado);

        // Diâmetro Médio
        String diametroMedioFormatado = numberFormat.format(diametroMedio);
        tvDiametro.setText(diametroMedioFormatado);

        // The "labels" preference defaults to true, so the back label is hidden only when the user
        // has switched it off.
        boolean isOn = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("labels", true);

        if (!isOn) {
            // Ocultar texto
            tvLabelBack.setVisibility(View.GONE);
        }
    }

    // Compartilhar a imagem
    public void shareResult() {
        // The JPEG is written to a subfolder of the app's internal files directory; the
        // "quarovia.dropleaf.fileprovider" authority must expose that folder for getUriForFile to
        // build a content URI for it.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");
        File imagePath = new File(getFilesDir(), "external_files");
        if (!imagePath.exists()) {
            // mkdir creates only this one level, which is enough because getFilesDir() already
            // exists.
            imagePath.mkdir();
        }

        String nomeArquivo = createImageFileName();
        File resultImage = new File(imagePath.getPath(), nomeArquivo);

        try {
            // If a file with the same second-resolution name exists, createNewFile leaves it and
            // the stream below overwrites it.
            resultImage.createNewFile();
            FileOutputStream fo = new FileOutputStream(resultImage);
            fo.write(captureResultImage().toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.str_message_file_not_saved), Toast.LENGTH_LONG).show();
            return;
        }
        intent.putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(this, "quarovia.dropleaf.fileprovider", resultImage));
        // The receiving app gets temporary read access to the content URI; without this flag it
        // could not open the shared file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        this.startActivity(Intent.createChooser(intent, "Shared By"));
    }

    // Encontrar armazenamento externo
    public static String findStorageDirectory() {
        // Candidate folder names, each looked up under /mnt/.
        List<String> mountPoints = Arrays.asList("external_sd",
                "ext_sd",
                "external",
                "extSdCard",
                "sdcard2");

        // Encontrar um armazenamento externo disponível
        String pathStorage = null;
        // No break, so the last writable candidate in the list wins; a later candidate that fails
        // the mkdirs probe gives back the earlier one that passed.
        for (String mountPoint : mountPoints) {
            File p = new File("/mnt/", mountPoint);
            if (p.isDirectory() && p.canWrite()) {
                String earlier = pathStorage;
                pathStorage = p.getAbsolutePath();
                // canWrite alone is not relied on: creating a timestamped test directory proves
                // that writes work, and the directory is removed right after.
                String tryPath = pathStorage + "/test_"
                        + new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());

                if (new File(tryPath).mkdirs()) {
                    //If directory created, we are able to write on this storage
                    new File(tryPath).delete();
                } else {
                    //We have a sdcard but we can't write on.
                    pathStorage = earlier;
                }
            }
        }

        // Se o armazenamento externo encontrado é null
        File path;
        // When no candidate passed, the platform's default external storage directory is used
        // instead.
        if (pathStorage != null) {
            // Usar armazenamento externo
            path = new File(pathStorage);
        } else {
            // Usar o armazenamento padrão
            path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return path.getAbsolutePath();
    }
    /** FIM ENCONTRAR ARMAZENAMENTO EXTERNO */

    /** CRIAR MENU */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.details, menu);

        return super.onCreateOptionsMenu(menu);
    }
    /** FIM CRIAR MENU */

    /** Ações do menu */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The method returns true for every item, unhandled ids included, so every menu event is
        // reported as consumed here.
        switch (item.getItemId()) {
            //Botao de voltar
            case android.R.id.home:
                this.finish();
                break;

            //Botao de compartilhamento
            case R.id.menu_item_share:
                shareResult();
                break;

            //Botão de salvar
            case R.id.menu_item_save:
                saveResultImage();
                break;
        }
        // Returning true stops the selection from being passed on to further handlers.
        return true;
    }
    /** FIM - Ações do Menu */

    /** Capturar a tela atual para ser salva/compartilhada */
    @SuppressLint("WrongViewCast")
    public ByteArrayOutputStream captureResultImage() {
        // Ativar cache de captura
        scrollLayout.setDrawingCacheEnabled(true);

        // 1. Medir o layout sem restrições
        scrollLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 2. Ajustar o tamanho do layout
        scrollLayout.layout(0, 0, scrollLayout.getWidth(), scrollLayout.getMeasuredHeight());

        // Redimensionar as imagens
        double pixelProportion = scrollLayout.getWidth() / 2.2;

        // UNSPECIFIED specs let the layout report its full content height, and laying it out at
        // that height lets the capture include content below the visible screen. Each image gets
        // width / 2.2 of the layout, e.g. 1080 px gives 490 px, plus weight 1. Both views share
        // this one params object.
        LinearLayout.LayoutParams params = new LinearLayout
                .LayoutParams((int) pixelProportion,
                zoomImageView2.getHeight(), 1f);

        zoomImageView.setLayoutParams(params);
        zoomImageView2.setLayoutParams(params);

        //Criar bitmap
        scrollLayout.buildDrawingCache();
        // The bitmap is built from the drawing cache before the cache is disabled below.
        Bitmap b = Bitmap.createBitmap(scrollLayout.getDrawingCache());

        // Desativar cache de captura
        scrollLayout.setDrawingCacheEnabled(false);

        // Converter bitmap para jpg
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 100 gives the least JPEG compression loss; the stream holds the whole image in
        // memory until the caller copies it with toByteArray.
        b.compress(Bitmap.CompressFormat.JPEG, 100, bos);

        return bos;
    }
    /** FIM - Capturar a tela atual para ser salva/compartilhada */

    /** Criar nome de imagem baseado na data */
    public final String createImageFileName() {

        // Pega a hora actual
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").
                format(new Date());

        // Nome do arquivo da foto
        String imageFileName = timeStamp.concat(".jpg");

        // The name is a timestamp with one-second resolution plus ".jpg", so two captures in the
        // same second get the same name.
        return imageFileName;
    }

    // Salvar Imagem do Resultado
    public void saveResultImage() {
        try {
            // Nome do arquivo da foto
            String appname = getString(R.string.app_name);

            // Probes storage again at save time rather than reusing the value cached when the
            // class loaded, so a card mounted since then can be found.
            String pathStorage = findStorageDirectory();

            // Criar diretório de armazenamento
            File storageDir = new File(pathStorage, appname);

            // Only the app-name folder is created; pathStorage itself has to exist already.
            if (!storageDir.exists()) {
                storageDir.mkdir();
            }

            // Nome do arquivo da foto
            String imageFileName = createImageFileName();

            // Caminho da foto
            String imagePath = pathStorage
                    .concat("/")
                    .concat(appname)
                    .concat("/")
                    .concat(imageFileName);

            // Declared outside the try so the finally block can close it whether the write
            // succeeds or fails.
            FileOutputStream output = null;

            try {
                // The path string matches storageDir plus the file name, so the file lands in the
                // folder created above.
                output = new FileOutputStream(imagePath);
                // A failure here, whether opening, capturing or writing, shows the not-saved toast
                // instead of the success one.
                output.write(captureResultImage().toByteArray());
                Toast.makeText(ResultActivity.this, getString(R.string
                        .str_message_file_saved_successfully), Toast
                        .LENGTH_LONG).show();

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(ResultActivity.this, getString(R.string
                        .str_message_file_not_saved), Toast.LENGTH_LONG).show();
            } finally {
                try {
                    if (output != null) {
                        // Closed in finally so the file handle is released even after a failed
                        // write; an error while closing is only printed.
                        output.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Errors outside the inner try, such as a failing storage probe, are only logged, with
            // the storage path as the tag.
            Log.e(STORAGE_DIRECTORY, e.getMessage());
        }
    }
    /** FIM - Salvar Imagem do Resultado */
}
