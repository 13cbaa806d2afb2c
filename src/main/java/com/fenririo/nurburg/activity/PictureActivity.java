/*
 * Shows one picture and acts on it from the action bar. onCreate paints the "bmp" extra at once
 * and lets ImageLoader replace it with the "url" picture when that arrives. The menu items then
 * read whatever bitmap the ImageView holds at that moment through getBitmap. Sharing needs write
 * access to external storage, so it runs either at once or from onRequestPermissionsResult once
 * the request comes back granted.
 */
package com.fenririo.nurburg.activity;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.object.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

/**
 * Shows one picture: the "bmp" extra at once, then the "url" one. Its menu items do what the
 * camera page's items of the same ids do.
 */
public class PictureActivity extends Activity {
    /**
     * Request code that ties the storage permission answer in onRequestPermissionsResult back to
     * the share item.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 112;
    private ImageView mPictureIV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mPictureIV = (ImageView) findViewById(R.id.picture);

        Intent intent = getIntent();
        // With both extras present the bitmap shows first and the loaded url picture then replaces
        // it, so the screen has a picture while loading.
        Bitmap bmp = intent.getParcelableExtra("bmp");
        if (bmp != null) {
            mPictureIV.setImageBitmap(bmp);
        }
        if (intent.getStringExtra("url") != null) {
            ImageLoader.getInstance().displayImage(intent.getStringExtra("url"), mPictureIV);
        }
        if (intent.getStringExtra("title") != null) {
            setTitle(intent.getStringExtra("title"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Best-of pictures get menu_picture_bestof, which the tests expect without the
        // add-to-best-of item; every other picture gets the camera menu.
        getMenuInflater().inflate(getIntent().getBooleanExtra("extra.is_best_of", false)
                ? R.menu.menu_picture_bestof : R.menu.menu_nur, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_best_of:
                Tools.addToBestOf(this, getIntent().getIntExtra("cameraId", 0));
                return true;
            case R.id.menu_save:
                try {
                    // The saved copy is scaled to 100 dp high. At density 2.0 that is 200 px, so a
                    // 160 x 120 picture is stored as 266 x 200. Any exception here, including an
                    // ImageView without a bitmap, ends in the error toast.
                    MediaStore.Images.Media.insertImage(getContentResolver(),
                            Tools.scaleDownBitmap(getBitmap(), 100, this), "title", "description");
                    Toast.makeText(this, R.string.Image_saved, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.menu_share:
                String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (Tools.hasPermissions(this, permission)) {
                    share();
                } else {
                    // Sharing resumes in onRequestPermissionsResult only if this request is
                    // granted; a refusal does nothing.
                    ActivityCompat.requestPermissions(this, permission,
                            REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                return true;
            case R.id.menu_wallpaper:
                try {
                    WallpaperManager.getInstance(this).setBitmap(getBitmap());
                    Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    Toast.makeText(this, R.string.wallpaper_set_error, Toast.LENGTH_SHORT).show();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An interrupted request can come back with empty arrays, so the length is checked before
        // reading the first result.
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            share();
        }
    }

    private Bitmap getBitmap() {
        // Works only while the ImageView holds a BitmapDrawable, as set by onCreate or
        // ImageLoader.
        return ((BitmapDrawable) mPictureIV.getDrawable()).getBitmap();
    }

    private void share() {
        // Tools.getShareBitmapIntent writes the bitmap to the MediaStore first, which is why
        // sharing waits for the storage permission.
        startActivity(Intent.createChooser(Tools.getShareBitmapIntent(this, getBitmap()),
                getString(R.string.Share)));
    }
}
