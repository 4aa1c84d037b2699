/*
 * Loads a card photo scaled down for display, then runs a watershed segmentation in a background
 * task to find drops, measure them, and compute coverage, drop density, mean diameter and the
 * DV01/DV05/DV09 percentiles. The intent extras give the image path, type and card size. loadImage
 * decodes the image into originalBitmap and a mutable workingBitmap. ProcessImageTask copies
 * workingBitmap into the shared mat, paints the colored segmentation back into workingBitmap and
 * sets processed. Undo and the slider copy mat back to the screen, and the count button forwards
 * the results to ResultActivity. The OpenCV callback must create mat before any processing, and
 * onCreate must find the views before it wires listeners or loads the image.
 */
package quarovia.dropleaf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.opencv.android.AsyncServiceHelper;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class SectionAnaliseActivity extends AppCompatActivity {


    private static final String TAG = SectionAnaliseActivity.class.getSimpleName();

    /**
     * After a run, mat still holds the image as it was before segmentation, because the pipeline
     * writes only into other Mats. Undo, the slider reset and the count screen all read it back.
     */
    private Mat mat; private int dropCount;

    /**
     * Written by the background task and read on the UI thread by the count button; totalPixels is
     * rows times columns of the marker image.
     */
    private double heightCm, widthCm, dropDensity, dv01, dv05, dv09, coverageArea, matRows, matCols, totalPixels, coveredPixels, meanDiameter;
    private LinearLayout watershedButton, undoWatershedButton, countButton, returnButton;

    private TextView thresholdValueView;

    private SeekBar thresholdSeekBar;
    private ZoomImageView imageView;
    /**
     * thresholdLevel is the fixed gray cut for the binary mask. distanceFactor is the share of the
     * largest distance-transform value a pixel must exceed to become a seed, and the slider sets
     * it to progress × 0.01.
     */
    double thresholdLevel = 127;
    double distanceFactor = 0.17;

    /**
     * originalBitmap stays as decoded. workingBitmap is the mutable copy that is displayed and
     * then overwritten by the segmentation. resultBitmap is built only when the count button hands
     * the results on.
     */
    private Bitmap originalBitmap = null, workingBitmap = null, resultBitmap = null;
    /**
     * Set only after a successful run. It gates undo and count, and undo or any slider move clears
     * it.
     */
    private boolean processed = false;
    private String picturePath; private int imageType;
    private static File photoFile = null;
    /**
     * Read from the extras and passed unchanged to ResultActivity.
     */
    private int minDropSize;
    private TextView backLabel, resetLabel, processLabel, nextLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_section_analise);

        // Any exception during setup is logged, and the activity stays open with whatever was
        // initialized. readIntentExtras must run before loadImage, which needs the path and type,
        // and findViews must run before the listeners and the image view are used.
        try {
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            readIntentExtras();
            findViews();
            setupListeners();
            loadImage(picturePath,imageType);

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The "labels" preference defaults to true; when false, the four tutorial captions are
            // hidden.
            boolean showTutorial = sharedPref.getBoolean("labels", true);

            if (!showTutorial) {
                backLabel.setVisibility(View.GONE);
                nextLabel.setVisibility(View.GONE);
                resetLabel.setVisibility(View.GONE);
                processLabel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.wtf(TAG, e);
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();
        // initDebug tries the library bundled in the app. Status 0 is the success code, so the
        // callback is invoked directly to create mat.
        if (!OpenCVLoader.initDebug()) {
            Log.d("OpenCV", "Internal OpenCV library not found. Using OpenCV Manager for initialization");
            if (OpenCVLoader.initDebug()) {
                openCvCallback.onManagerConnected(0);
            } else {
                // Bind to the OpenCV Manager service, installing it when binding fails
                Log.w("OpenCVLoader", "OpenCV binaries are not packaged with application. Trying to use OpenCV Manager...");
                AsyncServiceHelper serviceHelper = new AsyncServiceHelper("2.4.12", this, openCvCallback);
                Intent intent = new Intent("org.opencv.engine.BIND");
                intent.setPackage("org.opencv.engine");
                // If binding to the engine service fails, the connection is released and the
                // callback is asked to install the manager service instead.
                if (!bindService(intent, serviceHelper.mServiceConnection, Context.BIND_AUTO_CREATE)) {
                    unbindService(serviceHelper.mServiceConnection);
                    AsyncServiceHelper.InstallService(this, openCvCallback);
                }
            }
        } else {
            Log.d("OpenCV", "OpenCV library found inside package. Using it!");
            openCvCallback.onManagerConnected(0);
        }
    }
    /**
     * Only the success status is handled here; any other status goes to BaseLoaderCallback's
     * default handling.
     */
    private BaseLoaderCallback openCvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case 0: // loaded successfully
                {
                    Log.i("OpenCV", "OpenCV loaded successfully");
                    // The Mat is created only once OpenCV reports success. Until then, processing
                    // fails with "mat == null". A later resume keeps the Mat that undo and count use.
                    if (mat == null) {
                        mat = new Mat();
                    }
                } break;
                default:
                {
                    // Failure statuses take the library's default path, so mat stays null and a
                    // later processing run reports "mat == null".
                    super.onManagerConnected(status);
                } break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                SectionAnaliseActivity.this.overridePendingTransition(0, 0);
                finish();
                break;
        }
        return true;
    }

    /**
     * Decodes in two passes: bounds only, then pixels with a sample size from the smaller of the
     * width and height ratios to 670×1000. For a 4000×3000 photo the ratios are 5 and 3, so
     * inSampleSize is 3, which BitmapFactory rounds down to a power of two (2). A photo smaller
     * than the reference gives 0, which the decoder treats as 1.
     */
    private void loadImage(String picturePath, Integer imageType) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);

        int imageWidth  = options.outWidth;
        int imageHeight = options.outHeight;
        int referenceWidth  =  (670);
        int referenceHeight = (1000);

        int sampleSizeWidth  = imageWidth  / referenceWidth;
        int sampleSizeHeight = imageHeight / referenceHeight;
        int sampleSize = Math.min(sampleSizeWidth,sampleSizeHeight);

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;

        // Type 0 decodes straight from the file path; type 1 opens the same path as a file Uri
        // through the content resolver.
        if (imageType == 0) {
            originalBitmap = BitmapFactory.decodeFile(picturePath, options);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } else if (imageType == 1) {
            photoFile = new File(this.picturePath);
            Uri selectedImage = Uri.fromFile(photoFile);
            try {
                InputStream in = getContentResolver().openInputStream(selectedImage);
                originalBitmap = BitmapFactory.decodeStream(in, null, options);
                in.close();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A mutable copy is needed because Utils.matToBitmap later writes into workingBitmap;
        // originalBitmap stays as decoded.
        workingBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        imageView.setImageBitmap(workingBitmap);
    }
    private void readIntentExtras() {

        // The keys must match those the calling screens put; a missing extras bundle throws inside
        // onCreate's try.
        Bundle extras = getIntent().getExtras();
        heightCm = extras.getDouble("alturaImagemCm");
        widthCm = extras.getDouble("larguraImagemCm");
        minDropSize = extras.getInt("tamMinimoGotas");
        this.picturePath = extras.getString("picturePath");
        this.imageType = extras.getInt("tipoImagem");
    }

    private void setupListeners() {

        // setMin exists only from API 26. On older devices the listener below clamps progress back
        // to 10, which calls it again with the clamped value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            thresholdSeekBar.setMin(10);
        }
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                thresholdValueView.setText(Integer.toString(progress));
                // The label shows the raw progress, and the factor is its hundredth. For example,
                // progress 25 makes seeds only where the normalized distance exceeds 0.25.
                distanceFactor = (0.01 * progress);
                if (progress < 10) seekBar.setProgress(10);
                // Any slider move discards a processed result, so the new factor takes effect only
                // after the user processes again.
                refreshProcessedImage();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Goes back to the dimension screen with the same image path and type, finishing this
        // screen so it is not stacked.
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SectionAnaliseActivity.this,ConfigDimensionsPaperActivity.class);
                intent.putExtra("picturePath", picturePath);
                intent.putExtra("tipoImagem", imageType);
                startActivity(intent);
                SectionAnaliseActivity.this.overridePendingTransition(0, 0);
                SectionAnaliseActivity.this.finish();
            }
        });

        undoWatershedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the unsegmented image from mat and re-enables processing; without a
                // processed result there is nothing to undo.
                if (processed)
                {
                    Utils.matToBitmap(mat,workingBitmap);
                    imageView.setImageBitmap(workingBitmap);
                    watershedButton.setEnabled(true);
                    processed = false;
                }
            }
        });
        watershedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // A new task per click is required, since an AsyncTask instance can be executed
                // only once.
                ProcessImageTask processTask = new ProcessImageTask();
                processTask.execute();
            }
        });
        countButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matToBitmap needs a destination of the Mat's size, so a fresh ARGB_8888 bitmap
                // of workingBitmap's size receives the unsegmented image. It travels through a
                // static field, while the measurements go as extras under the keys ResultActivity
                // reads.
                if (processed) {
                    resultBitmap = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Utils.matToBitmap(mat,resultBitmap);
                    ResultActivity.zoomImageBitmap2 = resultBitmap;
                    Intent intent = new Intent(SectionAnaliseActivity.this, ResultActivity.class);
                    intent.putExtra("larguraImagemCm", widthCm);
                    intent.putExtra("alturaImagemCm", heightCm);
                    intent.putExtra("tamMinimoGotas", minDropSize);
                    intent.putExtra("numeroDeGotas", dropCount);
                    intent.putExtra("areaCobertura", coverageArea);
                    intent.putExtra("densidadeGotas", dropDensity);
                    intent.putExtra("DV01", dv01);
                    intent.putExtra("DV05", dv05);
                    intent.putExtra("DV09", dv09);
                    intent.putExtra("diametroMedio", meanDiameter);
                    intent.putExtra("picturePath", picturePath);
                    intent.putExtra("tipoImagem", imageType);
                    startActivity(intent);
                    finish();
                }else{
                    // Without a processed result, the user only gets an informational dialog whose
                    // OK button does nothing beyond closing it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SectionAnaliseActivity.this);
                    builder.setTitle(getString(R.string.str_results_title));
                    builder.setMessage(getString(R.string.str_results_description))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {}
                            });
                    AlertDialog alerta = builder.create();
                    alerta.show();
                }
            }
        });
    }

    private void findViews() {

        imageView = (ZoomImageView)findViewById(R.id.my_zoomimageview);
        countButton = (LinearLayout) findViewById(R.id.bt_contar);
        watershedButton = (LinearLayout) findViewById(R.id.bt_executarWatershed);
        undoWatershedButton = (LinearLayout) findViewById(R.id.bt_desfazerWatershed);
        returnButton = (LinearLayout) findViewById(R.id.btn_return);

        thresholdValueView = (TextView)findViewById(R.id.tv_ThreshouldDistancia);
        thresholdSeekBar = (SeekBar)findViewById(R.id.sb_ThreshouldDistancia);

        backLabel = (TextView) findViewById(R.id.tv_label_back);
        resetLabel = (TextView) findViewById(R.id.tv_label_reset);
        processLabel = (TextView) findViewById(R.id.tv_label_process);
        nextLabel = (TextView) findViewById(R.id.tv_label_next);

    }

    /**
     * Same restore as the undo button, guarded so a conversion failure is only logged.
     */
    private void refreshProcessedImage() {

        try {
            if (processed) {
                Utils.matToBitmap(mat, workingBitmap);
                imageView.setImageBitmap(workingBitmap);
                watershedButton.setEnabled(true);
                processed = false;
            }
        } catch (Exception e) {
            Log.wtf(TAG, e.getMessage());
        }
    }

    /**
     * The dialog is created on the UI thread before the work, and the heavy work runs in
     * doInBackground. A null errorMessage is what onPostExecute takes as success.
     */
    private class ProcessImageTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog progressDialog;
        private String errorMessage;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SectionAnaliseActivity.this);
            progressDialog.setMessage(getText(R.string.str_message_process_image));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... command) {

            try {

                Bitmap bmp = workingBitmap;
                // This local shadows the field, and bitmapToMat below fills the shared Mat in
                // place, which is what undo and count read later.
                Mat mat = SectionAnaliseActivity.this.mat;

                if (bmp == null) {
                    throw new IllegalArgumentException("bmp == null");
                }
                if (mat == null) {
                    throw new IllegalArgumentException("mat == null");
                }

                // The false argument keeps alpha un-premultiplied; mat becomes a 4-channel RGBA
                // copy of the displayed bitmap.
                Utils.bitmapToMat(bmp, mat,false);

                // cvtColor reallocates its destination to the source's size and type, so mask's
                // initial dimensions do not survive.
                Mat mask = new Mat(mat.width(), mat.rows(), CvType.CV_8UC1);
                Mat mBgr = new Mat();

                // The pipeline is: RGBA to 3-channel BGR (which watershed needs), then to gray, then
                // an inverted binary threshold so dark drops become foreground.
                Imgproc.cvtColor(mat, mBgr, Imgproc.COLOR_RGBA2BGR);
                Imgproc.cvtColor(mBgr, mask, Imgproc.COLOR_RGB2GRAY);
                // With the level at 127, a gray value of 100 becomes 255 (drop) and 200 becomes 0
                // (background).
                Imgproc.threshold(mask, mask, thresholdLevel, 255, Imgproc.THRESH_BINARY_INV);
                Mat distances = new Mat();
                // Each drop pixel gets its distance to the nearest background pixel. Normalizing
                // to 0..1 makes distanceFactor relative to the widest drop: with a maximum of 20
                // px and a factor of 0.17, only pixels farther than 3.4 px stay as cores.
                Imgproc.distanceTransform(mask, distances, Imgproc.DIST_L2, Imgproc.DIST_MASK_3);
                Core.normalize(distances, distances, 0.0, 1.0, Core.NORM_MINMAX);
                Imgproc.threshold(distances, distances, distanceFactor, 1, Imgproc.THRESH_BINARY);
                Mat peaks = new Mat();
                // Converting to 8-bit turns the 1.0 cores into 1, giving the single-channel binary
                // image findContours accepts.
                distances.convertTo(peaks, CvType.CV_8U);
                LinkedList<MatOfPoint> contours = new LinkedList<MatOfPoint>();
                Mat hierarchy = new MatOfInt4();
                hierarchy.convertTo(hierarchy, CvType.CV_32SC1);
                // Only outer contours are kept, so each separate core becomes exactly one seed
                // even if it has holes.
                Imgproc.findContours(peaks, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

                // Starts all 0, unknown, since a new Mat holds whatever its memory held before.
                Mat markers = new Mat(mBgr.rows(), mBgr.cols(), CvType.CV_32SC1, new Scalar(0));
                for (int i = 0; i < contours.size(); i++) {
                    // Filling contour i with i+1 labels the seeds 1..n, leaving 0 as the unknown
                    // region that watershed floods.
                    Imgproc.drawContours(markers, contours, i, new Scalar(i + 1), -1);
                }
                double[] backgroundColor = {255, 255, 255, 0};
                // In the 32-bit single-channel marker image only the first scalar value, 255, is
                // written, seeding the background as a small disc at the top-left corner.
                Imgproc.circle(markers, new Point(5.0, 5.0), 3, new Scalar(backgroundColor[0], backgroundColor[1], backgroundColor[2], backgroundColor[3]), -1);
                // Watershed rewrites markers in place, giving every pixel a seed label and marking
                // the boundaries between regions with -1.
                Imgproc.watershed(mBgr, markers);
                Random rand = new Random();
                LinkedList<double[]> colorTab = new LinkedList<double[]>();
                for(int i = 0; i < contours.size(); i++) {
                    // Each channel falls in 20..245, so drop colors differ from the white used for
                    // background and boundaries.
                    double[] colors = { rand.nextInt(226)+20, rand.nextInt(226)+20, rand.nextInt(226)+20 };
                    colorTab.addLast(colors);
                }
                Mat wshed = new Mat(markers.size(), CvType.CV_8UC3);
                double[] indexes = null;
                double[] watershedColor = {255, 255, 255};
                matRows = markers.rows(); matCols = markers.cols(); totalPixels = matRows * matCols;

                ArrayMap<Integer, LinkedList<Point>> indexesbyDrop = new ArrayMap<>();
                int count;
                coveredPixels = 0;

                for(int i = 0; i < markers.rows(); i++)
                {
                    // Reports a percentage per row; with 500 rows, row index 249 publishes
                    // 250×100/500 = 50.
                    publishProgress((i+1)*100/markers.rows());

                    for(int j = 0; j < markers.cols(); j++)
                    {
                        indexes = markers.get(i, j);
                        count = (int)indexes[0];
                        // Only labels 1..n count as drops. The -1 boundaries, 0 and the background
                        // seed label go white and are not counted in coveredPixels.
                        if(count > 0 && count < contours.size()+1)
                        {
                            wshed.put(i, j, colorTab.get(count - 1));
                            coveredPixels++;
                            // Groups pixel coordinates by label, with the row stored as x and the
                            // column as y. push adds each point at the head of the drop's list.
                            if (!indexesbyDrop.containsKey(count)){
                                indexesbyDrop.put(count, new LinkedList<Point>());
                                indexesbyDrop.get(count).push(new Point(i,j));
                            }else{
                                indexesbyDrop.get(count).push(new Point(i,j));
                            }
                        }else {
                            wshed.put(i, j, watershedColor);
                        }
                    }
                }
                double polygonArea = 0; MatOfPoint approxCurve;
                ArrayMap<Integer, Double> areas = new ArrayMap<>();
                ArrayMap<Integer, Double> volumes = new ArrayMap<>();
                ArrayMap<Integer, Double> diameters = new ArrayMap<>();
                double diameter; double totalDiameter = 0;
                double minDiameter, maxDiameter;
                minDiameter = Double.MAX_VALUE; maxDiameter = Double.MIN_VALUE;

                for(Integer key : indexesbyDrop.keySet()) {
                    approxCurve = new MatOfPoint();
                    // fromList builds a Mat with one row per point and a single two-channel
                    // column. A drop of k pixels therefore gives rows() = k and width() = 1.
                    approxCurve.fromList(indexesbyDrop.get(key));
                    // This step is scaled by pi and then divided by pi again, so polygonArea ends
                    // up as rows() * width() / 4 of the curve built from the drop's pixel list.
                    double scaledRows = approxCurve.rows() / 2.0 * Math.PI;
                    polygonArea = approxCurve.width() / 2.0 * scaledRows / Math.PI;
                    // pixel measure scaled by the image row count
                    diameter = 2*Math.sqrt(polygonArea)*(59266.6/markers.rows());
                    double radiusF = diameter / 2;
                    // This is the area of a circle with the computed diameter, stored per label
                    // alongside volume and diameter.
                    double area = Math.PI * Math.pow((radiusF),2);
                    // sphere volume: pi/6 * d^3
                    double volume = Math.PI / 6 * Math.pow(diameter,3);
                    totalDiameter += diameter;
                    areas.put(key,area);
                    volumes.put(key,volume);
                    diameters.put(key,diameter);
                    if (diameter < minDiameter)
                        minDiameter = diameter;
                    if (diameter > maxDiameter)
                        maxDiameter = diameter;
                }

                List<Double> sortedDiameters = new LinkedList<>();
                sortedDiameters.addAll(diameters.values());
                // Percentiles are taken from the ascending list at positions size × 0.1, 0.5 and
                // 0.9. A whole-number position picks that index, and a fractional one averages it
                // with the next index.
                Collections.sort(sortedDiameters);
                double position01 = sortedDiameters.size() * 0.1; double position05 = sortedDiameters.size() * 0.5; double position09 = sortedDiameters.size()*0.9;
                double x01 = 0, x05 = 0, x09 = 0;

                if (sortedDiameters.size() > 1) {
                    // For 15 diameters the positions are 1.5, 7.5 and 13.5, averaging indexes 1–2,
                    // 7–8 and 13–14. For 10 they are 1, 5 and 9, picking single indexes.
                    if (position01 == Math.floor(position01)) {
                        x01 = (sortedDiameters.get((int) position01));
                    } else {
                        x01 = (sortedDiameters.get((int) position01) + sortedDiameters.get(1 + (int) position01)) / 2;
                    }
                    if (position05 == Math.floor(position05)) {
                        x05 = (sortedDiameters.get((int) position05));
                    } else {
                        x05 = (sortedDiameters.get((int) position05) + sortedDiameters.get(1 + (int) position05)) / 2;
                    }
                    if (position09 == Math.floor(position09)) {
                        x09 = (sortedDiameters.get((int) position09));
                    } else if ((position09 + 1) < sortedDiameters.size() ) {
                        x09 = (sortedDiameters.get((int) position09) + sortedDiameters.get(1 + (int) position09)) / 2;
                    } else {
                        x09 = (sortedDiameters.get((int) position09));
                    }
                } else {
                    // With exactly one diameter all three percentiles equal it. With no diameters,
                    // sortedDiameters.get(0) throws, and the exception is reported through errorMessage.
                    x01 = sortedDiameters.get(0);
                    x05 = sortedDiameters.get(0);
                    x09 = sortedDiameters.get(0);
                }

                // returns information to PRINT RESULTS
                dropCount = contours.size();
                // This is a fraction from 0 to 1; for example, 30000 drop pixels out of 600000
                // give 0.05.
                coverageArea = (coveredPixels) / totalPixels;
                dropDensity = dropCount / (heightCm * widthCm);
                // The divisor is indexesbyDrop.size(), while dropCount uses the contour count; the two
                // differ when a label claims no pixels.
                meanDiameter = totalDiameter / indexesbyDrop.size();
                dv01 = x01;
                dv05 = x05;
                dv09 = x09;

                // The colored segmentation replaces the displayed bitmap. The sizes match because
                // markers was built from that same bitmap.
                Utils.matToBitmap(wshed, workingBitmap);
                // On success errorMessage was never assigned, so null is returned.
                return errorMessage;
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the null checks above, becomes the message shown by
                // onPostExecute. In that case workingBitmap may not have been overwritten.
                errorMessage = e.getMessage();
                return errorMessage;
            }
        }

        @Override
        protected void onProgressUpdate(Integer[] progress) {
            // Runs on the UI thread with the percentage published from the row loop.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String message) {

            progressDialog.dismiss();

            // Success is read from the field, which holds the same value as message. It shows the
            // result, marks it processed, shares the bitmap through ResultActivity's static field,
            // and locks processing until undo or the slider clears it.
            if (errorMessage == null) {
                    Toast.makeText(getBaseContext(), getString(R.string.str_message_image_processed_successfully), Toast.LENGTH_LONG).show();
                    imageView.setImageBitmap(workingBitmap);
                    processed = true;
                    ResultActivity.zoomImageBitmap = workingBitmap;
                    watershedButton.setEnabled(false);
                    countButton.setEnabled(true);
            }else {
                // On failure processed keeps its previous value and the buttons are left
                // unchanged.
                Toast.makeText(getBaseContext(), "Error: " + message, Toast.LENGTH_LONG).show();
            }
        }
    }
}
