package com.fenririo.nurburg;

import static com.fenririo.nurburg.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenririo.nurburg.activity.AddBestOfActivity;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.activity.PictureActivity;
import com.fenririo.nurburg.activity.SplashActivity;
import com.fenririo.nurburg.fragment.BestOfFragment;
import com.fenririo.nurburg.fragment.MoreFragment;
import com.fenririo.nurburg.fragment.NurburgFragment;
import com.fenririo.nurburg.fragment.SearchFragment;
import com.fenririo.nurburg.fragment.WeatherFragment;
import com.fenririo.nurburg.fragment.YourPicturesFragment;
import com.fenririo.nurburg.object.Tools;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** One test a job of shared/JOBS.md, through the app as it joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void splashShowsARaceAndTheTitleThenOpensTheMainScreen() {
        server();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView background = splash.findViewById(R.id.background);
        assertTrue(Arrays.asList(R.drawable.race_ferrari, R.drawable.race_bike, R.drawable.race_bmw,
                R.drawable.race_audi).contains(shadowOf(background.getDrawable()).getCreatedFromResId()));
        assertNotSame(Typeface.DEFAULT, ((TextView) splash.findViewById(R.id.title)).getTypeface());

        shadowOf(Looper.getMainLooper()).idleFor(1400, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void eachDrawerEntryOpensItsPageAndTitle() {
        MainActivity main = main().get();
        String[] entries = main.getResources().getStringArray(R.array.array_menu);
        Class<?>[] pages = {NurburgFragment.class, NurburgFragment.class, NurburgFragment.class,
                NurburgFragment.class, NurburgFragment.class, NurburgFragment.class,
                NurburgFragment.class, NurburgFragment.class, SearchFragment.class,
                BestOfFragment.class, YourPicturesFragment.class, WeatherFragment.class,
                MoreFragment.class};
        assertEquals(13, entries.length);
        // Page 10 comes last: its list must arrive while it is shown.
        for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 10}) {
            page(main, i);
            assertEquals(entries[i], main.getTitle());
            assertEquals(pages[i], main.getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame).getClass());
        }
    }

    @Test
    public void cameraPageShowsReloadsAndOpensThePictureAndComments() {
        MainActivity main = main().get();
        ImageView camera = main.findViewById(R.id.camera_image);
        ImageView blur = main.findViewById(R.id.blur);
        waitFor(() -> camera.getDrawable() != null && blur.getDrawable() != null);
        assertEquals(160, camera.getDrawable().getIntrinsicWidth());
        assertNotNull(((ImageView) main.findViewById(R.id.background)).getDrawable());
        assertEquals(160, blur.getDrawable().getIntrinsicWidth());
        assertEquals("Source : nuerburgring.de", ((TextView) main.findViewById(R.id.sourceTV)).getText());

        long loads = count("/nur/1.ben");
        main.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> count("/nur/1.ben") > loads);
        shadowOf(Looper.getMainLooper()).idle();
        long refreshed = count("/nur/1.ben");
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        waitFor(() -> count("/nur/1.ben") > refreshed);

        camera.performClick();
        Intent picture = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureActivity.class.getName(), picture.getComponent().getClassName());
        assertEquals(Tools.HOST + "/nur/1.ben", picture.getStringExtra("url"));
        assertEquals("Camera 1", picture.getStringExtra("title"));
        assertEquals(1, picture.getIntExtra("cameraId", 0));
        assertNotNull(picture.getParcelableExtra("bmp"));
        main.findViewById(R.id.comment_button).performClick();
        Intent comments = shadowOf(main).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("1", comments.getStringExtra("bestOfId"));
    }

    @Test
    @Config(shadows = Support.Wallpaper.class)
    public void cameraMenuAddsToBestOfSavesSharesAndSetsTheWallpaper() {
        MainActivity main = main().get();
        ImageView camera = main.findViewById(R.id.camera_image2);
        waitFor(() -> camera.getDrawable() != null);

        shadowOf(main).clickMenuItem(R.id.menu_best_of);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddBestOfActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("camera_id", 0));

        ByteArrayOutputStream stored = mediaStore(main);
        shadowOf(main).clickMenuItem(R.id.menu_save);
        assertEquals(main.getString(R.string.Image_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(stored.size() > 0);

        shadowOf(main).clickMenuItem(R.id.menu_share);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(main).clickMenuItem(R.id.menu_wallpaper);
        assertEquals(main.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());
        assertNotNull(Support.Wallpaper.sBitmap);
    }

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
        waitFor(() -> add.getString(R.string.best_of_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isFinishing());
        JSONObject stored = list("/getBestOf.php?sort=1").getJSONObject(0);
        assertEquals("Max Speed", stored.getString("nickname"));
        assertEquals("Sunset on the straight", stored.getString("description"));
        assertTrue(stored.getString("id").startsWith("9_"));
        assertEquals("Max Speed", PreferenceManager.getDefaultSharedPreferences(add).getString("nickname", ""));

        AddBestOfActivity noCamera = Robolectric.buildActivity(AddBestOfActivity.class).setup().get();
        noCamera.findViewById(R.id.button_send).performClick();
        assertEquals(add.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(noCamera.isFinishing());
    }

    @Test
    public void currentWeatherFillsTheBarAndTheWeatherPage() throws Exception {
        Properties readings = readings();
        MainActivity main = main().get();
        TextView bar = main.findViewById(R.id.textView1);
        waitFor(() -> bar.getText().length() > 0);
        assertEquals((int) Double.parseDouble(readings.getProperty("temp")) + "° "
                + readings.getProperty("description"), bar.getText().toString());
        waitFor(() -> ((ImageView) main.findViewById(R.id.weatherIcon)).getDrawable() != null);

        page(main, 11);
        assertEquals("min. " + readings.getProperty("temp_min") + "°", text(main, R.id.weatherTempMin));
        assertEquals("    max. " + readings.getProperty("temp_max") + "°", text(main, R.id.weatherTempMax));
        assertEquals(readings.getProperty("humidity") + " %", text(main, R.id.currentHumidity));
        assertEquals(readings.getProperty("pressure") + " hPa", text(main, R.id.currentPressure));
        assertEquals(readings.getProperty("wind_speed") + " mps", text(main, R.id.windspeed));
        assertEquals(readings.getProperty("clouds") + " %", text(main, R.id.cloudiness));
        waitFor(() -> ((ImageView) main.findViewById(R.id.weatherImg)).getDrawable() != null);
    }

    @Test
    public void forecastShowsTheFiveDaysAfterToday() throws Exception {
        Properties readings = readings();
        MainActivity main = main().get();
        page(main, 11);
        int[] dates = {R.id.forecastText1, R.id.forecastText2, R.id.forecastText3, R.id.forecastText4, R.id.forecastText5};
        int[] temps = {R.id.forecastTmp1, R.id.forecastTmp2, R.id.forecastTmp3, R.id.forecastTmp4, R.id.forecastTmp5};
        int[] icons = {R.id.forecastImg1, R.id.forecastImg2, R.id.forecastImg3, R.id.forecastImg4, R.id.forecastImg5};
        waitFor(() -> text(main, R.id.forecastTmp5).length() > 0
                && ((ImageView) main.findViewById(R.id.forecastImg5)).getDrawable() != null);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < 5; i++) {
            String[] reading = readings.getProperty("day." + (i + 1)).split(",");
            day.add(Calendar.DAY_OF_MONTH, 1);
            assertEquals(reading[0] + "°/" + reading[1] + "°", text(main, temps[i]));
            assertEquals((day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH), text(main, dates[i]));
            assertNotNull(((ImageView) main.findViewById(icons[i])).getDrawable());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Properties readings() throws Exception {
        Properties readings = new Properties();
        try (FileReader reader = new FileReader("stubs/server/weather.properties")) {
            readings.load(reader);
        }
        return readings;
    }
}
