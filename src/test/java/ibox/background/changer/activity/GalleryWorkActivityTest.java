/*
 * Fills the work folder with known images, launches GalleryWorkActivity and checks listing,
 * viewing, deleting, sharing and back handling. Each image is a solid colour recorded by its path,
 * so checks look up the expected colour from the adapter's path instead of assuming a grid order.
 * Images are written before the launch so the activity's first scan of the folder finds them.
 */
package ibox.background.changer.activity;

import static ibox.background.changer.activity.Screens.idleUntil;
import static ibox.background.changer.activity.Screens.launchGallery;
import static ibox.background.changer.activity.Screens.shownBitmap;
import static ibox.background.changer.activity.Screens.workFolder;
import static ibox.background.changer.activity.Screens.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import ibox.background.changer.R;
import ibox.background.changer.utils.AppConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryWorkActivityTest {

    /**
     * The colour of each saved work, by path.
     */
    private final Map<String, Integer> colors = new HashMap<>();

    @Before
    public void setUp() {
        // Mounted storage lets the activity scan the folder; withoutStorageShowsToast overrides
        // this.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * JUnit makes a new test instance for each test, so the colours map starts empty each time
     * this runs.
     */
    private GalleryWorkActivity launchWithTwoImages() throws IOException {
        colors.put(writeImage(new File(workFolder(), "red.png"), Color.RED).getPath(), Color.RED);
        colors.put(writeImage(new File(workFolder(), "blue.png"), Color.BLUE).getPath(), Color.BLUE);
        // The returned activity has already listed both files, as opensSavedWorks checks without
        // waiting.
        return launchGallery();
    }

    private static GridView grid(GalleryWorkActivity activity) {
        return (GridView) activity.findViewById(R.id.gvGalleryWork);
    }

    private static void longPress(GalleryWorkActivity activity, int position) {
        GridView grid = grid(activity);
        // Calls the listener directly with a null view, so only the position reaches the activity.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, 0);
        // Every caller relies on the delete box being open before it taps delete or share.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutDeleteBox).getVisibility());
    }

    @Test
    public void opensSavedWorks() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        GridView grid = grid(activity);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoImageSaved).getVisibility());
        // Picasso loads each file into its cell, over the placeholder.
        idleUntil(() -> grid.getChildCount() == 2);
        for (int i = 0; i < 2; i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            // The expected colour comes from the cell's path, so the check holds whatever order
            // the folder scan gives.
            int color = colors.get((String) grid.getAdapter().getItem(i));
            idleUntil(() -> shownBitmap(cell).getPixel(0, 0) == color);
        }
    }

    @Test
    public void emptyFolderShowsNoImageText() {
        GalleryWorkActivity activity = launchGallery();
        // Nothing is written, so the grid hides and the empty-folder text shows.
        assertEquals(View.GONE, grid(activity).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoImageSaved).getVisibility());
    }

    @Test
    public void withoutStorageShowsToast() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launchGallery();
        // The launch still completes and reports the missing storage with this toast.
        assertEquals("No SDCARD Found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapViewsImageWithItsName() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        // Tapping position 1 must pass the arrays and the index so the viewer opens the second
        // file.
        grid(activity).performItemClick(null, 1, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryWorkViewActivity.class.getName(), intent.getComponent().getClassName());

        GalleryWorkViewActivity viewer = Robolectric.buildActivity(GalleryWorkViewActivity.class, intent).setup().get();
        String path = intent.getStringArrayExtra("filepath")[1];
        // The title is the bare file name, and the picture is that file's colour.
        assertEquals(new File(path).getName(), viewer.getTitle().toString());
        ImageView image = (ImageView) viewer.findViewById(R.id.imgGalleryWork);
        assertEquals((int) colors.get(path), shownBitmap(image).getPixel(0, 0));
    }

    @Test
    public void deleteRemovesFileAndItStaysGone() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        File deleted = new File((String) grid(activity).getAdapter().getItem(0));
        longPress(activity, 0);
        activity.findViewById(R.id.btnDeleteGallery).performClick();

        assertFalse(deleted.exists());
        // Besides deleting the file, the activity asks the media store to delete the row whose
        // selection argument is the canonical path.
        ShadowContentResolver.DeleteStatement row = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Files.getContentUri("external"), row.getUri());
        assertEquals(deleted.getCanonicalPath(), row.getSelectionArgs()[0]);
        // The list shrinks in place and the delete box closes without waiting for a rescan.
        assertEquals(1, grid(activity).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDeleteBox).getVisibility());
        // The next resume rescans the folder and does not bring it back.
        activity.onPause();
        activity.onResume();
        // Waiting for scanTask to finish makes the count below reflect the rescanned folder.
        idleUntil(() -> activity.scanTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, grid(activity).getAdapter().getCount());
        // The one item left is the other file.
        assertFalse(deleted.getPath().equals(grid(activity).getAdapter().getItem(0)));
    }

    @Test
    public void deleteOfFileAlreadyGoneShowsError() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        // Removing the file outside the activity makes its delete fail.
        new File((String) grid(activity).getAdapter().getItem(0)).delete();
        longPress(activity, 0);
        activity.findViewById(R.id.btnDeleteGallery).performClick();

        assertEquals(activity.getString(R.string.error_img_not_found), ShadowToast.getTextOfLatestToast());
        // A failed delete leaves both entries listed.
        assertEquals(2, grid(activity).getAdapter().getCount());
    }

    @Test
    public void shareSendsFileAndText() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        String path = (String) grid(activity).getAdapter().getItem(1);
        longPress(activity, 1);
        activity.findViewById(R.id.btnShareGallery).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("file://" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(AppConstants.shareText, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesDeleteBoxFirstThenLeaves() throws IOException {
        GalleryWorkActivity activity = launchWithTwoImages();
        longPress(activity, 0);
        // With the delete box open, back only closes it and the screen stays.
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.layoutDeleteBox).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A fresh screen with no box open finishes from its back image.
        GalleryWorkActivity other = launchGallery();
        other.findViewById(R.id.imgBack).performClick();
        assertTrue(other.isFinishing());
    }
}
