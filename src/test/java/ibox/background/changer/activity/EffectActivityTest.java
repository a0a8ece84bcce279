/*
 * Drives EffectActivity under Robolectric and checks pixel results against values worked out by
 * hand from a solid photo of (200, 100, 50). setUp resets AppConstants.mainBitmap before each
 * test, because effects must start from a known colour. Tests launch through setup(), which lays
 * out the screen, except where a screen without layout is wanted. The done test follows the
 * capture through ShareActivity into the gallery, tying the captured bitmap, the saved file and
 * its listing together.
 */
package ibox.background.changer.activity;

import static ibox.background.changer.activity.Screens.launchGallery;
import static ibox.background.changer.activity.Screens.shownBitmap;
import static ibox.background.changer.activity.Screens.solid;
import static ibox.background.changer.activity.Screens.workFolder;
import static ibox.background.changer.activity.Screens.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;

import ibox.background.changer.R;
import ibox.background.changer.utils.AppConstants;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stand.image.lib.imagetasklib.effect.EffectApplier;

@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {

    /**
     * Every expected value in the effect table is derived from this colour; changing it means
     * working the table out again.
     */
    private static final int PHOTO = Color.rgb(200, 100, 50);
    // the preset backgrounds, res/drawable/background1.png and background2.png
    private static final int BACKGROUND_1 = 0xFF2196F3;
    private static final int BACKGROUND_2 = 0xFF4CAF50;

    @Before
    public void setUp() {
        // Mounted storage lets ShareActivity and the gallery use the work folder on external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppConstants.mainBitmap = solid(PHOTO);
    }

    private static EffectActivity launch(Intent intent) {
        // setup() runs create, start, resume and visible, so views have their sizes by the time
        // tests click or capture.
        return Robolectric.buildActivity(EffectActivity.class, intent).setup().get();
    }

    private static ImageView image(Activity activity, int id) {
        return (ImageView) activity.findViewById(id);
    }

    /**
     * Top-left pixel of whatever bitmap imgMain currently shows.
     */
    private static int shownPixel(Activity activity) {
        return shownBitmap(image(activity, R.id.imgMain)).getPixel(0, 0);
    }

    @Test
    public void everyEffectButtonAppliesItsRule() {
        EffectActivity activity = launch(new Intent());
        // For example, gray is 0.299*200 + 0.587*100 + 0.114*50 = 124.2, contrast gives (200 -
        // 128) * 1.5 + 128 = 236, and colour depth rounds 200 to 192.
        int[][] table = {
                // button, then red, green and blue that the effect makes of the photo's (200, 100, 50)
                {R.id.btnGrayEffect, 124, 124, 124},
                {R.id.btnSepiaEffect, 164, 144, 124},
                {R.id.btnSepiaRedEffect, 164, 124, 124},
                {R.id.btnSepiaGreenEffect, 124, 164, 124},
                {R.id.btnSepiaBlueEffect, 124, 124, 164},
                {R.id.btnBrightnessEffect, 255, 160, 110},
                {R.id.btnContrastEffect, 236, 86, 11},
                {R.id.btnSaturationEffect, 200, 67, 0},
                {R.id.btnHueEffect, 50, 200, 100},
                {R.id.btnCDepthEffect, 192, 128, 64},
                {R.id.btnGreenEffect, 100, 100, 25},
                {R.id.btnGammaEffect, 226, 160, 113},
                {R.id.btnBoostEffect, 240, 100, 50},
        };
        for (int[] row : table) {
            // Each row expects an effect of the original photo, so a click must start again from
            // mainBitmap rather than from the previous effect's output.
            activity.findViewById(row[0]).performClick();
            int shown = shownPixel(activity);
            // The button's resource name labels a failing assertion with the row it came from.
            String name = activity.getResources().getResourceEntryName(row[0]);
            // A tolerance of 1 absorbs rounding, such as 66.7 in the saturation row ending up as
            // 67.
            assertEquals(name, row[1], Color.red(shown), 1);
            assertEquals(name, row[2], Color.green(shown), 1);
            assertEquals(name, row[3], Color.blue(shown), 1);
            assertEquals(name, 255, Color.alpha(shown));
        }

        // Noise moves the three channels of each pixel by one random amount of at most 40.
        activity.findViewById(R.id.btnNoiseEffect).performClick();
        Bitmap noisy = shownBitmap(image(activity, R.id.imgMain));
        boolean changed = false;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                int pixel = noisy.getPixel(x, y);
                int noise = Color.red(pixel) - 200;
                assertTrue(Math.abs(noise) <= 40);
                // All three channels move by the same offset, with no clamping because 50 - 40 and
                // 200 + 40 both stay inside 0..255.
                assertEquals(Color.rgb(200 + noise, 100 + noise, 50 + noise), pixel);
                changed |= noise != 0;
            }
        }
        // With 16 pixels each drawing one of 81 offsets, an offset of 0 on every pixel is too
        // unlikely to fail this check.
        assertTrue(changed);
        // The photo itself is unchanged, because effects draw on a copy.
        assertEquals(PHOTO, AppConstants.mainBitmap.getPixel(0, 0));
    }

    @Test
    public void tintButtonTintsTowardItsColour() {
        EffectActivity activity = launch(new Intent());
        View effects = activity.findViewById(R.id.layColorEffect);
        ViewGroup tints = (ViewGroup) activity.findViewById(R.id.layColorEffectTint);
        // The effects tab makes the effects panel visible; the tint button then swaps it for the
        // tint row.
        activity.findViewById(R.id.llEffect).performClick();
        assertEquals(View.VISIBLE, effects.getVisibility());
        activity.findViewById(R.id.btnTintEffect).performClick();
        assertEquals(View.GONE, effects.getVisibility());
        assertEquals(View.VISIBLE, tints.getVisibility());

        tints.findViewWithTag("#FF0000").performClick();
        // Half way to red: (200 + 255) / 2 = 227, 100 / 2 = 50, 50 / 2 = 25.
        assertEquals(Color.rgb(227, 50, 25), shownPixel(activity));

        activity.findViewById(R.id.llTintBack).performClick();
        assertEquals(View.VISIBLE, effects.getVisibility());
        assertEquals(View.GONE, tints.getVisibility());
    }

    @Test
    public void undoRestoresThePhoto() {
        EffectActivity activity = launch(new Intent());
        activity.findViewById(R.id.btnGrayEffect).performClick();
        activity.findViewById(R.id.llEffectUndo).performClick();
        // assertSame rather than equal pixels: undo must put back the very photo object, not a
        // copy.
        assertSame(AppConstants.mainBitmap, shownBitmap(image(activity, R.id.imgMain)));
    }

    @Test
    public void unknownEffectThrowsAndLeavesImage() {
        // Built without an activity, so the applier is checked on its own.
        ImageView target = new ImageView(RuntimeEnvironment.getApplication());
        target.setImageBitmap(AppConstants.mainBitmap);
        EffectApplier applier = new EffectApplier(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class,
                () -> applier.applyEffect("NoSuchEffect", AppConstants.mainBitmap, target));
        // The throw comes before anything is set on target, so it still holds the photo.
        assertSame(AppConstants.mainBitmap, shownBitmap(target));
    }

    @Test
    public void galleryBackgroundIsThePickedImage() throws IOException {
        File picked = writeImage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), Color.MAGENTA);
        Intent intent = new Intent().putExtra("SELECT_TYPE", 1).setData(Uri.fromFile(picked));
        assertEquals(Color.MAGENTA, shownBitmap(image(launch(intent), R.id.imgBG)).getPixel(0, 0));
        // Without a picked image there is no background.
        assertNull(shownBitmap(image(launch(new Intent().putExtra("SELECT_TYPE", 1)), R.id.imgBG)));
    }

    @Test
    public void presetOrLayoutBackground() {
        // SELECT_TYPE 2 takes the preset at IMAGE_POS in AppConstants.backgroundImages, here the
        // second one.
        Intent preset = new Intent().putExtra("SELECT_TYPE", 2).putExtra("IMAGE_POS", 1);
        assertEquals(BACKGROUND_2, shownBitmap(image(launch(preset), R.id.imgBG)).getPixel(0, 0));
        // With no extras the background is the first preset colour.
        assertEquals(BACKGROUND_1, shownBitmap(image(launch(new Intent()), R.id.imgBG)).getPixel(0, 0));
    }

    @Test
    public void slidersFilterThePhotoAndTabsOpenOnePanel() {
        EffectActivity activity = launch(new Intent());
        View contrastPanel = activity.findViewById(R.id.llSeekContrast);
        View brightnessPanel = activity.findViewById(R.id.llSeekBrightness);
        // Opening one tab's panel hides the others, and tapping the open tab again hides its own.
        activity.findViewById(R.id.llContrast).performClick();
        assertEquals(View.VISIBLE, contrastPanel.getVisibility());
        activity.findViewById(R.id.llBrightness).performClick();
        assertEquals(View.GONE, contrastPanel.getVisibility());
        assertEquals(View.VISIBLE, brightnessPanel.getVisibility());
        activity.findViewById(R.id.llBrightness).performClick();
        assertEquals(View.GONE, brightnessPanel.getVisibility());

        ImageView photo = image(activity, R.id.imgMain);
        ColorMatrix matrix = new ColorMatrix();
        ((SeekBar) activity.findViewById(R.id.sbBrightness)).setProgress(50);
        ((ColorMatrixColorFilter) photo.getColorFilter()).getColorMatrix(matrix);
        // The ColorMatrix is 4 by 5, row major: index 0 is red scale, 4 is red offset, 12 is blue
        // scale and 14 is blue offset.
        assertEquals(1, matrix.getArray()[0], 0); // contrast 0 counts as 1
        assertEquals(50, matrix.getArray()[4], 0);
        ((SeekBar) activity.findViewById(R.id.sbContrast)).setProgress(2);
        ((ColorMatrixColorFilter) photo.getColorFilter()).getColorMatrix(matrix);
        assertEquals(2, matrix.getArray()[12], 0);
        // The brightness set earlier is still 50 after contrast changes, so both sliders feed one
        // matrix.
        assertEquals(50, matrix.getArray()[14], 0);

        ((SeekBar) activity.findViewById(R.id.sbOpacity)).setProgress(55);
        // Opacity goes to the ImageView's image alpha, not to the colour filter.
        assertEquals(200, photo.getImageAlpha());
    }

    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x, y pair, with ids 0, 1, ... in order; an odd-length array drops its
        // last value.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Times, meta state, buttons, device, edge flags, source and flags are 0 and precision is
        // 1; only action, pointers and coordinates matter here.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragMovesAndPinchZoomsAndTurnsThePhoto() {
        ImageView photo = image(launch(new Intent()), R.id.imgMain);
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        // Moving one finger from (10, 10) to (30, 50) should translate the photo by (20, 40).
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 50));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 30, 50));
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        assertEquals(20, values[Matrix.MTRANS_X], 0.01);
        assertEquals(40, values[Matrix.MTRANS_Y], 0.01);

        // The fingers end twice as far apart, turned by 90 degrees.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The fingers start 100 apart along x; after the move they are 200 apart along y, giving
        // scale 2 and a 90-degree turn.
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100));
        photo.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 300));
        float[] unit = {1, 0};
        // mapVectors ignores translation, so the earlier drag has no effect here: (1, 0) turned 90
        // degrees and doubled is (0, 2).
        photo.getImageMatrix().mapVectors(unit);
        assertEquals(0, unit[0], 0.01);
        assertEquals(2, unit[1], 0.01);
    }

    @Test
    public void doneSavesTheCaptureThatTheGalleryLists() {
        EffectActivity activity = launch(new Intent());
        // Done captures rlMainView into AppConstants.resultBitmap and starts ShareActivity.
        activity.findViewById(R.id.imgDone).performClick();
        Bitmap result = AppConstants.resultBitmap;
        View mainView = activity.findViewById(R.id.rlMainView);
        assertEquals(mainView.getWidth(), result.getWidth());
        assertEquals(mainView.getHeight(), result.getHeight());
        // the background at the corner, the photo fitted in the middle
        assertEquals(BACKGROUND_1, result.getPixel(0, 0));
        assertEquals(PHOTO, result.getPixel(result.getWidth() / 2, result.getHeight() / 2));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        // Building ShareActivity from the started intent is what writes the file, so the folder
        // now holds exactly one image.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        File[] saved = workFolder().listFiles();
        assertEquals(1, saved.length);
        // PNG is lossless, so the decoded file matches the capture pixel for pixel.
        assertTrue(BitmapFactory.decodeFile(saved[0].getPath()).sameAs(result));

        share.findViewById(R.id.imgShare).performClick();
        Intent send = shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + saved[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));
        share.findViewById(R.id.imgBack).performClick();
        assertTrue(share.isFinishing());

        GridView grid = (GridView) launchGallery().findViewById(R.id.gvGalleryWork);
        // The gallery lists the same path, linking the saved work to its later listing.
        assertEquals(saved[0].getPath(), grid.getAdapter().getItem(0));
    }

    @Test
    public void doneWithoutCaptureSavesNothing() {
        // Not laid out yet, so the capture fails.
        EffectActivity activity = Robolectric.buildActivity(EffectActivity.class, new Intent()).create().get();
        activity.findViewById(R.id.imgDone).performClick();
        // After a failed capture resultBitmap is null, yet ShareActivity is still started.
        assertNull(AppConstants.resultBitmap);

        Robolectric.buildActivity(ShareActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(activity.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
        // ShareActivity returns before saveImage, so not even the folder is created.
        assertFalse(workFolder().exists());
    }

    @Test
    public void backLeaves() {
        EffectActivity activity = launch(new Intent());
        activity.findViewById(R.id.imgBack).performClick();
        // The back image finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
