/*
 * Shows the shared main bitmap from AppConstants.mainBitmap over a background picked from the
 * gallery or from a preset list. The user can tune contrast, brightness and opacity with seek
 * bars, apply named effects and tints through EffectApplier, and drag, pinch-scale and rotate the
 * main image by touch. The seek bars work on the ImageView's colour filter and alpha. Effects and
 * tints are always given originalBitmap rather than what is currently displayed. On done, the
 * whole composed layout is drawn into AppConstants.resultBitmap and ShareActivity is started to
 * pick it up.
 */
package ibox.background.changer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import ibox.background.changer.R;
import ibox.background.changer.utils.AppConstants;

import stand.image.lib.imagetasklib.bitmaputils.BitmapLoader;
import stand.image.lib.imagetasklib.bitmaputils.MessageUtils;
import stand.image.lib.imagetasklib.effect.EffectApplier;

/**
 * EffectActivity help to apply different effects on main image and provide
 * user controlled adjustments.
 */
public class EffectActivity extends Activity implements View.OnClickListener,
        View.OnTouchListener {

    /**
     * Values of the "SELECT_TYPE" intent extra. SOURCE_NONE is also the default when the extra is
     * missing, and in that case onCreate leaves the background image as the layout defines it.
     */
    private static final int SOURCE_NONE = 0;
    private static final int SOURCE_GALLERY = 1;
    private static final int SOURCE_PRESET = 2;

    /**
     * Assigned only when R.bool.isAdVisible is true, which is why every lifecycle method
     * null-checks it before use.
     */
    private AdView adView;

    RelativeLayout mainLayout;

    ImageView backgroundImage;
    ImageView mainImage;

    ImageView backButton;
    ImageView doneButton;

    LinearLayout effectTab;
    LinearLayout contrastTab;
    LinearLayout brightnessTab;
    LinearLayout opacityTab;
    LinearLayout contrastSeekLayout;
    LinearLayout brightnessSeekLayout;
    LinearLayout opacitySeekLayout;

    LinearLayout colorEffectLayout;
    LinearLayout tintLayout;

    EffectApplier imageProcessor;

    Intent intent;

    SeekBar contrastSeekBar;
    SeekBar brightnessSeekBar;
    SeekBar opacitySeekBar;

    /**
     * Set once in onCreate from AppConstants.mainBitmap. While it is null, the seek bar handlers
     * do nothing and applyEffect shows an error instead of processing.
     */
    Bitmap originalBitmap;

    // For Zooming the image
    private Matrix savedMatrix = new Matrix();
    /**
     * matrix is the transform applied to mainImage. savedMatrix snapshots it when a gesture
     * starts, so each move event rebuilds the transform from that snapshot plus the total finger
     * offset instead of piling up per-event deltas.
     */
    private Matrix matrix = new Matrix();
    private PointF startPoint = new PointF();
    /**
     * 0 means idle, 1 means a one-finger drag, 2 means a two-finger pinch/rotate; onTouch switches
     * on this.
     */
    private int touchMode = 0;
    /**
     * Finger distance recorded when the second finger goes down; it is the divisor for the pinch
     * scale factor.
     */
    private float oldDistance = 1f;
    private PointF midPoint = new PointF();
    /**
     * Allocated on the second finger down. During a move, only the fact that it is non-null is
     * checked, as the gate for applying rotation.
     */
    private float[] touchCoords = null;
    /**
     * Angle in degrees between the two fingers at pinch start; the live rotation is the current
     * angle minus this one.
     */
    private float oldRotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_effect);

        backButton = (ImageView) findViewById(R.id.imgBack);
        doneButton = (ImageView) findViewById(R.id.imgDone);

        backgroundImage = (ImageView) findViewById(R.id.imgBG);
        mainImage = (ImageView) findViewById(R.id.imgMain);
        mainLayout = (RelativeLayout) findViewById(R.id.rlMainView);

        effectTab = (LinearLayout) findViewById(R.id.llEffect);
        contrastTab = (LinearLayout) findViewById(R.id.llContrast);
        brightnessTab = (LinearLayout) findViewById(R.id.llBrightness);
        opacityTab = (LinearLayout) findViewById(R.id.llOpacity);
        contrastSeekLayout = (LinearLayout) findViewById(R.id.llSeekContrast);
        brightnessSeekLayout = (LinearLayout) findViewById(R.id.llSeekBrightness);
        opacitySeekLayout = (LinearLayout) findViewById(R.id.llSeekOpacity);
        contrastSeekBar = (SeekBar) findViewById(R.id.sbContrast);
        brightnessSeekBar = (SeekBar) findViewById(R.id.sbBrightness);
        opacitySeekBar = (SeekBar) findViewById(R.id.sbOpacity);

        // Must run after mainLayout has been looked up, because it replaces that view's layout
        // params.
        resizeMainLayout();

        // adding click listener
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        effectTab.setOnClickListener(this);
        contrastTab.setOnClickListener(this);
        brightnessTab.setOnClickListener(this);
        opacityTab.setOnClickListener(this);
        contrastSeekLayout.setOnClickListener(this);
        brightnessSeekLayout.setOnClickListener(this);
        opacitySeekLayout.setOnClickListener(this);

        colorEffectLayout = (LinearLayout) findViewById(R.id.layColorEffect);
        tintLayout = (LinearLayout) findViewById(R.id.layColorEffectTint);

        // Start loading banner ad
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        intent = getIntent();
        // Chooses where the background comes from: the gallery path loads a bitmap through
        // BitmapLoader, and the preset path uses a drawable resource.
        int from = intent.getIntExtra("SELECT_TYPE", SOURCE_NONE);

        if (from == SOURCE_GALLERY) {
            // retrieving the chosen background bitmap
            BitmapLoader bitmapLoader = new BitmapLoader();
            Bitmap bitmap = bitmapLoader.loadBitmap(this);
            backgroundImage.setImageBitmap(bitmap);
        } else if (from == SOURCE_PRESET) {
            // "IMAGE_POS" indexes AppConstants.backgroundImages and falls back to the first entry
            // when it is absent.
            int pos = intent.getIntExtra("IMAGE_POS", 0);
            backgroundImage.setImageResource(AppConstants.backgroundImages[pos]);
        }

        try {
            // The touch listener is attached only when a main bitmap exists, so without one the
            // image cannot be dragged or zoomed.
            if (AppConstants.mainBitmap != null) {
                originalBitmap = AppConstants.mainBitmap;
                mainImage.setImageBitmap(originalBitmap);
                // Adding touch listener for zooming the image
                mainImage.setOnTouchListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        imageProcessor = new EffectApplier(EffectActivity.this);

        // Contrast 0–10 becomes a per-channel multiplier, brightness 0–200 is added to each
        // channel, and opacity 0–255 is subtracted from full alpha.
        contrastSeekBar.setMax(10);
        brightnessSeekBar.setMax(200);
        opacitySeekBar.setMax(255);

        // These calls run before any listener is attached, so they trigger no filter or alpha
        // change.
        contrastSeekBar.setProgress(0);
        brightnessSeekBar.setProgress(0);
        opacitySeekBar.setProgress(0);

        // For contrast
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (originalBitmap != null) {
                    // At progress 0 no new filter is set, so whatever filter was applied last
                    // stays on the image.
                    if (progress != 0) {
                        // The brightness bar's raw progress is reused here, so moving contrast
                        // keeps the current brightness offset.
                        mainImage.setColorFilter(createColorFilter(progress, brightnessSeekBar.getProgress()));
                    }
                }
            }
        });

        // For brightness
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (originalBitmap != null) {
                    // getContrastProgress maps a contrast of 0 to 1. For example, brightness 50
                    // with contrast at 0 gives each channel out = in × 1 + 50, not a black image.
                    mainImage.setColorFilter(createColorFilter(getContrastProgress(), progress));
                }
            }
        });

        // For opacity
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                if (originalBitmap != null) {
                    // The value is inverted: progress 0 gives alpha 255 (fully opaque) and
                    // progress 255 gives alpha 0 (fully transparent).
                    mainImage.setAlpha(255 - progress);
                }
            }
        });
    }

    /**
     * Makes mainLayout as wide as the screen and the screen height divided by 1.6, then centres
     * it. For example, a 1080×1920 display gives a 1080×1200 layout.
     */
    private void resizeMainLayout() {
        // main layout takes the full screen width and the screen height / 1.6
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        try {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.width = screenWidth;
            relParams.height = (int) (screenHeight / 1.6);
            relParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            mainLayout.setLayoutParams(relParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the contrast bar's progress, except that 0 becomes 1 so the brightness handler never
     * multiplies colours by zero.
     */
    private int getContrastProgress() {
        int contrastProgress = 1;
        if (contrastSeekBar.getProgress() != 0) {
            contrastProgress = contrastSeekBar.getProgress();
        }
        return contrastProgress;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack: // Back button click
                finish();
                break;
            case R.id.imgDone: // done button click
                // The capture must happen before ShareActivity starts; the bitmap reaches
                // ShareActivity only through the static AppConstants.resultBitmap, not through the
                // intent.
                AppConstants.resultBitmap = captureMainLayout();
                startActivity(new Intent(getApplicationContext(), ShareActivity.class));
                break;

            // For Contrast, brightness and opacity tab click event

            case R.id.llContrast:
                // Each slider tab toggles: tapping an open panel closes it, and opening one hides
                // the other two sliders and both effect panels, so only one panel is visible at a
                // time.
                if (contrastSeekLayout.getVisibility() == View.VISIBLE) {
                    contrastSeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.VISIBLE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.GONE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llBrightness:
                if (brightnessSeekLayout.getVisibility() == View.VISIBLE) {
                    brightnessSeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.VISIBLE);
                    opacitySeekLayout.setVisibility(View.GONE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llOpacity:
                if (opacitySeekLayout.getVisibility() == View.VISIBLE) {
                    opacitySeekLayout.setVisibility(View.GONE);
                } else {
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.VISIBLE);
                    colorEffectLayout.setVisibility(View.GONE);
                    tintLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.llEffect: // Effect tab click
                // The colour and tint panels are treated as one group here: if either is showing,
                // both are hidden; otherwise the colour panel opens and everything else closes.
                if (colorEffectLayout.getVisibility() != View.VISIBLE
                        && tintLayout.getVisibility() != View.VISIBLE) {
                    colorEffectLayout.setVisibility(View.VISIBLE);
                    tintLayout.setVisibility(View.GONE);
                    contrastSeekLayout.setVisibility(View.GONE);
                    brightnessSeekLayout.setVisibility(View.GONE);
                    opacitySeekLayout.setVisibility(View.GONE);
                } else {
                    colorEffectLayout.setVisibility(View.GONE);
                    tintLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    private Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /**
     * Draws mainLayout's view tree (background, main image with its matrix, colour filter and
     * alpha) into an ARGB_8888 bitmap of the layout's current size. If the layout has not been
     * measured and has zero width or height, createBitmap throws; the exception is caught and null
     * is returned.
     */
    private Bitmap captureMainLayout() {
        Bitmap mainBitmap = null;
        try {
            // For capturing views only, no surfaces
            mainBitmap = Bitmap.createBitmap(mainLayout.getWidth(),
                    mainLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mainBitmap);
            mainLayout.draw(canvas);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mainBitmap;
    }

    /**
     * Event handler for various effects.
     */
    public void applyEffectClick(View view) {
        // Switches on the clicked view's id. Undo only puts originalBitmap back into mainImage;
        // the colour filter, alpha and image matrix set by the seek bars and gestures are not
        // touched.
        switch (view.getId()) {
            case R.id.llEffectUndo:
                if (originalBitmap != null) {
                    mainImage.setImageBitmap(originalBitmap);
                }
                break;
            // The tint button swaps the colour panel for the tint panel, and llTintBack swaps them
            // back.
            case R.id.btnTintEffect:
                colorEffectLayout.setVisibility(View.GONE);
                tintLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btnSaturationEffect:
                applyEffect(getOriginalBitmap(), "SaturationEffect");
                break;
            case R.id.btnCDepthEffect:
                applyEffect(getOriginalBitmap(), "CDepthEffect");
                break;
            case R.id.btnBrightnessEffect:
                applyEffect(getOriginalBitmap(), "BrightnessEffect");
                break;
            case R.id.btnContrastEffect:
                applyEffect(getOriginalBitmap(), "ContrastEffect");
                break;
            case R.id.btnNoiseEffect:
                applyEffect(getOriginalBitmap(), "NoiseEffect");
                break;
            case R.id.btnGreenEffect:
                applyEffect(getOriginalBitmap(), "GreenEffect");
                break;
            case R.id.btnGammaEffect:
                applyEffect(getOriginalBitmap(), "GammaEffect");
                break;
            case R.id.btnGrayEffect:
                applyEffect(getOriginalBitmap(), "GrayEffect");
                break;
            case R.id.btnSepiaEffect:
                applyEffect(getOriginalBitmap(), "SepiaEffect");
                break;
            case R.id.btnSepiaRedEffect:
                applyEffect(getOriginalBitmap(), "SepiaRedEffect");
                break;
            case R.id.btnSepiaBlueEffect:
                applyEffect(getOriginalBitmap(), "SepiaBlueEffect");
                break;
            case R.id.btnSepiaGreenEffect:
                applyEffect(getOriginalBitmap(), "SepiaGreenEffect");
                break;
            case R.id.btnHueEffect:
                applyEffect(getOriginalBitmap(), "HueEffect");
                break;
            case R.id.btnBoostEffect:
                applyEffect(getOriginalBitmap(), "BoostEffect");
                break;
            case R.id.llTintBack:
                tintLayout.setVisibility(View.GONE);
                colorEffectLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Passes the effect name string and the source bitmap to EffectApplier, which receives
     * mainImage to show the result. A null source shows "image not found", and any exception from
     * the processor shows "not applied" instead of crashing.
     */
    private void applyEffect(Bitmap originalImage, String effectName) {
        try {
            if (originalImage != null) {
                imageProcessor.applyEffect(effectName, originalImage, mainImage);
            } else {
                MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showMessage(getApplicationContext(), R.string.error_not_applied);
        }
    }

    /**
     * Event handler for various tints.
     */
    public void applyTintEffect(View view) {
        try {
            // The view itself is handed to EffectApplier, which decides the tint from it; unlike
            // applyEffect, there is no null check on the bitmap here.
            imageProcessor.applyTint(view, getOriginalBitmap(), mainImage);
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showMessage(getApplicationContext(), R.string.error_not_applied);
        }
    }

    /**
     * Builds a 4×5 colour matrix in which each of R, G and B becomes contrast × in + brightness
     * and alpha passes through unchanged. For example, contrast 2 and brightness 30 turn a channel
     * value of 100 into 230, and 150 into 330, which is clamped to 255.
     */
    public ColorMatrixColorFilter createColorFilter(int contrast, int brightness) {
        // create a color matrix using contrast and brightness values
        ColorMatrix colorMatrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0});
        return new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event needs at least two pointers. For
     * example, (0,0) and (30,40) give 50.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Writes the midpoint of the first two pointers into the given point instead of allocating a
     * new one.
     */
    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, computed with atan2, so it lies
     * between −180 and 180.
     */
    private float computeRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handle touch events here...
        ImageView imageView = (ImageView) view;
        // MATRIX scale type is required for setImageMatrix below to take effect; it is set on
        // every touch.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        float scale;

        // Masking strips the pointer-index bits so that POINTER_DOWN and POINTER_UP match
        // whichever finger caused them.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:   // first finger down only
                savedMatrix.set(matrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP: // first finger lifted
            // Lifting either finger resets to idle. Later moves do nothing until a fresh
            // ACTION_DOWN starts a new drag.
            case MotionEvent.ACTION_POINTER_UP: // second finger lifted
                touchMode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: // first and second finger
                oldDistance = spacing(event);
                // Fingers closer than 10 px do not enter pinch mode, because oldDistance is the
                // divisor for the scale and a tiny value would produce huge jumps.
                if (oldDistance > 10f) {
                    savedMatrix.set(matrix);
                    computeMidPoint(midPoint, event);
                    touchMode = 2;
                }
                touchCoords = new float[4];
                touchCoords[0] = event.getX(0);
                touchCoords[1] = event.getX(1);
                touchCoords[2] = event.getY(0);
                touchCoords[3] = event.getY(1);
                oldRotation = computeRotation(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 1) {   // movement of first finger
                    matrix.set(savedMatrix);
                    // Translates the snapshot by the total offset since the finger went down. For
                    // example, starting at (100,100) and now at (130,90) gives postTranslate(30,
                    // −10).
                    matrix.postTranslate(event.getX() - startPoint.x,
                            event.getY() - startPoint.y);
                } else if (touchMode == 2 && event.getPointerCount() == 2) {
                    // pinch zooming
                    float newDistance = spacing(event);
                    matrix.set(savedMatrix);
                    // The scale is the ratio of the current finger distance to the starting
                    // distance, about the starting midpoint. For example, 100 px growing to 150 px
                    // gives 1.5.
                    if (newDistance > 10f) {
                        scale = newDistance / oldDistance;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                    if (touchCoords != null) {
                        // Rotates by the change in finger angle around the view's centre, not
                        // around the pinch midpoint. For example, 10° at start and 40° now gives a
                        // 30° rotation.
                        float rotation = computeRotation(event) - oldRotation;
                        matrix.postRotate(rotation, imageView.getMeasuredWidth() / 2,
                                imageView.getMeasuredHeight() / 2);
                    }
                }
                break;
        }
        // The matrix is pushed to the view on every event, including down and up, where it is
        // unchanged.
        imageView.setImageMatrix(matrix);
        // Returning true consumes the event, which is what keeps the following move events coming
        // to this listener.
        return true;
    }

    @Override
    public void onPause() {
        // The banner ad is paused before the activity pauses, and onResume resumes it after
        // super.onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
}
