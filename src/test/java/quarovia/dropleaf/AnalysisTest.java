/*
 * Drives SectionAnaliseActivity under Robolectric with generated cards. Each test writes a white
 * JPEG with black discs and opens the screen for a 10 by 5 cm page with minimum 1. It then clicks
 * processing and counting and checks the shown bitmap, toasts, dialogs and the figures sent to
 * ResultActivity. AsyncTask work runs inline and the main looper is drained after each click, so
 * results exist as soon as a click returns.
 */
package quarovia.dropleaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.text.NumberFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Bitmap, Canvas and JPEG coding do real pixel work, so the drawn discs
 * really reach the decoded file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalysisTest {

    private static final int WIDTH = 240, HEIGHT = 300;
    /**
     * Counter that gives each written card its own file name, card0.jpg, card1.jpg and so on, so
     * several cards in one test never overwrite each other.
     */
    private int cards;

    @Before
    public void runTasksAtOnce() {
        // Every AsyncTask now runs on the calling thread, so background work started by a click is
        // finished when the click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A white card with black discs of the given radii, one in each cell of a 4-column grid. */
    private String card(int... radii) throws Exception {
        Bitmap card = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (int i = 0; i < radii.length; i++) {
            // Centres are 60 px apart across and 75 px down from (30, 38): disc i = 3 sits at
            // (210, 38) and i = 4 starts a second row at (30, 113).
            new Canvas(card).drawCircle(30 + 60 * (i % 4), 38 + 75 * (i / 4), radii[i], paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "card" + cards++ + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so edge pixels turn grey and the decoded discs differ
            // slightly from the drawn ones.
            card.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    private static SectionAnaliseActivity open(String picture) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SectionAnaliseActivity.class)
                .putExtra("picturePath", picture).putExtra("tipoImagem", 0)
                .putExtra("alturaImagemCm", 10.0).putExtra("larguraImagemCm", 5.0)
                .putExtra("tamMinimoGotas", 1);
        return Robolectric.buildActivity(SectionAnaliseActivity.class, intent).setup().get();
    }

    private static void click(SectionAnaliseActivity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap shown(SectionAnaliseActivity screen) {
        return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.my_zoomimageview)).getDrawable()).getBitmap();
    }

    /** Processes the card and counts: the figures that the results screen gets. */
    private Intent figures(int... radii) throws Exception {
        SectionAnaliseActivity screen = open(card(radii));
        click(screen, R.id.bt_executarWatershed);
        click(screen, R.id.bt_contar);
        // The shadow records the started intent instead of launching it; null here would mean
        // counting started nothing.
        Intent results = shadowOf(screen).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), results.getComponent().getClassName());
        return results;
    }

    @Test
    public void processingAndCountingGiveTheFiguresOfTheDrops() throws Exception {
        int[] radii = {6, 10, 14, 20};
        SectionAnaliseActivity screen = open(card(radii));
        click(screen, R.id.bt_executarWatershed);
        assertEquals(screen.getString(R.string.str_message_image_processed_successfully), ShadowToast.getTextOfLatestToast());
        // Centre of the largest disc, radius 20; processing must recolour it, and the colour is
        // kept to compare with the result screen.
        int drop = shown(screen).getPixel(30 + 60 * 3, 38);
        assertNotEquals(Color.BLACK, drop);
        assertEquals(Color.WHITE, shown(screen).getPixel(120, 250));
        click(screen, R.id.bt_contar);
        Intent results = shadowOf(screen).getNextStartedActivity();

        assertEquals(4, results.getIntExtra("numeroDeGotas", 0));
        double discs = 0;
        for (int r : radii) {
            discs += Math.PI * r * r;
        }
        // Expected coverage is the discs' total area over the card's pixel area: 732π ≈ 2299.6
        // over 72000 ≈ 0.032, with 15 percent slack.
        assertEquals(discs / (WIDTH * HEIGHT), results.getDoubleExtra("areaCobertura", 0), 0.15 * discs / (WIDTH * HEIGHT));
        // Density is drops per page area: 4 drops over 10 × 5 = 50 cm² gives 0.08.
        assertEquals(4 / 50.0, results.getDoubleExtra("densidadeGotas", 0), 1e-12);
        double dv01 = results.getDoubleExtra("DV01", 0), dv05 = results.getDoubleExtra("DV05", 0);
        double dv09 = results.getDoubleExtra("DV09", 0);
        assertTrue(dv01 + " < " + dv05 + " < " + dv09, 0 < dv01 && dv01 < dv05 && dv05 < dv09);

        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, results).setup().get();
        assertEquals("4", ((TextView) result.findViewById(R.id.tv_gotas)).getText().toString());
        assertEquals("0.08", ((TextView) result.findViewById(R.id.tv_density)).getText().toString());
        assertEquals("10.0 x 5.0", ((TextView) result.findViewById(R.id.tv_alturaLarguraCm)).getText().toString());
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        // DV09 is shown through the default-locale NumberFormat with at most two decimals, so the
        // expected text is built the same way.
        assertEquals(format.format(dv09), ((TextView) result.findViewById(R.id.tv_v09)).getText().toString());
        // The result picture must hold the same colour at (210, 38), so ResultActivity shows the
        // processed picture at the same pixel coordinates.
        assertEquals(drop, ((BitmapDrawable) ((ImageView) result.findViewById(R.id.zoomimageview)).getDrawable()).getBitmap().getPixel(210, 38));
        assertNotNull(((ImageView) result.findViewById(R.id.zoomimageview2)).getDrawable());
        result.findViewById(R.id.btn_return).performClick();
        assertTrue(result.isFinishing());
    }

    @Test
    public void undoAndTheSliderBringBackThePicture() throws Exception {
        String picture = card(8, 12);
        Bitmap original = BitmapFactory.decodeFile(picture);
        SectionAnaliseActivity screen = open(picture);
        click(screen, R.id.bt_executarWatershed);
        assertTrue(!original.sameAs(shown(screen)));
        // The user leaves the app for a moment and comes back before undoing.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        click(screen, R.id.bt_desfazerWatershed);
        // sameAs compares size, configuration and every pixel, so undo must give back exactly the
        // decoded file.
        assertTrue(original.sameAs(shown(screen)));

        click(screen, R.id.bt_executarWatershed);
        ((SeekBar) screen.findViewById(R.id.sb_ThreshouldDistancia)).setProgress(30);
        assertEquals("30", ((TextView) screen.findViewById(R.id.tv_ThreshouldDistancia)).getText().toString());
        // Moving the slider after processing must restore the original picture and re-enable
        // processing, as undo does.
        assertTrue(original.sameAs(shown(screen)));
        assertTrue(screen.findViewById(R.id.bt_executarWatershed).isEnabled());
    }

    @Test
    public void countingBeforeProcessingExplainsWhatToDo() throws Exception {
        SectionAnaliseActivity screen = open(card(10));
        click(screen, R.id.bt_contar);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Counting before processing only opens a dialog with the results title; no results screen
        // starts.
        assertEquals(screen.getString(R.string.str_results_title), shadowOf(dialog).getTitle().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }

    /** Checks a figure against the diameter of a circle with the disc's area, in micrometres. */
    private static void near(int radius, double diameter) {
        // For radius 20 the reference is √π × 20 × 59266.6 / 300 ≈ 35.45 × 197.56 ≈ 7003, and a
        // figure passes only strictly between about 5602 and 7703.
        double ratio = diameter / (Math.sqrt(Math.PI) * radius * 59266.6 / HEIGHT);
        assertTrue(radius + ": " + ratio, ratio > 0.8 && ratio < 1.1);
    }

    @Test
    public void percentilesPickTheSortedDiameters() throws Exception {
        // One diameter: all three are that diameter.
        Intent one = figures(12);
        // One drop: DV01 matches the mean diameter within 1e-9, and DV05 and DV09 equal DV01
        // exactly.
        assertEquals(one.getDoubleExtra("diametroMedio", 0), one.getDoubleExtra("DV01", 0), 1e-9);
        assertEquals(one.getDoubleExtra("DV01", 0), one.getDoubleExtra("DV05", 0), 0);
        assertEquals(one.getDoubleExtra("DV01", 0), one.getDoubleExtra("DV09", 0), 0);
        // Two: 0.2 averages both, 0.5 and 0.9 take the larger.
        Intent two = figures(6, 20);
        assertEquals(two.getDoubleExtra("diametroMedio", 0), two.getDoubleExtra("DV01", 0), 1e-9);
        assertEquals(two.getDoubleExtra("DV05", 0), two.getDoubleExtra("DV09", 0), 0);
        near(20, two.getDoubleExtra("DV05", 0));
        // Ten: each product is whole, so indexes 1, 5 and 9 are taken as they are.
        Intent ten = figures(6, 6, 12, 12, 12, 12, 20, 20, 20, 20);
        // Sorted by size the radii read 6, 6, 12, 12, 12, 12, 20, 20, 20, 20, so indexes 1, 5 and
        // 9 fall on radii 6, 12 and 20; the ninth and tenth discs begin a third row at y = 188.
        near(6, ten.getDoubleExtra("DV01", 0));
        near(12, ten.getDoubleExtra("DV05", 0));
        near(20, ten.getDoubleExtra("DV09", 0));
    }

    @Test
    public void aBlankCardReportsAnError() throws Exception {
        // A card with no discs must make processing end in an "Error: " toast, and counting
        // afterwards still opens a dialog.
        SectionAnaliseActivity screen = open(card());
        click(screen, R.id.bt_executarWatershed);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        click(screen, R.id.bt_contar);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
