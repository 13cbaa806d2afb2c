/*
 * Runs the app's features end to end under Robolectric, one test per feature. Screens, fragments,
 * the widget and the alarm receiver are built and clicked as a user would. Outcomes are checked on
 * screen and against the server's lists and request counts. Work that finishes on other threads is
 * awaited with waitFor, and timers are driven by idling the main looper for a fixed time. Some
 * tests add pictures with nanoTime-based names, so that entries left by earlier runs do not change
 * which row comes first.
 */
package com.fenririo.nurburg;

import static com.fenririo.nurburg.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.Menu;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenririo.nurburg.activity.AddBestOfActivity;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.activity.PictureActivity;
import com.fenririo.nurburg.activity.SplashActivity;
import com.fenririo.nurburg.activity.UploadActivity;
import com.fenririo.nurburg.fragment.BestOfFragment;
import com.fenririo.nurburg.fragment.MoreFragment;
import com.fenririo.nurburg.fragment.NurburgFragment;
import com.fenririo.nurburg.fragment.SearchFragment;
import com.fenririo.nurburg.fragment.WeatherFragment;
import com.fenririo.nurburg.fragment.YourPicturesFragment;
import com.android.volley.NoConnectionError;
import com.bugsnag.android.Bugsnag;
import com.fenririo.nurburg.object.Tools;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/JOBS.md, through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Checks the splash screen: one of four race backgrounds, a custom title typeface, and a
     * hand-over to MainActivity after a fixed delay.
     */
    @Test
    public void splashShowsARaceAndTheTitleThenOpensTheMainScreen() {
        server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView background = splash.findViewById(R.id.background);
        assertTrue(Arrays.asList(R.drawable.race_ferrari, R.drawable.race_bike, R.drawable.race_bmw,
                R.drawable.race_audi).contains(shadowOf(background.getDrawable()).getCreatedFromResId()));
        assertNotSame(Typeface.DEFAULT, ((TextView) splash.findViewById(R.id.title)).getTypeface());

        // Idling 1400 ms and then 100 ms more pins the delay to after 1400 ms and no later than
        // 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Walks all 13 drawer entries. Indices 0 to 7 are camera pages, 8 is search, 9 best-of, 10
     * your pictures, 11 weather and 12 more; these are the indices the later tests pass to page.
     */
    @Test
    public void eachDrawerEntryOpensItsPageAndTitle() {
        MainActivity main = main().get();
        String[] entries = main.getResources().getStringArray(R.array.array_menu);
        Class<?>[] pages = {NurburgFragment.class, NurburgFragment.class, NurburgFragment.class,
                NurburgFragment.class, NurburgFragment.class, NurburgFragment.class,
                NurburgFragment.class, NurburgFragment.class, SearchFragment.class,
                BestOfFragment.class, YourPicturesFragment.class, WeatherFragment.class,
                MoreFragment.class};
        // Guards the pages table above: an entry added to array_menu must be added to that table
        // too.
        assertEquals(13, entries.length);
        for (int i = 0; i < entries.length; i++) {
            page(main, i);
            assertEquals(entries[i], main.getTitle());
            assertEquals(pages[i], main.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getClass());
        }
    }

    /**
     * Checks a camera page. The camera picture and its blurred copy load, the refresh button and a
     * 60-second timer each replace the picture, clicks open the viewer and the comments, and
     * leaving the page stops the timer.
     */
    @Test
    public void cameraPageShowsReloadsAndOpensThePictureAndComments() {
        MainActivity main = main().get();
        ImageView camera = main.findViewById(R.id.camera_image);
        ImageView blur = main.findViewById(R.id.blur);
        waitFor(() -> camera.getDrawable() != null && blur.getDrawable() != null);
        // The tests treat 160 px as the width of every picture served, so this shows that the
        // served picture is the one displayed.
        assertEquals(160, camera.getDrawable().getIntrinsicWidth());
        assertNotNull(((ImageView) main.findViewById(R.id.background)).getDrawable());
        assertEquals(160, blur.getDrawable().getIntrinsicWidth());
        assertEquals("Source : nuerburgring.de", ((TextView) main.findViewById(R.id.sourceTV)).getText());

        Drawable first = camera.getDrawable();
        main.findViewById(R.id.refresh_button).performClick();
        // Each reload is detected as a new Drawable object, not as changed pixels.
        waitFor(() -> camera.getDrawable() != first);
        Drawable refreshed = camera.getDrawable();
        // Idling 60 seconds of main-looper time fires the page's reload timer without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        waitFor(() -> camera.getDrawable() != refreshed);

        camera.performClick();
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        // The viewer gets the camera's URL, title and id, plus the bitmap already on screen in
        // "bmp", so PictureActivity can show it before its own load.
        assertEquals(Tools.HOST + "/nur/1.ben", picture.getStringExtra("url"));
        assertEquals("Camera 1", picture.getStringExtra("title"));
        assertEquals(1, picture.getIntExtra("cameraId", 0));
        assertNotNull(picture.getParcelableExtra("bmp"));
        main.findViewById(R.id.comment_button).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // The camera page hands its id to CommentActivity as the string "1", not as an int.
        assertEquals("1", comments.getStringExtra("bestOfId"));

        // Once the page is left, its timer stops.
        page(main, 12);
        shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        // A zero next scheduled time means nothing is left queued on the main looper after 61
        // seconds away from the page.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Runs the camera page's menu. Wallpaper calls are caught by Support.Wallpaper, which records
     * the bitmap it is given.
     */
    @Test
    @Config(shadows = Support.Wallpaper.class)
    public void cameraMenuAddsToBestOfSavesSharesAndSetsTheWallpaper() {
        MainActivity main = main().get();
        ImageView camera = main.findViewById(R.id.camera_image2);
        waitFor(() -> camera.getDrawable() != null);

        shadowOf(main).clickMenuItem(R.id.menu_best_of);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddBestOfActivity.class.getName(), add.getComponent().getClassName());
        // The add form gets the same camera id 1 that the camera page gives the viewer.
        assertEquals(1, add.getIntExtra("camera_id", 0));

        // Set up before the click so that the save's bytes are captured; a non-empty stream shows
        // the image was written.
        ByteArrayOutputStream stored = mediaStore(main);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertEquals(main.getString(R.string.Image_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(stored.size() > 0);

        shadowOf(main).clickMenuItem(R.id.menu_share);
        // Without the permission, share only asks for WRITE_EXTERNAL_STORAGE.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric records the permission request but does not answer it. The test therefore
        // grants the permission and delivers the result itself, using the recorded request code.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, which carries a JPEG stream.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(main).clickMenuItem(R.id.menu_wallpaper);
        assertEquals(main.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        assertNotNull(Support.Wallpaper.sBitmap);
    }

    /**
     * Checks the add-to-best-of form. The nickname is checked before the description, a complete
     * form is stored at the server under an id prefixed by the camera id, and a form opened
     * without camera_id fails.
     */
    @Test
    public void addToBestOfChecksTheFormThenTheServerStoresThePicture() throws Exception {
        server();
        AddBestOfActivity add = Robolectric.buildActivity(AddBestOfActivity.class,
                new Intent().putExtra("camera_id", 9)).setup().get();
        EditText nickname = add.findViewById(R.id.nickname);
        EditText description = add.findViewById(R.id.description);
        add.findViewById(R.id.button_send).performClick();
        assertEquals(add.getString(R.string.empty_nickname), ShadowToast.getTextOfLatestToast());
        nickname.setText("Max Speed");
        add.findViewById(R.id.button_send).performClick();
        assertEquals(add.getString(R.string.empty_description), ShadowToast.getTextOfLatestToast());
        description.setText("Sunset on the straight");
        add.findViewById(R.id.button_send).performClick();
        // Sending runs in the background, so the test waits for the success toast before checking
        // that the screen finished and the server stored the entry.
        waitFor(() -> add.getString(R.string.best_of_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isFinishing());
        // Sort 1 lists the newest entry first, so the one just added is at index 0; the same holds
        // for uploads later.
        JSONObject stored = list("/getBestOf.php?sort=1").getJSONObject(0);
        assertEquals("Max Speed", stored.getString("nickname"));
        assertEquals("Sunset on the straight", stored.getString("description"));
        // The stored id begins with the camera id and an underscore, so camera 9 gives "9_".
        assertTrue(stored.getString("id").startsWith("9_"));
        // The nickname is remembered under "nickname", the same key UploadActivity reads to
        // prefill its form.
        assertEquals("Max Speed", PreferenceManager.getDefaultSharedPreferences(add).getString("nickname", ""));

        AddBestOfActivity noCamera = Robolectric.buildActivity(AddBestOfActivity.class).setup().get();
        noCamera.findViewById(R.id.button_send).performClick();
        // With no camera_id, the form reports an error on send and closes.
        assertEquals(add.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(noCamera.isFinishing());
    }

    /**
     * Checks that the current weather fills the title bar line and the weather page with the
     * values in stubs/server/weather.properties.
     */
    @Test
    public void currentWeatherFillsTheBarAndTheWeatherPage() throws Exception {
        Properties readings = readings();
        MainActivity main = main().get();
        TextView bar = main.findViewById(R.id.textView1);
        waitFor(() -> bar.getText().length() > 0);
        // The bar shows the temperature truncated toward zero, followed by the description. A temp
        // of 12.7 shows as "12° ", and -3.5 shows as "-3° ".
        assertEquals((int) Double.parseDouble(readings.getProperty("temp")) + "° "
                + readings.getProperty("description"), bar.getText().toString());
        waitFor(() -> ((ImageView) main.findViewById(R.id.weatherIcon)).getDrawable() != null);

        page(main, 11);
        // The page shows the raw strings from the readings file with only labels and units added;
        // there are four leading spaces before max.
        assertEquals("min. " + readings.getProperty("temp_min") + "°", text(main, R.id.weatherTempMin));
        assertEquals("    max. " + readings.getProperty("temp_max") + "°", text(main, R.id.weatherTempMax));
        assertEquals(readings.getProperty("humidity") + " %", text(main, R.id.currentHumidity));
        assertEquals(readings.getProperty("pressure") + " hPa", text(main, R.id.currentPressure));
        assertEquals(readings.getProperty("wind_speed") + " mps", text(main, R.id.windspeed));
        assertEquals(readings.getProperty("clouds") + " %", text(main, R.id.cloudiness));
        // The large weather image loads separately from the text, so it is awaited on its own.
        waitFor(() -> ((ImageView) main.findViewById(R.id.weatherImg)).getDrawable() != null);
    }

    /**
     * Checks five forecast rows for the days after today, each with "min°/max°" and a month/day
     * date. The dates are counted in UTC.
     */
    @Test
    public void forecastShowsTheFiveDaysAfterToday() throws Exception {
        Properties readings = readings();
        MainActivity main = main().get();
        page(main, 11);
        int[] dates = {R.id.forecastText1, R.id.forecastText2, R.id.forecastText3, R.id.forecastText4, R.id.forecastText5};
        int[] temps = {R.id.forecastTmp1, R.id.forecastTmp2, R.id.forecastTmp3, R.id.forecastTmp4, R.id.forecastTmp5};
        int[] icons = {R.id.forecastImg1, R.id.forecastImg2, R.id.forecastImg3, R.id.forecastImg4, R.id.forecastImg5};
        // Waits for the last temperature and all five icons, so every row is filled before any is
        // read.
        waitFor(() -> text(main, R.id.forecastTmp5).length() > 0 && Arrays.stream(icons)
                .allMatch(icon -> ((ImageView) main.findViewById(icon)).getDrawable() != null));
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < 5; i++) {
            // Each day.N reading is "min,max", so a reading of "8,15" must show as "8°/15°".
            String[] reading = readings.getProperty("day." + (i + 1)).split(",");
            // Adding the day before the first check makes row 1 tomorrow. MONTH counts from 0,
            // hence the +1.
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(reading[0] + "°/" + reading[1] + "°", text(main, temps[i]));
            assertEquals((day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH), text(main, dates[i]));
        }
    }

    /**
     * Checks search. A query finds the one matching picture, a vote counts once per direction, and
     * the row's buttons open the comments and the viewer.
     */
    @Test
    public void searchListsTheMatchingPicturesAndVotesOncePerDirection() throws Exception {
        // A nanoTime suffix makes the word unique, so pictures from earlier runs cannot match.
        String word = "chicane" + System.nanoTime();
        JSONObject picture = addBestOf(9, "Ann", "Wet " + word);
        MainActivity main = main().get();
        page(main, 8);
        View page = main.findViewById(R.id.results_layout);
        EditText field = main.findViewById(R.id.search_field);
        // The query reverses the order and the case of the description's words, and it must still
        // find exactly one picture.
        field.setText(word + " wet");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor(() -> ((ViewGroup) page).getChildCount() == 1);
        View row = row(main.getWindow().getDecorView(), R.id.results_layout, 0);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.usernameTV)).getText().toString());
        assertEquals("Wet " + word, ((TextView) row.findViewById(R.id.descriptionTV)).getText().toString());
        assertEquals("Score : 0", ((TextView) row.findViewById(R.id.score_textview)).getText().toString());
        // A picture without comments hides its message counter but keeps its space: INVISIBLE, not
        // GONE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.message_count).getVisibility());
        waitFor(() -> ((ImageView) row.findViewById(R.id.cameraIV)).getDrawable() != null);

        // Votes name the picture by its numeric best_of_id, while comments and the picture URL use
        // the string id.
        String vote = "id=" + picture.getInt("best_of_id") + "&vote=1";
        row.findViewById(R.id.thumb_up).performClick();
        waitFor(() -> count(vote) == 1 && main.getString(R.string.vote_sent).equals(ShadowToast.getTextOfLatestToast()));
        row.findViewById(R.id.thumb_up).performClick();
        // A second up vote is refused in the app with already_vote, and the server's count stays
        // at 1.
        assertEquals(main.getString(R.string.already_vote), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(vote));

        row.findViewById(R.id.comment_button).performClick();
        assertEquals(picture.getString("id"), shadowOf(main).getNextStartedActivity().getStringExtra("bestOfId"));
        row.findViewById(R.id.cameraIV).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        // Best-of pictures are fetched as /bestof/<id>.jpg, and the viewer is told to use the
        // best-of menu.
        assertEquals(Tools.HOST + "/bestof/" + picture.getString("id") + ".jpg", viewer.getStringExtra("url"));
        assertEquals("Wet " + word, viewer.getStringExtra("title"));
        assertTrue(viewer.getBooleanExtra("extra.is_best_of", false));

        // An answer that comes after the page was left is dropped.
        long searches = count("/search.php");
        main.findViewById(R.id.search_button).performClick();
        page(main, 12);
        waitFor(() -> count("/search.php") > searches);
        quietCount("/search.php");
    }

    /**
     * Checks the best-of page. Each sort shows the server's order and row count, and a down vote
     * from a row lowers that picture's score.
     */
    @Test
    public void bestOfListsInTheSortAskedAndVotesChangeTheScore() throws Exception {
        JSONObject older = addBestOf(3, "Bea", "Older");
        for (int vote = 0; vote < 5; vote++) {
            // Five up votes go straight to the server, so "Older" starts with score 5 while
            // "Newer" has 0.
            older = new JSONObject(get(Tools.HOST + "/rateBestOf.php?key=test&id=" + older.getInt("best_of_id") + "&vote=1"));
        }
        addBestOf(4, "Cid", "Newer");
        MainActivity main = main().get();
        page(main, 9);
        Spinner sort = main.findViewById(R.id.spinnerBestOf);
        // Position 1 is tried first, then 0. Each is compared with the server's own list for that
        // sort, by its first nickname and its length.
        for (int position = 1; position >= 0; position--) {
            sort.setSelection(position);
            JSONArray expected = list("/getBestOf.php?sort=" + position);
            // The opt calls keep checked JSON exceptions out of the lambda.
            waitFor(() -> firstNickname(main).equals(expected.optJSONObject(0).optString("nickname")));
            assertEquals(expected.length(), ((ViewGroup) main.findViewById(R.id.bestofLayout)).getChildCount());
        }

        int id = older.getInt("best_of_id");
        rowOf(main, "Older").findViewById(R.id.thumb_down).performClick();
        waitFor(() -> count("/rateBestOf.php?key=test&id=" + id + "&vote=-1") == 1);
        // Five up votes and this one down vote must leave the score at 4.
        waitFor(() -> scoreOf(id, "/getBestOf.php?sort=0") == 4);
    }

    /**
     * Checks the your-pictures page: the same sorting rules applied to uploads, and an up vote
     * that goes to rateUpload.php rather than rateBestOf.php.
     */
    @Test
    public void yourPicturesListsTheUploadsInTheSortAskedAndVotesGoToRateUpload() throws Exception {
        String name = "Dee" + System.nanoTime();
        // Sent straight to the server with a unique name, so it becomes the newest upload.
        upload(name, "Pit lane");
        MainActivity main = main().get();
        page(main, 10);
        Spinner sort = main.findViewById(R.id.spinnerBestOf);
        for (int position = 1; position >= 0; position--) {
            sort.setSelection(position);
            JSONArray expected = list("/getUploads.php?sort=" + position);
            waitFor(() -> firstNickname(main).equals(expected.optJSONObject(0).optString("nickname")));
            assertEquals(expected.length(), ((ViewGroup) main.findViewById(R.id.bestofLayout)).getChildCount());
        }
        JSONObject mine = list("/getUploads.php?sort=1").getJSONObject(0);
        assertEquals(name, mine.getString("nickname"));
        View row = rowOf(main, "Pit lane");
        waitFor(() -> ((ImageView) row.findViewById(R.id.cameraIV)).getDrawable() != null);
        row.findViewById(R.id.thumb_up).performClick();
        waitFor(() -> count("/rateUpload.php?key=test&id=" + mine.optInt("best_of_id") + "&vote=1") == 1);
        // A fresh upload starts at 0, so one up vote gives 1.
        waitFor(() -> scoreOf(mine.optInt("best_of_id"), "/getUploads.php?sort=0") == 1);

        // A list that comes after the page was left is dropped.
        long lists = count("/getUploads.php");
        // Changing the sort starts a new list request just before the page is left.
        sort.setSelection(1);
        page(main, 12);
        waitFor(() -> count("/getUploads.php") > lists);
        quietCount("/getUploads.php");
    }

    /**
     * Follows a picture from picking to upload. The your-pictures button asks for content, the
     * picked URI goes on to UploadActivity for a result, and that result reloads the list.
     */
    @Test
    public void uploadPreviewsChecksAndSendsThePickedPictureThenTheListReloads() throws Exception {
        MainActivity main = main().get();
        page(main, 10);
        main.findViewById(R.id.uploadBTN).performClick();
        // The picker is wrapped in a chooser whose inner intent is ACTION_GET_CONTENT.
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A real JPEG file gives a file URI that UploadActivity's content resolver can open.
        File file = File.createTempFile("picked", ".jpg");
        Files.write(file.toPath(), jpeg());
        Uri picked = Uri.fromFile(file);
        // Answering the chooser with the file's URI makes the page start UploadActivity for a
        // result, with that same URI as data.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Intent send = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(picked, send.getData());

        // The activity is built from the exact intent the page sent, so both screens are tested
        // together.
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class, send).setup();
        UploadActivity upload = controller.get();
        // The preview shows the decoded bitmap, which is 40 px wide for the test JPEG.
        assertEquals(40, ((ImageView) upload.findViewById(R.id.imagePreview)).getDrawable().getIntrinsicWidth());
        upload.findViewById(R.id.sendButton).performClick();
        assertEquals(upload.getString(R.string.empty_nickname), ShadowToast.getTextOfLatestToast());
        String name = "Eve" + System.nanoTime();
        ((EditText) upload.findViewById(R.id.usernameET)).setText(name);
        ((EditText) upload.findViewById(R.id.descriptionET)).setText("Karussell");
        upload.findViewById(R.id.sendButton).performClick();
        // The upload runs in the background; the screen finishing is the sign that
        // uploadFinishedSuccess ran.
        waitFor(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals(upload.getString(R.string.PictureSent), ShadowToast.getTextOfLatestToast());
        assertEquals(name, list("/getUploads.php?sort=1").getJSONObject(0).getString("nickname"));

        // Handing RESULT_OK back to the page makes it reload, which puts the new upload first.
        shadowOf(main).receiveResult(send, Activity.RESULT_OK, null);
        waitFor(() -> name.equals(firstNickname(main)));
    }

    /**
     * Checks comments. An empty list shows the no-message text, the nickname is checked before the
     * comment text, a sent comment appears in the list and in the server's count, and the same
     * text sent again is refused.
     */
    @Test
    public void commentsAreListedCheckedSentAndNotSentTwice() throws Exception {
        String id = addBestOf(5, "Fay", "Flag").getString("id");
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("bestOfId", id)).setup().get();
        // Waiting for noMessageTV also waits for the first, empty, load.
        waitFor(() -> comments.findViewById(R.id.noMessageTV).getVisibility() == View.VISIBLE);
        EditText comment = comments.findViewById(R.id.commentET);
        comments.findViewById(R.id.sendBTN).performClick();
        assertEquals(comments.getString(R.string.empty_nickname), ShadowToast.getTextOfLatestToast());
        ((EditText) comments.findViewById(R.id.usernameET)).setText("Gus");
        comments.findViewById(R.id.sendBTN).performClick();
        assertEquals(comments.getString(R.string.empty_comment), ShadowToast.getTextOfLatestToast());

        comment.setText("Great shot");
        comments.findViewById(R.id.sendBTN).performClick();
        ListView list = comments.findViewById(R.id.commentsLV);
        // After sending, the list is reloaded and must hold the single new comment.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(comments.getString(R.string.Message_sent), ShadowToast.getTextOfLatestToast());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gus", ((TextView) row.findViewById(R.id.usernameTV)).getText().toString());
        assertEquals("Great shot", ((TextView) row.findViewById(R.id.commentTV)).getText().toString());
        // The row shows createdAt in the default SimpleDateFormat, and only the first 8 characters
        // are compared with now.
        assertEquals(new SimpleDateFormat().format(new Date()).substring(0, 8),
                ((TextView) row.findViewById(R.id.createdAtTV)).getText().toString().substring(0, 8));
        // The comment_count of the picture's best-of entry rises to 1.
        assertEquals(1, scoreOrCount(id, "comment_count"));

        comment.setText("Great shot");
        comments.findViewById(R.id.sendBTN).performClick();
        assertEquals(comments.getString(R.string.CommentAlreadySent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the viewer. The bmp extra shows at once, the url picture replaces it, and the menu
     * differs between a camera picture and a best-of picture.
     */
    @Test
    public void pictureViewerShowsTheBitmapThenTheUrlsPictureWithTitleAndMenu() throws Exception {
        server();
        ActivityController<PictureActivity> controller = Robolectric.buildActivity(PictureActivity.class,
                new Intent().putExtra("url", Tools.HOST + "/nur/3.ben").putExtra("title", "Camera 3")
                        .putExtra("cameraId", 3).putExtra("bmp", Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888)))
                .create();
        PictureActivity camera = controller.get();
        ImageView picture = camera.findViewById(R.id.picture);
        // After create() alone, the 20 px bmp extra is already on screen.
        assertEquals(20, picture.getDrawable().getIntrinsicWidth());
        // The rest of the lifecycle lets the url picture, 160 px wide, replace it.
        controller.start().postCreate(null).resume().visible();
        waitFor(() -> picture.getDrawable().getIntrinsicWidth() == 160);
        assertEquals("Camera 3", camera.getTitle());
        // A camera picture gets 4 menu items; a best-of picture gets 3, without the add-to-best-of
        // item.
        assertEquals(4, optionsMenu(camera).size());
        shadowOf(camera).clickMenuItem(R.id.menu_best_of);
        // cameraId 3 reaches the add form as camera_id 3 through Tools.addToBestOf.
        assertEquals(3, shadowOf(camera).getNextStartedActivity().getIntExtra("camera_id", 0));

        String id = addBestOf(10, "Hal", "Night").getString("id");
        PictureActivity bestOf = Robolectric.buildActivity(PictureActivity.class, new Intent()
                .putExtra("url", Tools.HOST + "/bestof/" + id + ".jpg").putExtra("title", "Night")
                .putExtra("extra.is_best_of", true)).setup().get();
        // Idling runs the queued main-thread work before the test waits for the picture.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView best = bestOf.findViewById(R.id.picture);
        waitFor(() -> best.getDrawable() != null && best.getDrawable().getIntrinsicWidth() == 160);
        assertEquals("Night", bestOf.getTitle());
        Menu menu = optionsMenu(bestOf);
        assertEquals(3, menu.size());
        assertNull(menu.findItem(R.id.menu_best_of));
    }

    /**
     * Checks the buttons of the more page: maps, sharing the app, rating in the store, two
     * external web pages checked by host, and the sources toast.
     */
    @Test
    public void morePageButtonsOpenMapsShareStoreFacebookYoutubeAndSources() {
        MainActivity main = main().get();
        page(main, 12);
        String appUrl = main.getString(R.string.appUrl);
        main.findViewById(R.id.button_go_there).performClick();
        assertEquals("http://maps.google.co.in/maps?q=nurburgring", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.button_share_app).performClick();
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(appUrl, share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.button_rate_app).performClick();
        // Without activity checks, rate opens the market URI directly.
        assertEquals("market://details?id=com.fenririo.nurburg", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.button_facebook_page).performClick();
        assertEquals("www.facebook.com", shadowOf(main).getNextStartedActivity().getData().getHost());
        main.findViewById(R.id.button_youtube).performClick();
        assertEquals("www.youtube.com", shadowOf(main).getNextStartedActivity().getData().getHost());
        main.findViewById(R.id.button_sources).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("www.nuerburgring.de"));

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)), browser);
        // With checkActivities on, starting an intent that nothing resolves fails. Only appUrl has
        // a resolver here, so rate must fall back to appUrl.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.button_rate_app).performClick();
        assertEquals(appUrl, shadowOf(main).getNextStartedActivity().getDataString());
    }

    /**
     * Checks the rate prompt. With 9 launches stored, this start shows it, and yes opens the store
     * and records an answer.
     */
    @Test
    public void ratePromptShowsAfterTheThresholdAndYesOpensTheStore() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        preferences.edit().putInt("launchs", 9).apply();
        MainActivity main = main().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work finish before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.fenririo.nurburg", shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(preferences.getBoolean("hasAnswer", false));
    }

    /**
     * Checks the home-screen widget. It shows a camera picture, reloads it every 60 s, keeps a
     * single pending reload, refreshes on its button and opens MainActivity.
     */
    @Test
    public void widgetShowsACameraPictureReloadsEveryMinuteRefreshesAndOpensTheApp() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(NapplyWidget.class, R.layout.napply_widget_layout);
        waitFor(() -> widgetPicture(manager, id).getIntrinsicWidth() == 160);
        // Two rounds show that the reload repeats rather than firing once.
        for (int minute = 1; minute <= 2; minute++) {
            Drawable shown = widgetPicture(manager, id);
            shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
            waitFor(() -> widgetPicture(manager, id) != shown);
        }

        // A further update, as the system sends, leaves one reload waiting, not two.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, NapplyWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        quietCount("/nur/");
        // internalGetSize counts the messages queued on the main looper, and 1 means the update
        // did not add a second reload.
        assertEquals(1, ((ShadowPausedMessageQueue) Shadow.extract(Looper.getMainLooper().getQueue())).internalGetSize());

        // The refresh updates the widget by its provider's name, which Robolectric does not pass
        // on to the view: the new picture is seen at the server.
        long loads = quietCount("/nur/");
        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetRefresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.Loading), ShadowToast.getTextOfLatestToast());
        waitFor(() -> count("/nur/") > loads);

        shadowOf(manager).getViewFor(id).findViewById(R.id.widgetImage).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The "widget" event_label is what the banners test later sees as the event category.
        assertEquals("widget", open.getStringExtra("event_label"));
    }

    /**
     * Checks the reminder. Two starts of MainActivity leave one alarm about three days out, and
     * firing it posts the notification.
     */
    @Test
    public void reminderIsOneAlarmThreeDaysOutThatPostsTheNotification() throws Exception {
        // Starting twice checks that a second start replaces the alarm rather than adding one.
        main();
        main();
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        // 3 * 24 * 3600 * 1000 is 259,200,000 ms, and the trigger may differ from that by up to
        // 60,000 ms.
        assertEquals(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L, alarms.get(0).getTriggerAtMs(), 60000);
        // Sending the alarm's PendingIntent runs NotificationPublisher, which creates channel "0".
        alarms.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("0"));
        // The notification is expected under id 1, the NOTIFICATION_ID the alarm carries.
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_content), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Checks the ad banners and analytics. The banner follows the activity's lifecycle, and
     * MainActivity sends a screen view plus an open event labelled by event_label.
     */
    @Test
    public void bannersFollowTheScreenAndTheTrackerGetsScreensAndEvents() {
        server();
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getHits();
        // Only hits sent after this point are checked, since other tests also send hits.
        int before = hits.size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("event_label", "widget")).setup();
        AdView banner = controller.get().findViewById(R.id.adView);
        assertNotNull(banner.getAdRequest());
        assertEquals("resumed", banner.getState());
        controller.pause();
        assertEquals("paused", banner.getState());
        controller.stop().destroy();
        assertEquals("destroyed", banner.getState());
        List<Map<String, String>> sent = hits.subList(before, hits.size());
        assertTrue(sent.contains(Map.of("&t", "screenview", "&cd", "MainActivity")));
        // The widget label becomes the event category, with action open_app and label open.
        assertTrue(sent.contains(Map.of("&t", "event", "&cd", "MainActivity", "&ec", "widget",
                "&ea", "open_app", "&el", "open")));

        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("bestOfId", "1")).setup().get();
        assertNotNull(((AdView) comments.findViewById(R.id.adView)).getAdRequest());
        // CommentActivity's screen view must be the last hit.
        assertEquals(Map.of("&t", "screenview", "&cd", "CommentActivity"), last(hits));
    }

    /**
     * Checks that a search made while the server is stopped reports NoConnectionError to Bugsnag
     * and hides the progress bar.
     */
    @Test
    public void aFailedSearchReachesBugsnag() {
        MainActivity main = main().get();
        assertNotNull(Bugsnag.getClient());
        // A thread-safe list, since the callback can run off the test thread.
        List<String> reports = new CopyOnWriteArrayList<>();
        // add returns true, so the callback returns false. It records the exception name while
        // keeping the report from being sent.
        Bugsnag.beforeNotify(error -> reports.add(error.getExceptionName()) && false);
        page(main, 8);
        server().stop();
        try {
            ((EditText) main.findViewById(R.id.search_field)).setText("anything");
            main.findViewById(R.id.search_button).performClick();
            waitFor(() -> !reports.isEmpty());
        } finally {
            server();
        }
        assertEquals(NoConnectionError.class.getName(), reports.get(0));
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
    }

    /** The options menu as the platform makes it. */
    private static Menu optionsMenu(Activity activity) {
        // Inflates into a RoboMenu as the platform would, and fails unless onCreateOptionsMenu
        // returns true.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        return menu;
    }

    private static Drawable widgetPicture(AppWidgetManager manager, int id) {
        // Reads the widget's image from the view Robolectric builds from its RemoteViews.
        return ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.widgetImage)).getDrawable();
    }

    private static String firstNickname(MainActivity main) {
        View row = row(main.getWindow().getDecorView(), R.id.bestofLayout, 0);
        // Returns "" while the list has no row, so waits on it keep polling.
        return row == null ? "" : ((TextView) row.findViewById(R.id.usernameTV)).getText().toString();
    }

    /**
     * Returns the score of the picture with that best_of_id in the endpoint's list. Checked
     * exceptions become AssertionError so that lambdas can call it.
     */
    private static int scoreOf(int bestOfId, String endpoint) {
        try {
            JSONArray pictures = list(endpoint);
            for (int i = 0; i < pictures.length(); i++) {
                if (pictures.getJSONObject(i).getInt("best_of_id") == bestOfId) {
                    return pictures.getJSONObject(i).getInt("score");
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // A picture absent from the list fails the test rather than yielding a score.
        throw new AssertionError("no picture " + bestOfId);
    }

    /**
     * Looks up a picture by its string id in the newest-first best-of list and returns the named
     * field, such as comment_count.
     */
    private static int scoreOrCount(String id, String field) throws Exception {
        JSONArray pictures = list("/getBestOf.php?sort=1");
        for (int i = 0; i < pictures.length(); i++) {
            if (pictures.getJSONObject(i).getString("id").equals(id)) {
                return pictures.getJSONObject(i).getInt(field);
            }
        }
        throw new AssertionError("no picture " + id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Properties readings() throws Exception {
        Properties readings = new Properties();
        // The path is resolved against the test's working directory.
        try (FileReader reader = new FileReader("stubs/server/weather.properties")) {
            readings.load(reader);
        }
        return readings;
    }
}
