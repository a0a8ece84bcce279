/*
 * Each public method copies the source into a mutable ARGB_8888 bitmap and reads all its pixels
 * into one int array. It rewrites every entry through a per-pixel rule, writes the array back and
 * sets the copy on the ImageView. Named effects go through a string switch in the private
 * applyEffect, and each channel result passes through argb, which clamps it. Only NoiseEffect uses
 * the shared Random, so only it can give different output on repeat calls.
 */
package stand.image.lib.imagetasklib.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

/**
 * Applies colour effects and tints to a copy of a bitmap, pixel by pixel, and shows the result in
 * an ImageView. The source bitmap is left whole. Channels stay within 0..255 and alpha is kept.
 */
public class EffectApplier {

    /**
     * Added to the gray level: SepiaEffect adds twice this to red and once to green, so gray 124
     * becomes (164, 144, 124).
     */
    private static final int SEPIA_DEPTH = 20;
    private static final int BRIGHTNESS = 60;
    private static final float CONTRAST = 1.5f;
    private static final float SATURATION = 1.5f;
    private static final float HUE_ROTATION = 120f;
    /**
     * Channels snap to the nearest multiple of this: 0, 64, 128, 192 or 256, and argb clamps the
     * last to 255.
     */
    private static final int DEPTH_STEP = 64;
    private static final int NOISE = 40;
    private static final double GAMMA = 2.0;
    private static final int BOOST_PERCENT = 20;

    private final Random random = new Random();

    public EffectApplier(Context context) {
    }

    /**
     * Shows source with the named effect in target. An unknown name throws
     * IllegalArgumentException and leaves target as it was.
     */
    public void applyEffect(String name, Bitmap source, ImageView target) {
        // The copy is made first, and an unknown name throws on the first pixel before showPixels,
        // so target keeps what it showed.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = getPixels(result);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = applyEffect(name, pixels[i]);
        }
        showPixels(result, pixels, target);
    }

    /**
     * Shows source in target, each channel half way toward the colour that the tint button carries
     * as its tag, such as "#FF0000".
     */
    public void applyTint(View tintButton, Bitmap source, ImageView target) {
        // The tag must be a String that Color.parseColor accepts; otherwise this throws before any
        // copy is made.
        int tint = Color.parseColor((String) tintButton.getTag());
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = getPixels(result);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Integer mean of each channel with the tint: (200, 100, 50) with #FF0000 gives (227,
            // 50, 25). The tint's own alpha is ignored.
            pixels[i] = Color.argb(Color.alpha(pixel),
                    (Color.red(pixel) + Color.red(tint)) / 2,
                    (Color.green(pixel) + Color.green(tint)) / 2,
                    (Color.blue(pixel) + Color.blue(tint)) / 2);
        }
        showPixels(result, pixels, target);
    }

    private int applyEffect(String name, int pixel) {
        int a = Color.alpha(pixel);
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        // Weighted gray level, truncated: (200, 100, 50) gives 59.8 + 58.7 + 5.7 = 124.2, so 124.
        int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        switch (name) {
            case "GrayEffect":
                return argb(a, gray, gray, gray);
            case "SepiaEffect": // brown: red twice as strong as green
                return argb(a, gray + 2 * SEPIA_DEPTH, gray + SEPIA_DEPTH, gray);
            case "SepiaRedEffect":
                return argb(a, gray + 2 * SEPIA_DEPTH, gray, gray);
            case "SepiaGreenEffect":
                return argb(a, gray, gray + 2 * SEPIA_DEPTH, gray);
            case "SepiaBlueEffect":
                return argb(a, gray, gray, gray + 2 * SEPIA_DEPTH);
            case "BrightnessEffect":
                return argb(a, r + BRIGHTNESS, g + BRIGHTNESS, b + BRIGHTNESS);
            case "ContrastEffect":
                return argb(a, contrast(r), contrast(g), contrast(b));
            case "SaturationEffect":
                return shiftHsv(pixel, 0, SATURATION);
            case "HueEffect":
                return shiftHsv(pixel, HUE_ROTATION, 1);
            case "CDepthEffect":
                return argb(a, reduceDepth(r), reduceDepth(g), reduceDepth(b));
            case "NoiseEffect":
                // nextInt(81) gives 0..80, so the offset is -40..40; it is drawn once per pixel
                // and shared by that pixel's three channels.
                int noise = random.nextInt(2 * NOISE + 1) - NOISE;
                return argb(a, r + noise, g + noise, b + noise);
            case "GreenEffect":
                return argb(a, r / 2, g, b / 2);
            case "GammaEffect":
                return argb(a, gamma(r), gamma(g), gamma(b));
            case "BoostEffect": // red
                // Integer math: 200 becomes 240, while 255 would become 306 and is clamped.
                return argb(a, r * (100 + BOOST_PERCENT) / 100, g, b);
            default:
                throw new IllegalArgumentException("Unknown effect: " + name);
        }
    }

    private static int contrast(int channel) {
        // Stretches the distance from 128: 200 gives 236, 50 gives 128 - 117 = 11, and 0 gives
        // -64, which argb clamps to 0.
        return Math.round((channel - 128) * CONTRAST) + 128;
    }

    private static int reduceDepth(int channel) {
        // Integer division rounds to the nearest step: (200 + 32) / 64 = 3, and 3 * 64 = 192.
        return (channel + DEPTH_STEP / 2) / DEPTH_STEP * DEPTH_STEP;
    }

    private static int gamma(int channel) {
        // The exponent is 1/2, a square root on the 0..1 scale, which lifts midtones and keeps 0
        // and 255 fixed; 200 gives about 226.
        return (int) Math.round(255 * Math.pow(channel / 255.0, 1 / GAMMA));
    }

    private static int shiftHsv(int pixel, float hueRotation, float saturationScale) {
        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        // The modulo keeps hue in 0..360: 20 plus 120 is 140, while 300 plus 120 wraps to 60.
        hsv[0] = (hsv[0] + hueRotation) % 360;
        // Saturation is capped at 1, so (200, 100, 50) with saturation 0.75 goes to 1 and its blue
        // channel drops to 0.
        hsv[1] = Math.min(1f, hsv[1] * saturationScale);
        return Color.HSVToColor(Color.alpha(pixel), hsv);
    }

    private static int argb(int a, int r, int g, int b) {
        return Color.argb(a, clamp(r), clamp(g), clamp(b));
    }

    private static int clamp(int channel) {
        return Math.max(0, Math.min(255, channel));
    }

    private static int[] getPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static void showPixels(Bitmap bitmap, int[] pixels, ImageView target) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        target.setImageBitmap(bitmap);
    }
}
