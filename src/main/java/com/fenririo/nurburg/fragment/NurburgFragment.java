/*
 * Shows one webcam picture, loaded from the URL given through the setters, in three image views,
 * with a blurred copy behind it. onCreateView wires the views and starts a Handler task that
 * reloads the picture at once and then every minute while the view lives; the refresh button
 * triggers the same reload. The options menu adds the camera to the best-of list, saves the inner
 * picture to the gallery, sets it as wallpaper or shares it. On Android M and later, sharing first
 * asks for storage permission and resumes from onRequestPermissionsResult. setUrl, setCameraId and
 * setPosition have to run before the view is created, because onCreateView and the first reload
 * read those fields.
 */
package com.fenririo.nurburg.fragment;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import at.favre.lib.dali.Dali;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.PictureActivity;
import com.fenririo.nurburg.object.Tools;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Nurburgring Fragment
 */
public class NurburgFragment extends Fragment {

    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult matches it
     * to continue with share().
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 112;

    /**
     * mCameraIV is the visible, tappable picture; mCamera2IV holds the same bitmap and is the
     * source for wallpaper, save and share.
     */
    private ImageView mCameraIV, mCamera2IV;
    /**
     * mBackgroundIV receives the same bitmap as well, and Dali writes a blurred copy of it into
     * mBlurIV.
     */
    private ImageView mBackgroundIV, mBlurIV;

    /**
     * Address of the picture, read on every reload and passed to PictureActivity.
     */
    private String mUrl;

    /**
     * mCameraId picks the source label, is sent to CommentActivity as "bestOfId" and is added to
     * the best-of list.
     */
    private int mCameraId;
    /**
     * Index into R.array.array_menu for the title passed to PictureActivity, so it has to lie
     * inside that array.
     */
    private int mPosition;

    public NurburgFragment() {
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setCameraId(int id) {
        this.mCameraId = id;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        mCameraIV = (ImageView) view.findViewById(R.id.camera_image);
        mCamera2IV = (ImageView) view.findViewById(R.id.camera_image2);
        mBackgroundIV = (ImageView) view.findViewById(R.id.background);
        mBlurIV = (ImageView) view.findViewById(R.id.blur);

        // Created on the main thread, where onCreateView runs, so the posted task may touch the
        // views directly.
        final Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The task ends once this view is destroyed or replaced by a new one.
                if (getView() != view)
                    return;
                refreshPicture();
                // The task reposts itself every 60 * 1000 = 60000 ms, so the picture reloads once
                // a minute for as long as this view is shown.
                handler.postDelayed(this, 60 * 1000);
            }
        };
        // The first reload is posted, not called, because getView() only returns the new view
        // after onCreateView has returned; a direct run would fail the identity check and stop the
        // loop.
        handler.postDelayed(task, 0);

        Button refreshButton = (Button) view.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A manual reload that leaves the minute timer running on its own schedule.
                refreshPicture();
            }
        });

        Button commentBTN = (Button) view.findViewById(R.id.comment_button);
        commentBTN.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent commentIntent = new Intent(getActivity(), CommentActivity.class);
                // The camera id is sent as a String, not as an int.
                commentIntent.putExtra("bestOfId", String.valueOf(mCameraId));
                startActivity(commentIntent);
            }
        });

        mCameraIV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent pictureIntent = new Intent(getActivity(), PictureActivity.class);
                // The drawing cache is built on each tap; if no cache can be made (for example
                // before the view has a size) an error toast is shown instead of opening the
                // picture.
                mCameraIV.buildDrawingCache();
                if (mCameraIV.getDrawingCache() != null) {
                    String[] titleArray = getResources().getStringArray(R.array.array_menu);
                    pictureIntent.putExtra("cameraId", mCameraId);
                    pictureIntent.putExtra("url", mUrl);
                    pictureIntent.putExtra("title", titleArray[mPosition]);
                    // The cached bitmap is scaled down through Tools.scaleDownBitmap before it
                    // goes into the Intent as a Parcelable extra.
                    pictureIntent.putExtra("bmp", Tools.scaleDownBitmap(mCameraIV.getDrawingCache(), 100,
                            getActivity()));
                    startActivity(pictureIntent);
                } else
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }
        });

        TextView sourceTV = (TextView) view.findViewById(R.id.sourceTV);
        // Label chosen from the camera id; see getSource.
        sourceTV.setText(getSource(mCameraId));

        // Blurs whatever mBackgroundIV shows at creation time; the same chain runs again after
        // each successful load so the blur follows the new picture.
        Dali.create(getContext())
                .load(mBackgroundIV)
                .blurRadius(20)
                .downScale(10)
                .concurrent()
                .reScale()
                .skipCache()
                .into(mBlurIV);

        return view;
    }

    /**
     * Reload the picture from the server
     * And load it again into UIL
     */
    private void refreshPicture() {
        // Skips the reload when the view has not been created, the fragment is detached, or
        // Tools.isOnline reports no connection.
        if (mCameraIV != null && getActivity() != null && Tools.isOnline(true, getActivity())) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The URL is the same on every reload, so both caches are cleared and its memory entry
            // removed to force a new download; because the loader is a singleton, this empties the
            // caches for every image in the app.
            imageLoader.clearDiskCache();
            imageLoader.clearMemoryCache();
            MemoryCacheUtils.removeFromCache(mUrl, imageLoader.getMemoryCache());
            // loadImage has no target view; the bitmap is placed by hand in onLoadingComplete.
            imageLoader.loadImage(mUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                    // The one downloaded bitmap is shared by all three views.
                    mCameraIV.setImageBitmap(bitmap);
                    mCamera2IV.setImageBitmap(bitmap);
                    mBackgroundIV.setImageBitmap(bitmap);
                    Dali.create(mBlurIV.getContext())
                            .load(mBackgroundIV)
                            .blurRadius(20)
                            .downScale(10)
                            .concurrent()
                            .reScale()
                            .skipCache()
                            .into(mBlurIV);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }

    /** Set the background using the inner webcam ImageView */
    private void setAsWallpaper() {
        try {
            WallpaperManager myWallpaperManager = WallpaperManager
                    .getInstance(getActivity());
            // setBitmap may throw IOException, which is caught below and shown as the same error
            // toast as the else branch.
            mCamera2IV.buildDrawingCache();
            if (mCamera2IV != null	&& myWallpaperManager != null) {
                myWallpaperManager.setBitmap(mCamera2IV.getDrawingCache());
                Toast.makeText(getActivity(), R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.wallpaper_set_error, Toast.LENGTH_SHORT).show();
            }
        } catch (IOException ex) {
            Toast.makeText(getActivity(), R.string.wallpaper_set_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_nur, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission has been granted. Share the file!
                    share();
                } else {
                    // Permission denied by the user.
                    Toast.makeText(getActivity(), "The app was not allowed to write in your storage",
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_best_of: {
                Tools.addToBestOf(getActivity(), mCameraId);
                break;
            }
            case R.id.menu_save: {
                save();
                break;
            }
            case R.id.menu_share: {
                FragmentActivity activity = getActivity();
                // Below Android M storage permission is granted at install time, so sharing starts
                // at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permission = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    if (!Tools.hasPermissions(activity, permission)) {
                        ActivityCompat.requestPermissions(activity, permission,
                                                          REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {
                        share();
                    }
                } else {
                    share();
                }
                break;
            }
            case R.id.menu_wallpaper: {
                setAsWallpaper();
                break;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * Generates a bitmap from the inner webcam image
     *
     * @return the inner webcam image as a single bitmap
     */
    private Bitmap generateBitmap() {
        // Measuring with UNSPECIFIED on both axes lets the view take its natural size from its
        // drawable; laying it out at that size lets the drawing cache be built even if the view
        // has not been drawn.
        mCamera2IV.setDrawingCacheEnabled(true);
        mCamera2IV.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mCamera2IV.layout(0, 0, mCamera2IV.getMeasuredWidth(), mCamera2IV.getMeasuredHeight());
        mCamera2IV.buildDrawingCache(true);
        // The cache is copied because setDrawingCacheEnabled(false) discards it, which would leave
        // the returned bitmap unusable.
        Bitmap bmp = Bitmap.createBitmap(mCamera2IV.getDrawingCache());
        mCamera2IV.setDrawingCacheEnabled(false);
        return bmp;
    }

    /** Share the picture on other apps */
    private void share() {
        // Wraps the share intent built by Tools from a fresh bitmap of the inner picture in a
        // system chooser.
        final Intent chooserIntent = Intent.createChooser(
                Tools.getShareBitmapIntent(getActivity(), generateBitmap()),
                "Nurburgring Live");
        startActivity(chooserIntent);
    }

    /** Save the picture into the MediaStore aka Gallery */
    private void save() {
        try {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("image/jpeg");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Parameters are JPG and quality to 100%
            mCamera2IV.buildDrawingCache();
            Bitmap bmp = Tools.scaleDownBitmap(mCamera2IV.getDrawingCache(), 100, getActivity());
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // The scaled bitmap is written to the gallery with a fixed title and description.
            MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),
                    bmp, "title", "description");
            Toast.makeText(getActivity(), R.string.Image_saved, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads mCameraIV from mUrl through the loader, which may serve a cached copy, and
        // replaces the click listener with one that sends only the URL and bitmap, without
        // cameraId or title.
        ImageLoader.getInstance().displayImage(mUrl, mCameraIV);
        mCameraIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pictureIntent = new Intent(getActivity(), PictureActivity.class);
                mCameraIV.buildDrawingCache();
                if (mCameraIV.getDrawingCache() != null) {
                    pictureIntent.putExtra("url", mUrl);
                    pictureIntent.putExtra("bmp",
                            Tools.scaleDownBitmap(mCameraIV.getDrawingCache(), 100, getActivity()));
                    startActivity(pictureIntent);
                } else
                    Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Get the correct Source using the camera ID */
    private String getSource(int id) {
        // Maps a camera id to its source label; several ids share one label (3 and 4 give the same
        // text), and any id not listed gives an empty label.
        switch (id) {
            case 1:
            case 5:
            case 6:
                return "Source : nuerburgring.de";
            case 3:
            case 4:
                return "Source : doettinger-hoehe.de";
            case 8:
                return "Source : rennhotel.de";
            case 7:
                return "Source : e-unit.eu";
            case 2:
                return "Source : ringnews.de";
            default:
                return "";
        }
    }

}
