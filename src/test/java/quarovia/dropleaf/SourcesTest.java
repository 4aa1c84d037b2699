/*
 * Robolectric tests drive MainActivity's three picture sources (camera, gallery and the sample
 * list) through to the intent that opens ConfigDimensionsPaperActivity with the picture's path and
 * a type. They also drive the storage permission request and the explanation dialog shown before
 * it. Storage permissions are granted before the activity is built so that its clicks find them.
 * Tests share state through the static GalleryProvider.picture and through FileProvider's static
 * root cache, which is emptied before each test.
 */
package quarovia.dropleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Gallery;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourcesTest {

    /**
     * The two storage permissions that are granted, asked for and answered together; the
     * permission test checks that the request holds this many.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Plays the gallery's part: one picture, whose "_data" column is its file path, or none. */
    public static class GalleryProvider extends ContentProvider {
        /**
         * Static so the test can set it while Robolectric creates the provider instance; null
         * stands for a gallery entry with no picture.
         */
        static File picture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns, so the single value in the
            // row fits a projection of one column such as "_data".
            MatrixCursor cursor = new MatrixCursor(columns);
            // With no picture the cursor is empty, and the gallery test expects no dimensions
            // screen then.
            if (picture != null) {
                cursor.addRow(new Object[]{picture.getPath()});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Hands out the picture's bytes read-only, for callers that open the content URI as a
            // stream.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as a JPEG, whatever it names.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** FileProvider keeps the roots of the first test's data folder; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is private and static, so it is read by reflection with a null receiver and
        // emptied in place.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void writeJpeg(File file) throws Exception {
        // A small white 40 by 60 picture is enough for a real JPEG whose size is greater than
        // zero.
        Bitmap card = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        // The camera's external_files folder and the cache folder may not exist yet in a fresh
        // test data folder.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            card.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static MainActivity home(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        }
        // setup() runs the activity through create, start and resume, so its buttons can be
        // clicked at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void assertOpensDimensions(Activity from, String picture, int type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(ConfigDimensionsPaperActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(picture, next.getStringExtra("picturePath"));
        // The default -1 matches neither 0 nor 1, so a missing type extra fails the check.
        assertEquals(type, next.getIntExtra("tipoImagem", -1));
    }

    @Test
    public void cameraPhotoOpensTheDimensionsScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = shown.get();
        home.findViewById(R.id.btn_upload_cam).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // 100 is the request code the camera result is sent back with.
        assertEquals(100, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("quarovia.dropleaf.fileprovider", output.getAuthority());
        File photo = new File(home.picturePath);
        // The photo file lies under files/external_files, inside the roots that the FileProvider
        // authority serves.
        assertEquals(new File(home.getFilesDir(), "external_files"), photo.getParentFile());
        // Empties the queue so that the null check after the cancelled result sees only what that
        // result starts.
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        // The JPEG is written only now, as a camera would write it before answering OK.
        writeJpeg(photo);
        // The system may end the app while the camera is in front and bring the screen back.
        Bundle state = new Bundle();
        shown.saveInstanceState(state).pause().stop().destroy();
        // The new activity gets only the saved Bundle, so picturePath must come back from saved
        // state for the result to name the photo.
        home = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Type 0 is expected for a camera photo, and the gallery test expects the same.
        assertOpensDimensions(home, photo.getPath(), 0);
    }

    @Test
    public void galleryPictureOpensTheDimensionsScreen() throws Exception {
        GalleryProvider.picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        writeJpeg(GalleryProvider.picture);
        // Registers the provider under the authority used by the content URIs below, so queries
        // and opens reach it.
        Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
        MainActivity home = home(true);
        home.findViewById(R.id.btn_upload_arquive).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(200, pick.requestCode);

        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/1")));
        // The path expected is the one from the provider's "_data" column, not the content URI.
        assertOpensDimensions(home, GalleryProvider.picture.getPath(), 0);
        GalleryProvider.picture = null;
        shadowOf(home).clearNextStartedActivities();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery.test/images/2")));
        // The empty cursor for images/2 must start nothing.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void sampleCardOpensTheDimensionsScreen() {
        MainActivity home = home(true);
        home.findViewById(R.id.btn_upload_exemplos).performClick();
        // The samples button starts the list with a plain startActivity, not for a result.
        Intent list = shadowOf(home).getNextStartedActivity();
        assertEquals(ListExamplesActivity.class.getName(), list.getComponent().getClassName());

        ListExamplesActivity samples = Robolectric.buildActivity(ListExamplesActivity.class, list).setup().get();
        Gallery gallery = samples.findViewById(R.id.gallery);
        // Each of the four samples must have been decoded into a bitmap.
        assertEquals(4, gallery.getAdapter().getCount());
        for (Bitmap sample : ((ListExamplesActivity.GalleryAdapter) gallery.getAdapter()).bitmaps) {
            assertNotNull(sample);
        }
        // Position 1 is the second sample, which is copied as amostra2.jpg.
        gallery.performItemClick(null, 1, 1);
        File copy = new File(android.os.Environment.getExternalStorageDirectory(), "Dropleaf/amostra2.jpg");
        assertTrue(copy.length() > 0);
        // Samples are expected with type 1, unlike the camera and the gallery.
        assertOpensDimensions(samples, copy.getPath(), 1);
        assertTrue(samples.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedForAndAGrantStartsTheSource() {
        MainActivity home = home(false);
        home.findViewById(R.id.btn_upload_arquive).performClick();
        assertEquals(400, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(STORAGE.length, shadowOf(home).getLastRequestedPermission().requestedPermissions.length);
        // Robolectric records the permission request as a started activity; reading it here takes
        // it off the queue for the null check below.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // An empty answer and a denial (-1 for each permission) must both leave the picker
        // unstarted.
        home.onRequestPermissionsResult(400, new String[0], new int[0]);
        home.onRequestPermissionsResult(400, STORAGE, new int[]{-1, -1});
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());

        // Granted in the shadow too, so a permission check made while handling the result also
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // 0 for each permission is a grant; the pending source was the archive button, so the
        // picker starts.
        home.onRequestPermissionsResult(400, STORAGE, new int[]{0, 0});
        assertEquals(Intent.ACTION_PICK, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void aUserWhoRefusedBeforeIsToldWhy() {
        MainActivity home = home(false);
        // Marks the first permission as refused before, which leads to the explanation dialog
        // instead of a request.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        home.findViewById(R.id.btn_upload_cam).performClick();
        assertEquals(home.getString(R.string.str_title_message_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(home).getLastRequestedPermission());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's button before the request is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, shadowOf(home).getLastRequestedPermission().requestCode);
    }
}
