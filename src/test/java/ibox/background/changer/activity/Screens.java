/*
 * Drives the app's screens under Robolectric for tests. launchGallery resolves the launcher intent
 * from the manifest, runs GalleryWorkActivity through setup(), then calls idleUntil until the
 * activity's scanTask has finished. solid and writeImage make small one-colour PNG files, and
 * shownBitmap reads back what an ImageView displays so a test can compare colours.
 */
package ibox.background.changer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import ibox.background.changer.utils.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the screens the way the app does, waits for their background work, and makes images.
 */
final class Screens {

    static File workFolder() {
        return new File(Environment.getExternalStorageDirectory(), AppConstants.folderName);
    }

    /**
     * Starts the launcher that the manifest names and waits for its folder scan.
     */
    static GalleryWorkActivity launchGallery() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ibox.background.changer");
        // Fails at once if the manifest's launcher is some other activity.
        assertEquals(GalleryWorkActivity.class.getName(), launch.getComponent().getClassName());
        GalleryWorkActivity activity = Robolectric.buildActivity(GalleryWorkActivity.class, launch).setup().get();
        // setup() returns before the AsyncTask's background work is done, and its result is posted
        // to the paused main looper, which runs only when idled.
        idleUntil(() -> activity.scanTask.getStatus() == AsyncTask.Status.FINISHED);
        return activity;
    }

    /**
     * Runs the main looper, 10 ms of its clock at a time, until done holds, while background threads
     * work: 5 s at most.
     */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                // Real sleep, because idleFor moves only the looper's fake clock and the worker
                // threads need wall time.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A timeout fails here rather than in a later, less clear assertion.
        assertTrue(done.getAsBoolean());
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Writes a PNG of one colour.
     */
    static File writeImage(File file, int color) throws IOException {
        // Creates missing parent folders; the false result when they already exist is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the file decodes back to the
            // same colour.
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static Bitmap shownBitmap(ImageView view) {
        // Throws NullPointerException if the view shows nothing, and ClassCastException if its
        // drawable is not a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
