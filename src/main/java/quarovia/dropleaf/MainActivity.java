/*
 * Offers three ways to get a picture (camera, gallery pick, bundled samples) plus help, terms,
 * citation and menu screens. A tap records the chosen action in uploadMode. checkStoragePermission
 * then either runs that action or asks for storage permission, and onRequestPermissionsResult
 * calls it again after a grant. Camera and gallery return through onActivityResult, which opens
 * ConfigDimensionsPaperActivity with the picture's path. picturePath and imageUri are shared
 * between the launch and the result and are kept in the saved instance state; initSettings applies
 * the saved or device language before the layout is built and again on every result.
 */
package quarovia.dropleaf;

import androidx.appcompat.app.AppCompatActivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import org.opencv.android.OpenCVLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_READ_WRITE = 400;
    private static final Integer[] mImageIds = new Integer[]{R.drawable.ic_gallery, R.drawable.ic_cam, R.drawable.ic_file_pic};

    public Uri imageUri;

    public String picturePath;

    public int uploadMode;

    public ImageButton cameraButton, fileButton, examplesButton, helpButton;

    public TextView captureLabel, imageExamplesLabel, loadingLabel, helpLabel;

    public ImageView logoImage;

    public Button termsButton, citeButton;

    static {
        // Tries once per process, when the class loads, to load the OpenCV library bundled with
        // the app; the result is only logged.
        if (OpenCVLoader.initDebug()) {
            Log.d(TAG, "OK");
        } else {
            Log.d(TAG, "ERRO");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        initSettings();
        // Cancelled or failed results do nothing.
        if (resultCode == RESULT_OK) {
            Uri selectedImage;
            // Code 200 is the gallery pick: its content URI is resolved to a file path through the
            // "_data" column, and the path stays null if there is no such column or no row. Code
            // 100, the camera, skips this and uses the path and URI set before the camera was
            // launched.
            if (requestCode == 200) {
                selectedImage = data.getData();
                String[] filePathColumn = new String[]{"_data"};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                this.picturePath = null;
                if (cursor != null) {
                    int column = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && column >= 0) {
                        this.picturePath = cursor.getString(column);
                    }
                    cursor.close();
                }
                this.imageUri = selectedImage;
                // Without a file path the picture cannot be worked on, so nothing opens.
                if (this.picturePath == null) {
                    return;
                }
            }
            // The picture is decoded from imageUri with inSampleSize 7, which the decoder rounds
            // down to a power of two, then drawn onto a new bitmap of the same size and config; an
            // IOException here is only logged and the next screen still opens.
            try {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = 7;
                o.inJustDecodeBounds = false;

                InputStream in = getContentResolver().openInputStream(this.imageUri);
                Bitmap source = BitmapFactory.decodeStream(in, null, o);
                in.close();
                Bitmap bmpin = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
                new Canvas(bmpin).drawBitmap(source, 0.0f, 0.0f, new Paint());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Type 0 marks a user image. Every OK result that has reached here opens the dimensions
            // screen, whatever its request code.
            Intent intent = new Intent(this, ConfigDimensionsPaperActivity.class);
            intent.putExtra("picturePath", this.picturePath);
            intent.putExtra("tipoImagem", 0);
            startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The camera may outlive this process, so its file must survive a restart.
        if (savedInstanceState != null) {
            this.picturePath = savedInstanceState.getString("picturePath");
            this.imageUri = savedInstanceState.getParcelable("imageUri");
        }
        // initSettings runs before setContentView, so the language it passes to LocaleHelper is in
        // place when the layout is built.
        initSettings();
        setContentView(R.layout.activity_upload);
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        } catch (Exception e) {
            Log.e(TAG, "initToolbar()" + e.getMessage());
        }
        this.captureLabel = (TextView) findViewById(R.id.tv_capture_image);
        this.loadingLabel = (TextView) findViewById(R.id.tv_loading_image);
        this.imageExamplesLabel = (TextView) findViewById(R.id.tv_image_examples);
        this.helpLabel = (TextView) findViewById(R.id.tv_help);
        this.termsButton = (Button) findViewById(R.id.btn_termos);
        this.citeButton = (Button) findViewById(R.id.btn_cite);
        this.cameraButton = (ImageButton) findViewById(R.id.btn_upload_cam);
        this.fileButton = (ImageButton) findViewById(R.id.btn_upload_arquive);
        this.examplesButton = (ImageButton) findViewById(R.id.btn_upload_exemplos);
        this.helpButton = (ImageButton) findViewById(R.id.btn_upload_ajuda);
        this.logoImage = (ImageView) findViewById(R.id.iv_logo2);
        this.captureLabel.setText(R.string.menu_capture_image_sub);
        this.loadingLabel.setText(R.string.menu_loading_image_sub);
        this.imageExamplesLabel.setText(R.string.menu_image_examples_sub);
        this.helpLabel.setText(R.string.menu_help_sub);
        this.termsButton.setText(R.string.terms_of_use);
        this.citeButton.setText(R.string.how_cite_us);
        this.cameraButton.setOnClickListener(this);
        this.fileButton.setOnClickListener(this);
        this.examplesButton.setOnClickListener(this);
        this.helpButton.setOnClickListener(this);
        this.termsButton.setOnClickListener(this);
        this.citeButton.setOnClickListener(this);
        // The logo follows the language in this context's configuration: "pt" shows one resource
        // and any other language shows the other.
        if (getBaseContext().getResources().getConfiguration().locale.getLanguage().equals("pt")) {
            this.logoImage.setImageResource(R.drawable.logobioleaf_disable_);
        } else {
            this.logoImage.setImageResource(R.drawable.logobioleaf_disable_en);
        }
    }

    /**
     * Below API 23 storage permission is granted at install, so the action starts at once.
     * Otherwise only READ_EXTERNAL_STORAGE is checked, but both read and
     * write are requested.
     */
    public final void checkStoragePermission() {
        Log.i(TAG, "checkPermissionReadWritePictures()");
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            Intent cameraIntent;
            // uploadMode comes from onClick: 1 is the camera, 2 the gallery pick with request code
            // 200, and 3 the sample list; any other value, such as the initial 0, does nothing.
            switch (this.uploadMode) {
                case 1:
                    try {
                        // The photo goes to a folder under the app's internal files directory, in
                        // a file named from the current time to the second. The authority given to
                        // FileProvider must be the one the provider is registered under, or the
                        // call fails and the error is only logged. picturePath and imageUri are
                        // set before launch because onActivityResult reads them when code 100
                        // returns.
                        File folder = new File(getFilesDir(), "external_files");
                        folder.mkdir();
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File imageFile = new File(folder.getPath(), timeStamp + ".jpg");
                        this.picturePath = imageFile.getAbsolutePath();
                        this.imageUri = FileProvider.getUriForFile(this, "quarovia.dropleaf.fileprovider", imageFile);
                        cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        // "output" is the extra that tells the camera app where to write the
                        // full-size image, which is why the path is known in advance.
                        cameraIntent.putExtra("output", this.imageUri);
                        startActivityForResult(cameraIntent, 100);
                        return;
                    } catch (Exception e) {
                        Log.wtf(TAG, e.getMessage());
                        return;
                    }
                case 2:
                    startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 200);
                    return;
                case 3:
                    startActivity(new Intent(this, ListExamplesActivity.class));
                    return;
                default:
                    return;
            }
        }
        // When a rationale should be shown, the request is made only after the user taps OK;
        // Cancel closes the dialog without asking.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.str_title_message_permission)).setPositiveButton(getString(R.string.str_btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, MainActivity.PERMISSION_READ_WRITE);
                }
            }).setNegativeButton(getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_READ_WRITE);
        }
    }

    /**
     * setDefaultValues with false fills in the defaults from the settings XML only the first time
     * it runs. An empty or unset "prefLanguage" counts as no choice, so the device language is
     * used; otherwise the saved code is passed to LocaleHelper.setLocale.
     */
    public final void initSettings() {
        String savedLanguage;
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        String deviceLanguage = getBaseContext().getResources().getConfiguration().locale.getLanguage();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getString("prefLanguage", "").length() == 0) {
            savedLanguage = null;
        } else {
            savedLanguage = preferences.getString("prefLanguage", "");
        }
        if (savedLanguage == null) {
            LocaleHelper.setLocale(this, deviceLanguage);
        } else {
            LocaleHelper.setLocale(this, savedLanguage);
        }
    }

    /**
     * The id checks are separate ifs, and each button matches at most one of them. The three
     * upload buttons set uploadMode before calling checkStoragePermission, so a later permission
     * grant resumes the same action.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cite) {
            startActivity(new Intent(this, CiteActivity.class));
        }
        if (v.getId() == R.id.btn_termos) {
            startActivity(new Intent(this, TermsActivity.class));
        }
        if (v.getId() == R.id.btn_upload_ajuda) {
            startActivity(new Intent(this, HelpPageActivity.class));
        }
        if (v.getId() == R.id.btn_upload_cam) {
            this.uploadMode = 1;
            checkStoragePermission();
        }
        if (v.getId() == R.id.btn_upload_arquive) {
            this.uploadMode = 2;
            checkStoragePermission();
        }
        if (v.getId() == R.id.btn_upload_exemplos) {
            this.uploadMode = 3;
            checkStoragePermission();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Titles are read from resources each time the menu opens, not only when it is inflated.
        if (menu != null) {
            menu.findItem(R.id.action_about).setTitle(R.string.action_about);
            menu.findItem(R.id.action_developer).setTitle(R.string.action_developer);
            menu.findItem(R.id.action_settings).setTitle(R.string.action_settings);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Unknown items return true without starting anything; the three known ones open their
        // screen through the shared startActivity below.
        switch (item.getItemId()) {
            case R.id.action_about:
                i = new Intent(this, AboutActivity.class);
                break;
            case R.id.action_developer:
                i = new Intent(this, DeveloperActivity.class);
                break;
            case R.id.action_settings:
                i = new Intent(this, SettingsActivity.class);
                break;
            default:
                return true;
        }
        startActivity(i);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate; onActivityResult for code 100 relies on both values being present
        // after the activity is recreated.
        outState.putString("picturePath", this.picturePath);
        outState.putParcelable("imageUri", this.imageUri);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        // Both codes rerun checkStoragePermission only when the first result,
        // READ_EXTERNAL_STORAGE in this class's request, is granted. A denial, or an empty result
        // as when the request is interrupted, leaves the tap without effect.
        switch (requestCode) {
            case PERMISSION_READ_WRITE:
                Log.d(TAG, "External storage2");
                if (grantResult.length == 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                checkStoragePermission();
                return;
            case 500:
                Log.d(TAG, "External storage1");
                if (grantResult.length == 0 || grantResult[0] != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                checkStoragePermission();
                return;
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the load attempt on each resume; again only the outcome is logged.
        if (OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
        } else {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        }
    }
}
