package ibox.background.changer.utils;

import android.graphics.Bitmap;

import ibox.background.changer.R;

/**
 * Values shared by the screens.
 */
public class AppConstants {

    /**
     * The work folder under external storage, where finished images are saved.
     */
    public static final String folderName = "BackgroundEditor";

    /**
     * Text sent along with a shared image.
     */
    public static final String shareText = "Made with Background Editor";

    /**
     * Preset backgrounds, picked by EffectActivity's IMAGE_POS extra.
     */
    public static final int[] backgroundImages = {R.drawable.background1, R.drawable.background2};

    /**
     * The photo handed to EffectActivity.
     */
    public static Bitmap mainBitmap;

    /**
     * EffectActivity's captured result, handed to ShareActivity.
     */
    public static Bitmap resultBitmap;
}
