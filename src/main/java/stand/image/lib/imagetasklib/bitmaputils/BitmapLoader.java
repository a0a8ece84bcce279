/*
 * A single stateless helper: callers get a full-size decoded Bitmap or null, and must handle the
 * null themselves.
 */
package stand.image.lib.imagetasklib.bitmaputils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the image picked for an activity.
 */
public class BitmapLoader {

    /**
     * Decodes the image whose Uri the activity's starting intent carries as its data. It is read
     * through the content resolver, so content:// and file:// Uris both work. Returns null when
     * there is no Uri or the image can't be read.
     */
    public Bitmap loadBitmap(Activity activity) {
        Uri uri = activity.getIntent().getData();
        if (uri == null) {
            return null;
        }
        // openInputStream throws FileNotFoundException when the target is missing, which is caught
        // below; decodeStream returns null for data that isn't an image.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
