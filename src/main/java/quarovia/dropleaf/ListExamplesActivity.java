/*
 * Lets the user start from one of four bundled sample photos. On creation it copies every file in
 * the assets' examples folder to a Dropleaf folder on external storage. It then shows the four
 * samples in a Gallery, read from the assets themselves. Tapping a sample shows a progress dialog,
 * opens ConfigDimensionsPaperActivity with the path of the copied file and finishes this screen,
 * whose onDestroy closes the dialog.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ListExamplesActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    public Gallery gallery;
    public ProgressDialog progressDialog;
    public Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_examples);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // mkdirs creates any missing parent folders and returns false when the folder already
        // exists; the FileOutputStream below replaces old copies, so each visit copies the samples
        // again.
        File f = new File(Environment.getExternalStorageDirectory().toString() + "/Dropleaf/");
        f.mkdirs();
        AssetManager assetManager = getAssets();

        String[] files = null;
        try {
            files = assetManager.list("examples");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        // Each asset is streamed in 1024-byte blocks until read returns -1. A failure on one file
        // is logged and its streams are closed, and the loop moves on to the next file.
        for (String filename : files) {
            System.out.println("File name => " + filename);
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("examples/" + filename);
                File outFile = new File(Environment.getExternalStorageDirectory()
                        .toString() + "/Dropleaf/", filename);
                out = new FileOutputStream(outFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
                Log.e("tag", e.getMessage());
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
        this.gallery = (Gallery) findViewById(R.id.gallery);
        // The gallery is filled from the assets, not from the copies, so it shows the samples even
        // when copying failed; an IOException stops loading at that image and leaves the later
        // slots null.
        Bitmap[] images = new Bitmap[4];
        try {
            images[0] = loadAssetBitmap("examples/amostra1.jpg");
            images[1] = loadAssetBitmap("examples/amostra2.jpg");
            images[2] = loadAssetBitmap("examples/amostra3.jpg");
            images[3] = loadAssetBitmap("examples/amostra4.jpg");
        } catch (IOException e2) {
            e2.printStackTrace();
        }
        this.gallery.setAdapter(new GalleryAdapter(this, images));
        this.gallery.setOnItemClickListener(this);
    }

    public final Bitmap loadAssetBitmap(String fileName) throws IOException {
        InputStream inputStream = getAssets().open(fileName);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        return bitmap;
    }

    public void launchBarDialog(View view) {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.processando));
        // A horizontal bar, running from 0 to the max of 100.
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setProgress(0);
        this.progressDialog.setMax(100);
        this.progressDialog.show();
        // Every two seconds the thread posts an increase of 2 through handler, so the bar needs 50
        // steps, about 100 seconds, to reach the max of 100, and it is dismissed once progress
        // equals the max; any exception ends the thread without a message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (ListExamplesActivity.this.progressDialog.getProgress() <= ListExamplesActivity.this.progressDialog.getMax()) {
                        Thread.sleep(2000);
                        ListExamplesActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ListExamplesActivity.this.progressDialog.incrementProgressBy(2);
                            }
                        });
                        if (ListExamplesActivity.this.progressDialog.getProgress() == ListExamplesActivity.this.progressDialog.getMax()) {
                            ListExamplesActivity.this.progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    @Override
    @SuppressLint({"SdCardPath"})
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        launchBarDialog(view);
        // Gallery positions start at 0, so position 0 maps to amostra1.jpg, the same order in
        // which onCreate loaded the images.
        String fileName = "amostra" + (position + 1) + ".jpg";
        File file = new File(Environment.getExternalStorageDirectory().toString() + "/Dropleaf/" + fileName);
        if (file.exists()) {
            Log.wtf("TA", "tas");
        }
        // Type 1 tells the next screen the image is a bundled sample; MainActivity sends 0 for
        // user images.
        Intent intent = new Intent(this, ConfigDimensionsPaperActivity.class);
        intent.putExtra("picturePath", file.getPath());
        intent.putExtra("tipoImagem", 1);
        startActivity(intent);
        // Because this screen finishes, going back from the dimensions screen skips the sample
        // list.
        finish();
    }

    @Override
    protected void onDestroy() {
        // The progress dialog goes with the screen, which finishes as soon as a sample is chosen.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return true;
    }

    /**
     * Serves the sample bitmaps to the Gallery by position; item and id are both just the
     * position.
     */
    public class GalleryAdapter extends BaseAdapter {
        public Context context;
        public Bitmap[] bitmaps;

        public GalleryAdapter(Context c, Bitmap[] b) {
            this.context = c;
            this.bitmaps = b;
        }

        @Override
        public int getCount() {
            return this.bitmaps.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call rather than reusing convertView, and each image is
            // framed by 2 pixels of black padding.
            ImageView imageView = new ImageView(this.context);
            imageView.setImageBitmap(this.bitmaps[position]);
            RelativeLayout relative = new RelativeLayout(this.context);
            relative.setPadding(2, 2, 2, 2);
            relative.setBackgroundColor(Color.BLACK);
            relative.addView(imageView);
            return relative;
        }
    }
}
