package com.fenririo.nurburg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.object.Tools;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import standin.StandInServer;

/** What the tests share: the stand-in server, waiting for the network, and the main screen. */
final class Support {
    private Support() {
    }

    static StandInServer server() {
        try {
            return StandInServer.started();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds; the app's threads work meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("waited 20 s in vain", condition.getAsBoolean());
    }

    /** The device's MediaStore, which Robolectric lacks, takes the next pictures into the stream. */
    static ByteArrayOutputStream mediaStore(Context context) {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).setNextDatabaseIdForInserts(1);
        for (int id = 1; id <= 3; id++) {
            shadowOf(context.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), stored);
        }
        return stored;
    }

    static ActivityController<MainActivity> main() {
        server();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens a page through the drawer, as a tap on its entry does. */
    static void page(MainActivity main, int position) {
        shadowOf((android.widget.ListView) main.findViewById(R.id.left_drawer))
                .performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long count(String request) {
        return server().requests().stream().filter(r -> r.contains(request)).count();
    }

    /** The count once the requests on the way have arrived. */
    static long quietCount(String request) {
        long before;
        long now = count(request);
        do {
            before = now;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            now = count(request);
        } while (now != before);
        return now;
    }

    static String get(String url) {
        server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Adds a best-of picture of a camera on the server, as AddBestOfActivity does. */
    static JSONObject addBestOf(int cameraId, String nickname, String description) throws Exception {
        String encoded = URLEncoder.encode(nickname, "UTF-8");
        return new JSONObject(get(Tools.HOST + "/addBestOf.php?camera_id=" + cameraId + "&nickname="
                + encoded + "&description=" + URLEncoder.encode(description, "UTF-8") + "&key="
                + Tools.rot13(cameraId + encoded)));
    }

    /** Uploads a picture, as HttpUploader does. */
    static void upload(String username, String description) throws Exception {
        server();
        HttpURLConnection c = (HttpURLConnection) new URL(Tools.HOST + "/uploadPicture.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("image=" + URLEncoder.encode(android.util.Base64.encodeToString(jpeg(), 0), "UTF-8")
                    + "&username=" + URLEncoder.encode(username, "UTF-8") + "&description="
                    + URLEncoder.encode(description, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().close();
    }

    /** A 40 x 30 JPEG, as a camera would take it. */
    static byte[] jpeg() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    static JSONArray list(String endpoint) throws Exception {
        return new JSONArray(get(Tools.HOST + endpoint));
    }

    static View row(View page, int listId, int index) {
        return ((ViewGroup) page.findViewById(listId)).getChildAt(index);
    }

    static View rowOf(MainActivity main, String description) {
        ViewGroup rows = main.findViewById(R.id.bestofLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (description.equals(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.descriptionTV)).getText().toString())) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + description);
    }

    static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * The device's wallpaper: Robolectric's own shadow names a class that SDK 35 lacks and cannot
     * load, so tests that set the wallpaper take this one.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        static Bitmap sBitmap;

        @Implementation
        protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
            sBitmap = fullImage;
            return 1;
        }
    }
}
