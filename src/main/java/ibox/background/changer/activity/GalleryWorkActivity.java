/*
 * Lists the image files saved in AppConstants.folderName on external storage as a grid. Tapping a
 * tile opens GalleryWorkViewActivity; long-pressing one shows a box to delete or share it. The
 * folder is read in two separate ways: ScanTask fills the adapter's path list on every onResume,
 * while loadImageFiles fills the files, filePaths and fileNames arrays used for deleting, sharing
 * and viewing. Grid positions index into both. Banner and interstitial ads load only when
 * R.bool.isAdVisible is set, and the interstitial is offered when the user leaves.
 */
package ibox.background.changer.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import ibox.background.changer.R;
import ibox.background.changer.utils.AppConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import stand.image.lib.imagetasklib.bitmaputils.MessageUtils;

/**
 * Activity for managing gallery work.
 */
public class GalleryWorkActivity extends Activity {

    ImageAdapter adapter; //custom adapter for showing image on grid view.
    GridView gridView; //grid view in layout
    ScanTask scanTask;

    File dir;
    /**
     * Filled by loadImageFiles. Grid positions from the click listeners index this array directly.
     */
    File[] files;
    LinearLayout deleteBox;

    ImageView deleteButton, shareButton;

    TextView emptyText;

    /**
     * Parallel to files; both arrays are sent whole to the viewer activity along with the tapped
     * position.
     */
    String filePaths[];
    String fileNames[];

    private AdView adView;
    /**
     * Created only when ads are enabled; showInterstitialAd checks the same flag before touching
     * it.
     */
    private InterstitialAd interstitialAd;


    /**
     * To ensure that deleted file is remove from gallery as well.
     *
     * @param contentResolver
     * @param file
     */
    public static void deleteFromMediaStore(ContentResolver contentResolver,
                                            File file) {
        // Find it's own content Uri using MediaStore Uri interface.
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException e) {
            canonicalPath = file.getAbsolutePath();
        }
        final Uri contentUri = MediaStore.Files.getContentUri("external");
        final int result = contentResolver.delete(contentUri,
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{canonicalPath});
        if (result == 0) {
            final String absolutePath = file.getAbsolutePath();
            if (!absolutePath.equals(canonicalPath)) {
                contentResolver.delete(contentUri,
                        MediaStore.Files.FileColumns.DATA + "=?", new String[]{absolutePath});
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallerywork);

        // setting up back Button click
        ImageView backButton = (ImageView) findViewById(R.id.imgBack);
        // Offers the interstitial ad first, then closes, the same way onBackPressed does when no
        // delete box is showing.
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //CALL interstitial Ad
                showInterstitialAd();
                GalleryWorkActivity.this.finish();

            }
        });
        deleteBox = (LinearLayout) findViewById(R.id.layoutDeleteBox);
        deleteButton = (ImageView) findViewById(R.id.btnDeleteGallery);
        shareButton = (ImageView) findViewById(R.id.btnShareGallery);
        gridView = (GridView) findViewById(R.id.gvGalleryWork);
        emptyText = (TextView) findViewById(R.id.txtNoImageSaved);

        // Start loading banner/interstitial ad
        if (getResources().getBoolean(R.bool.isAdVisible)) {
            try {
                adView = (AdView) this.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.setVisibility(View.VISIBLE);
                adView.loadAd(adRequest);

                // Start loading the interstitial ad in the background.
                interstitialAd = new InterstitialAd(this);
                interstitialAd.setAdUnitId(getString(R.string.INTRESTITIAL_AD_PUB_ID));
                interstitialAd
                        .loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                    }

                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter = new ImageAdapter(GalleryWorkActivity.this);
        // dir is only set when external storage is mounted; otherwise a toast is shown and the
        // grid stays empty.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), "No SDCARD Found!", Toast.LENGTH_LONG).show();
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + AppConstants.folderName);
        }

        // dir stays null when no external storage is mounted
        boolean isFilesExists = dir != null && dir.exists();
        // A missing folder is created, and isFilesExists then reflects whether mkdirs succeeded.
        if (dir != null && !isFilesExists) {
            isFilesExists = dir.mkdirs();
        }

        if (isFilesExists) {
            loadImageFiles();
        }

        // Each long press shows the delete box and rebinds both buttons to this position, so they
        // act on the most recently long-pressed tile. Returning true stops a normal item click
        // from following.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           final int position, long id) {
                deleteBox.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteImage(position);
                    }
                });

                shareButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        shareImage(position);
                    }
                });
                return true;
            }
        });

        // if grid item is clicked image view shows otherwise delete & share
        // option
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A tap closes any open delete box before the viewer starts.
                deleteBox.setVisibility(View.GONE);
                Intent intent = new Intent(getApplicationContext(), GalleryWorkViewActivity.class);
                intent.putExtra("filepath", filePaths);
                intent.putExtra("filename", fileNames);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });
    }


    /**
     * Steps run in this order: remove the MediaStore row, delete the file, drop the tile from the
     * adapter, refresh the grid, reload the arrays so later positions line up again, then toggle
     * the empty message. Any exception, such as a position past the end of files, shows "image not
     * found". The box closes in every case.
     */
    private void deleteImage(int position) {
        try {
            File file = files[position];
            file = file.getAbsoluteFile();
            if (file.exists()) {
                deleteFromMediaStore(getApplicationContext()
                        .getContentResolver(), file);
                file.delete();
                Toast.makeText(getApplicationContext(), "Image deleted.", Toast.LENGTH_SHORT).show();
                adapter.removePath(position);
                adapter.notifyDataSetChanged();
                loadImageFiles();
                updateEmptyView();
            } else {
                MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
        }
        deleteBox.setVisibility(View.GONE);
    }


    private void shareImage(int position) {
        try {
            // Share image option
            loadImageFiles();
            File file = files[position];
            file = file.getAbsoluteFile();
            if (file.exists()) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_TEXT, AppConstants.shareText);
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
                        + file));
                startActivity(Intent.createChooser(share, "Share photo"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            MessageUtils.showMessage(getApplicationContext(), R.string.error_img_not_found);
        }
        deleteBox.setVisibility(View.GONE);
    }

    /**
     * Rebuilds files, filePaths and fileNames from one directory listing, keeping the three arrays
     * index-aligned. Exceptions are logged and swallowed.
     */
    private void loadImageFiles() {
        // File Loading
        try {
            if (dir.isDirectory()) {
                files = dir.listFiles();
                filePaths = new String[files.length];
                fileNames = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    filePaths[i] = files[i].getAbsolutePath();
                    fileNames[i] = files[i].getName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open delete box, and only leaves the screen on a second press.
        if (deleteBox.getVisibility() == View.VISIBLE) {
            deleteBox.setVisibility(View.GONE);
        } else {
            //CALL interstitial Ad
            showInterstitialAd();
            GalleryWorkActivity.this.finish();
        }
    }

    private void updateEmptyView() {
        // When the adapter has no paths, the grid is swapped for the "no image saved" text.
        if (adapter.isEmpty()) {
            gridView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the interstitial ad when it has loaded.
     */
    private void showInterstitialAd() {
        // Short-circuit evaluation means interstitialAd, which is null when ads are off, is never
        // dereferenced in that case.
        if (getResources().getBoolean(R.bool.isAdVisible) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    // Custom AsyncTask
    public class ScanTask extends AsyncTask<Void, String, Void> {

        File scanDirectory;
        ImageAdapter adapter;

        public ScanTask(ImageAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
            // get external file path where actual file stored
            final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                    + AppConstants.folderName
                    + "/";
            scanDirectory = new File(path);
            adapter.clearPaths();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // fetches all the image from the directory.
            final File[] images = scanDirectory.listFiles();
            // listFiles returns null when the folder is missing or unreadable; the adapter then
            // stays empty and the empty text appears.
            if (images != null) {
                for (File file : images) {
                    publishProgress(file.getAbsolutePath());
                    // Checked after each published path, so a cancelled task stops listing early.
                    if (isCancelled()) {
                        return null;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            adapter.addPath(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            adapter.notifyDataSetChanged();
            updateEmptyView();
            super.onPostExecute(result);
        }

    }

    /**
     * Holds one path per tile. Cells are reused through convertView, and each image is loaded
     * asynchronously by Picasso with a placeholder drawable.
     */
    public class ImageAdapter extends BaseAdapter {
        ArrayList<String> paths = new ArrayList<>();
        private Context context;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        void addPath(String path) {
            paths.add(path);
        }

        void clearPaths() {
            paths.clear();
        }

        void removePath(int position) {
            paths.remove(position);
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object getItem(int position) {
            return paths.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                // Each cell fills the column width and is a fixed 300 pixels high, centre-cropped
                // with 5 px padding.
                imageView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, 300));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(5, 5, 5, 5);
            } else {
                imageView = (ImageView) convertView;
            }

            File imageFile = new File(paths.get(position));
            String imagePath = imageFile.getAbsolutePath();

            if (imageFile != null) {
                // Picasso replaces any pending request on a recycled ImageView, so a reused tile
                // ends up showing the image for its new position.
                Picasso.with(getApplicationContext())
                        .load("file://" + imagePath)
                        .placeholder(R.drawable.preview_gallerywork).into(imageView);
            }
            return imageView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        try {
            // A fresh adapter and scan on every resume means returning from the viewer shows the
            // folder's current contents. The arrays are reloaded alongside so that tap positions
            // match.
            adapter = new ImageAdapter(this);
            gridView.setAdapter(adapter);
            scanTask = new ScanTask(adapter);
            scanTask.execute();
            loadImageFiles();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

}
