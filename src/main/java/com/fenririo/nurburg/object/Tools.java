package com.fenririo.nurburg.object;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenririo.nurburg.R;
import com.fenririo.nurburg.activity.AddBestOfActivity;

import java.util.Random;

public class Tools {
    public static final String HOST = "http://app-host.example";
    private static final String TAG = "Nurburg";

    /** A random number from min to max, both included. */
    public static int randInt(int min, int max) {
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * Whether a network is connected. showMessage shows R.string.no_network when it is not, so
     * it has to be false off the main thread.
     */
    public static boolean isOnline(boolean showMessage, Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        boolean online = networkInfo != null && networkInfo.isConnected();
        if (!online && showMessage) {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        return online;
    }

    /** Debug log, written when R.bool.show_debug is true. */
    public static void Blog(Context context, String message) {
        if (context.getResources().getBoolean(R.bool.show_debug)) {
            Log.d(TAG, message);
        }
    }

    /** The key that addBestOf.php and addComment.php check. */
    public static String rot13(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + 13) % 26);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The bitmap scaled to newHeight dp, its width in proportion. */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
        int height = (int) (newHeight * context.getResources().getDisplayMetrics().density);
        int width = (int) (height * photo.getWidth() / (double) photo.getHeight());
        return Bitmap.createScaledBitmap(photo, width, height, true);
    }

    public static void addToBestOf(Activity activity, int cameraId) {
        Intent intent = new Intent(activity, AddBestOfActivity.class);
        intent.putExtra("camera_id", cameraId);
        activity.startActivity(intent);
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** An image/jpeg share intent; the bitmap is stored in the MediaStore so that other apps read it. */
    public static Intent getShareBitmapIntent(Context context, Bitmap bitmap) {
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                "Nurburgring Live", null);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        return intent;
    }
}
