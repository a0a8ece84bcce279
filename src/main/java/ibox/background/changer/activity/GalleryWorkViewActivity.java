/*
 * Shows one saved image full screen, taking its path and its title from two parallel string arrays
 * in the starting intent at the same index.
 */
package ibox.background.changer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import ibox.background.changer.R;

/**
 * Shows one saved work: the one at "position" in the "filepath" and "filename" extras, with its
 * file name as the title.
 */
public class GalleryWorkViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallerywork_view);

        Intent intent = getIntent();
        // A missing "position" extra falls back to 0; the index must fit both arrays, and the
        // arrays must line up entry for entry.
        int position = intent.getIntExtra("position", 0);
        setTitle(intent.getStringArrayExtra("filename")[position]);
        ImageView imageView = (ImageView) findViewById(R.id.imgGalleryWork);
        // If the file can't be decoded, the bitmap is null and the view stays empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(intent.getStringArrayExtra("filepath")[position]));
    }
}
