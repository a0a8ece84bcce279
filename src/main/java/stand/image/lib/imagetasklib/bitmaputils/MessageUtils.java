/*
 * Wraps Toast so callers pass only a context and a string resource id.
 */
package stand.image.lib.imagetasklib.bitmaputils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows messages to the user.
 */
public class MessageUtils {

    /**
     * Shows the string resource as a short toast.
     */
    public static void showMessage(Context context, int messageId) {
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
}
