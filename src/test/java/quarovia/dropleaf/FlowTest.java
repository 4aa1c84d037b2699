/*
 * Walks the paper-size form, the area screen and the result screen under Robolectric. The form
 * validates the typed sizes and forwards them, and the area screen parses them and starts the
 * analysis. The result screen is then zoomed with two fingers, shared and saved. Result bitmaps
 * are set through ResultActivity's static fields before the activity is built, and a before-hook
 * clears FileProvider's static cache of roots between tests.
 */
package quarovia.dropleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlowTest {

    /** FileProvider keeps the roots of the first test's data folder; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // Reaches the private static sCache by reflection; get(null) works because the field is
        // static, and clearing it forces roots to be rebuilt from the current application.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Builds the form with the given picture path and image type 1, types the three fields as text
     * and presses Next. Callers then inspect field errors, toasts or the recorded next intent.
     */
    private static ConfigDimensionsPaperActivity form(String picture, String height, String width, String minimum) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigDimensionsPaperActivity.class)
                .putExtra("picturePath", picture).putExtra("tipoImagem", 1);
        ConfigDimensionsPaperActivity form = Robolectric.buildActivity(ConfigDimensionsPaperActivity.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.txt_height)).setText(height);
        ((EditText) form.findViewById(R.id.txt_width)).setText(width);
        ((EditText) form.findViewById(R.id.txt_min_size)).setText(minimum);
        form.findViewById(R.id.bt_save).performClick();
        return form;
    }

    private static CharSequence error(Activity form, int id) {
        return ((EditText) form.findViewById(id)).getError();
    }

    @Test
    public void formReportsEmptyFieldsAndAMinimumLargerThanThePage() {
        ConfigDimensionsPaperActivity empty = form("card.jpg", "", "", "");
        assertEquals(empty.getString(R.string.err_empty_height), error(empty, R.id.txt_height).toString());
        assertEquals(empty.getString(R.string.err_empty_width), error(empty, R.id.txt_width).toString());
        assertEquals(empty.getString(R.string.err_empty_minimum_size), error(empty, R.id.txt_min_size).toString());
        assertEquals(null, shadowOf(empty).getNextStartedActivity());
        ConfigDimensionsPaperActivity noSides = form("card.jpg", "", "", "2");
        assertEquals(noSides.getString(R.string.err_empty_height), error(noSides, R.id.txt_height).toString());
        assertEquals(null, shadowOf(noSides).getNextStartedActivity());
        // Comma decimals such as "29,7" are accepted, and a valid form starts the next screen.
        assertNotNull(shadowOf(form("card.jpg", "29,7", "21,0", "2,5")).getNextStartedActivity());

        // A minimum of 25 on a 29.7 by 21 page is refused with the page-limit toast, and nothing
        // starts.
        ConfigDimensionsPaperActivity tooLarge = form("card.jpg", "29.7", "21", "25");
        assertEquals(tooLarge.getString(R.string.err_size_limit_page), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(tooLarge).getNextStartedActivity());
        tooLarge.findViewById(R.id.btn_return).performClick();
        assertTrue(tooLarge.isFinishing());
    }

    @Test
    public void nextCarriesThePictureAndSizesThroughTheAreaScreen() throws Exception {
        // A 60 × 90 white JPEG in the cache folder gives the area screen a real file to decode.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card.jpg");
        Bitmap card = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            card.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Turning the labels preference off must hide the navigation labels on both screens;
        // commit writes synchronously, so the activities read the new value when created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("labels", false).commit();
        ConfigDimensionsPaperActivity form = form(picture.getPath(), "29.7", "21", "2");
        assertEquals(View.GONE, form.findViewById(R.id.tv_label_next).getVisibility());
        Intent toArea = shadowOf(form).getNextStartedActivity();
        assertEquals(ConfigAreaPaperActivity.class.getName(), toArea.getComponent().getClassName());

        ConfigAreaPaperActivity area = Robolectric.buildActivity(ConfigAreaPaperActivity.class, toArea).setup().get();
        assertNotNull(((ImageView) area.findViewById(R.id.my_zoomimageview)).getDrawable());
        assertEquals(View.GONE, area.findViewById(R.id.tv_label_back).getVisibility());
        area.findViewById(R.id.bt_save).performClick();
        Intent toAnalysis = shadowOf(area).getNextStartedActivity();
        assertEquals(SectionAnaliseActivity.class.getName(), toAnalysis.getComponent().getClassName());
        assertEquals(picture.getPath(), toAnalysis.getStringExtra("picturePath"));
        assertEquals(1, toAnalysis.getIntExtra("tipoImagem", -1));
        // The typed "29.7", "21" and "2" arrive as 29.7, 21.0 and the int 2, so the area screen's
        // parsing is checked end to end.
        assertEquals(29.7, toAnalysis.getDoubleExtra("alturaImagemCm", 0), 0);
        assertEquals(21.0, toAnalysis.getDoubleExtra("larguraImagemCm", 0), 0);
        assertEquals(2, toAnalysis.getIntExtra("tamMinimoGotas", 0));
        area.findViewById(R.id.btn_return).performClick();
        assertTrue(area.isFinishing());
    }

    /**
     * The bitmaps reach ResultActivity through static fields rather than extras, so they are
     * assigned before the activity is built; visible() attaches the window so views are measured
     * and laid out.
     */
    private static ResultActivity result() {
        // Wider than the screen, as a phone photo is.
        ResultActivity.zoomImageBitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        ResultActivity.zoomImageBitmap2 = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("numeroDeGotas", 3).putExtra("alturaImagemCm", 10.0).putExtra("larguraImagemCm", 5.0);
        return Robolectric.buildActivity(ResultActivity.class, intent).setup().visible().get();
    }

    private static MotionEvent touch(int action, float... xs) {
        // Builds a multi-pointer touch event: pointer i has id i and sits at x = xs[i], y = 100,
        // as a touchscreen finger.
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xs[i];
            places[i].y = 100;
        }
        // The arguments after the coordinates are meta state, button state, x and y precision of
        // 1, device id, edge flags, source and flags.
        return MotionEvent.obtain(0, 0, action, xs.length, fingers, places, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void twoFingersZoomTheResultPicture() {
        ImageView picture = result().findViewById(R.id.zoomimageview);
        float[] before = new float[9], after = new float[9];
        picture.getImageMatrix().getValues(before);
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        // The second finger goes down at x = 200 while the first stays at 100; pointer index 1 is
        // packed into the action's upper bits.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        // The fingers spread from 100 apart to 180 and then 260, so the scale detector reports a
        // growing span and the view must zoom in by more than 20 percent.
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 240));
        picture.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 280));
        picture.getImageMatrix().getValues(after);
        assertTrue(before[Matrix.MSCALE_X] + " -> " + after[Matrix.MSCALE_X], after[Matrix.MSCALE_X] > 1.2 * before[Matrix.MSCALE_X]);
    }

    private static void choose(ResultActivity result, int item) {
        Menu menu = ((Toolbar) result.findViewById(R.id.toolbar)).getMenu();
        // Calls the handler directly with the item found in the toolbar menu instead of tapping
        // it.
        result.onOptionsItemSelected(menu.findItem(item));
    }

    private static void assertJpeg(InputStream in) throws Exception {
        try (InputStream jpeg = in) {
            // A JPEG begins with the bytes FF D8; more than 100 bytes reported available rules out
            // an empty or truncated file.
            assertEquals(0xFF, jpeg.read());
            assertEquals(0xD8, jpeg.read());
            assertTrue(jpeg.available() > 100);
        }
    }

    @Test
    public void shareSendsTheResultAsAJpegContentUri() throws Exception {
        ResultActivity result = result();
        choose(result, R.id.menu_item_share);
        // Share opens a chooser that wraps a send intent. Its stream must be a content URI from
        // the app's FileProvider authority, and reading it through the content resolver must give
        // a JPEG.
        Intent chooser = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        assertEquals("quarovia.dropleaf.fileprovider", stream.getAuthority());
        assertJpeg(result.getContentResolver().openInputStream(stream));
    }

    @Test
    public void saveWritesTheResultJpegWithBothPicturesAndEveryValueAndSaysWhetherItDid() throws Exception {
        ResultActivity result = result();
        File folder = new File(ResultActivity.findStorageDirectory(), result.getString(R.string.app_name));
        // A plain file in place of the app folder makes the save fail with the not-saved toast.
        // Once it is deleted, the save succeeds and leaves exactly one file in the folder.
        folder.createNewFile();
        choose(result, R.id.menu_item_save);
        assertEquals(result.getString(R.string.str_message_file_not_saved), ShadowToast.getTextOfLatestToast());
        folder.delete();
        choose(result, R.id.menu_item_save);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertJpeg(new FileInputStream(saved[0]));
        int capturedWidth = BitmapFactory.decodeFile(saved[0].getPath()).getWidth();
        for (int id : new int[] {R.id.zoomimageview, R.id.zoomimageview2, R.id.tv_alturaLarguraCm, R.id.tv_gotas,
                R.id.tv_area, R.id.tv_density, R.id.tv_v01, R.id.tv_v05, R.id.tv_v09, R.id.tv_diametro}) {
            View shown = result.findViewById(id);
            // Each view's right edge is its parent's left plus its own right. The saved picture
            // must be at least that wide, so no picture or value is cut off, and each view must
            // have a width above zero.
            int right = ((View) shown.getParent()).getLeft() + shown.getRight();
            assertTrue(result.getResources().getResourceEntryName(id) + " ends at " + right + " of " + capturedWidth,
                    shown.getWidth() > 0 && right <= capturedWidth);
        }
        assertEquals(result.getString(R.string.str_message_file_saved_successfully), ShadowToast.getTextOfLatestToast());
    }
}
