/*
 * Takes the bitmap left in AppConstants.resultBitmap, displays it and writes it once as a
 * timestamped PNG in the work folder on external storage. It keeps the written File so the share
 * button can send that exact file. Saving runs in onCreate, before any click is possible, so
 * savedFile is already final when onClick reads it.
 */
package ibox.background.changer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import ibox.background.changer.R;
import ibox.background.changer.utils.AppConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stand.image.lib.imagetasklib.bitmaputils.MessageUtils;

/**
 * Shows the result made on the effect screen, saves it once as a new image in the work folder,
 * where GalleryWorkActivity lists it, and shares the saved file.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

    /**
     * Stays null when there was no bitmap or the write failed; both cases give the same toast on
     * share.
     */
    File savedFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgShare).setOnClickListener(this);

        // resultBitmap is null when EffectActivity could not capture its layout.
        Bitmap result = AppConstants.resultBitmap;
        if (result == null) {
            MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
            // Returning here skips saveImage, so neither the folder nor a file is created when
            // there is nothing to save.
            return;
        }
        ((ImageView) findViewById(R.id.imgResult)).setImageBitmap(result);
        savedFile = saveImage(result);
    }

    /**
     * Saves the bitmap as a PNG under a new name in the work folder. Returns null when it fails.
     */
    private File saveImage(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.folderName);
        dir.mkdirs();
        // The millisecond timestamp gives each save its own name; two saves share a name only if
        // they land in the same millisecond.
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".png");
        // If the folder could not be made, opening the stream throws FileNotFoundException, an
        // IOException, so the method returns null; the stream is closed in every case.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgShare:
                if (savedFile == null) {
                    MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
                    break;
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_TEXT, AppConstants.shareText);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + savedFile));
                startActivity(Intent.createChooser(share, "Share photo"));
                break;
        }
    }
}
