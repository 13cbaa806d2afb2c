/*
 * Robolectric tests that pin the app's rules: how Camera and Weather read their JSON, the Tools
 * helpers, and MainActivity's drawer, back key, arrow hint, landscape weather bar and rate prompt.
 * They also cover how a vote, an upload, a comment or a new best-of behaves when the server call
 * fails. Shared helpers such as main(), page(), server(), addBestOf(), rowOf(), count() and
 * waitFor() come from the statically imported Support class. Each test that stops the server calls
 * server() again in a finally block, so a failed assertion does not leave the server stopped for
 * the tests that follow.
 */
package com.fenririo.nurburg;

import static com.fenririo.nurburg.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenririo.nurburg.activity.AddBestOfActivity;
import com.fenririo.nurburg.activity.CommentActivity;
import com.fenririo.nurburg.activity.MainActivity;
import com.fenririo.nurburg.activity.UploadActivity;
import com.fenririo.nurburg.object.Camera;
import com.fenririo.nurburg.object.Tools;
import com.fenririo.nurburg.object.Weather;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void cameraReadsItsFieldsInOrderAndBuildsItsAddress() throws Exception {
        // With every field present, score keeps its sign (-2) and the address is HOST + "/bestof/"
        // + id + ".jpg".
        Camera full = new Camera(new JSONObject("{id:'9_3',nickname:'A',description:'B',best_of_id:3,score:-2,comment_count:4}"));
        assertEquals(-2, full.score);
        assertEquals(4, full.commentCount);
        assertEquals(Tools.HOST + "/bestof/9_3.jpg", full.getUrl());
        // An object holding only an id still yields the .jpg address, so building the address does
        // not depend on the other fields.
        assertEquals(Tools.HOST + "/bestof/10_5.jpg", new Camera(new JSONObject("{id:'10_5'}")).getUrl());
        // With score left out, bestOfId is still read as 7, but commentCount is expected to stay 0
        // even though the JSON holds 4, and the address takes a different ending.
        Camera partial = new Camera(new JSONObject("{id:'1_7',nickname:'A',description:'B',best_of_id:7,comment_count:4}"));
        assertEquals(7, partial.bestOfId);
        assertEquals(0, partial.commentCount);
        assertEquals(Tools.HOST + "/bestof/1_7.ben", partial.getUrl());
        // Setting isUpload moves the address under "/uploads/" and drops the extension.
        partial.isUpload = true;
        assertEquals(Tools.HOST + "/uploads/1_7", partial.getUrl());
    }

    @Test
    public void weatherReadsTheCurrentOrTheDailyShape() throws Exception {
        // Current-weather shape: the values sit under main, wind and clouds, and the text and icon
        // come from the first weather entry.
        Weather current = new Weather(new JSONObject("{weather:[{description:'rain',icon:'10d'}],"
                + "main:{temp:-3.9,humidity:80,pressure:990,temp_min:-5,temp_max:1},wind:{speed:'2.5'},clouds:{all:75}}"));
        // -3.9 must give -3, not -4, so the temperature is truncated toward zero rather than
        // floored or rounded.
        assertEquals(-3, current.getCurrentTmp());
        assertEquals(80, current.getHumidity());
        assertEquals("2.5", current.getWindSpeed());
        assertEquals(75, current.getCloudiness());
        assertEquals("rain", current.getDescription());
        assertEquals("10d.png", current.getPngIcon());
        // This shape has no dt, so the timestamp defaults to 0.
        assertEquals(0, current.getTimestamp());

        // Daily-forecast shape: the temperature comes from temp.day, which turns 12.6 into 12, and
        // min and max come from temp rather than main.
        Weather day = new Weather(new JSONObject("{dt:1700000000,temp:{day:12.6,min:8,max:15},weather:[{description:'clouds',icon:'04d'}]}"));
        assertEquals(12, day.getCurrentTmp());
        assertEquals(8, day.getTmpMin());
        assertEquals(15, day.getTmpMax());
        assertEquals(1700000000L, day.getTimestamp());
        assertEquals("clouds", day.getDescription());
        // The daily shape has no humidity, so it reads as 0.
        assertEquals(0, day.getHumidity());
        assertEquals("04d.png", day.getPngIcon());

        // Without a weather array, even main.temp of 20 is expected to read as 0, and the icon
        // name becomes the text "null" followed by ".png".
        Weather none = new Weather(new JSONObject("{main:{temp:20}}"));
        assertEquals(0, none.getCurrentTmp());
        assertEquals("null.png", none.getPngIcon());
    }

    @Test
    public void toolsRot13RandIntAndIsOnline() {
        // Only letters rotate, and each keeps its case; digits, '%' and '+' pass through
        // unchanged.
        assertEquals("9Nop%20Klm+", Tools.rot13("9Abc%20Xyz+"));
        // Applying rot13 twice must return the input.
        assertEquals("9Abc%20Xyz+", Tools.rot13(Tools.rot13("9Abc%20Xyz+")));
        Set<Integer> drawn = new HashSet<>();
        // 2000 draws must hit every value from 1 to 8, which shows both bounds are inclusive. The
        // chance of missing any one value is (7/8)^2000, which is negligible.
        for (int i = 0; i < 2000; i++) {
            drawn.add(Tools.randInt(1, 8));
        }
        assertEquals(Set.of(1, 2, 3, 4, 5, 6, 7, 8), drawn);

        MainActivity main = main().get();
        // Setting the active network to null makes isOnline see no connection.
        shadowOf((ConnectivityManager) main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The toast record is cleared first, so the null check below cannot pick up a toast from
        // earlier code.
        ShadowToast.reset();
        // Passing false reports offline without a toast. Passing true also shows the no_network
        // toast.
        assertFalse(Tools.isOnline(false, main));
        assertNull(ShadowToast.getLatestToast());
        assertFalse(Tools.isOnline(true, main));
        assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuKeyTogglesTheDrawerAndBackClosesItThenGoesToPageZeroThenLeaves() {
        MainActivity main = main().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View list = main.findViewById(R.id.left_drawer);
        // The first MENU press opens the drawer and hides the arrow hint; a second press closes
        // it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // The drawer slides open over time, so its frames must run before isDrawerOpen gives the
        // final state.
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));
        assertEquals(View.GONE, main.findViewById(R.id.arrow_layout).getVisibility());
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));

        drawer.openDrawer(list);
        settle(drawer);
        // Back with the drawer open only closes the drawer and leaves the activity running.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(main.isFinishing());
        // From page 5, back returns to page zero, titled "Camera 1". Only a back press on page
        // zero finishes the activity.
        page(main, 5);
        settle(drawer);
        main.onBackPressed();
        assertEquals("Camera 1", main.getTitle());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void arrowHintGoesAwayOnOkAndStaysAway() {
        MainActivity main = main().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.arrow_layout).getVisibility());
        main.findViewById(R.id.arrow_ok).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.arrow_layout).getVisibility());
        // A freshly built activity also starts with the hint hidden, so dismissing it carries
        // across activities.
        assertEquals(View.GONE, main().get().findViewById(R.id.arrow_layout).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheWeatherBarShowsOnlyOnTheWeatherPage() {
        MainActivity main = main().get();
        View bar = main.findViewById(R.id.weather);
        // In landscape the weather bar stays hidden on every page except page 11.
        assertEquals(View.GONE, bar.getVisibility());
        page(main, 11);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page(main, 12);
        assertEquals(View.GONE, bar.getVisibility());
        // Switching to portrait and reporting the change shows the bar again, even though page 12
        // is still selected.
        RuntimeEnvironment.setQualifiers("port");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, main.getResources().getConfiguration().orientation);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void ratePromptCountsStartsThenLaterDoublesTheThresholdAndNoStopsIt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = main();
        // main() already counted the first start. These 8 restarts (starts 2 to 9) bring launchs
        // to 9 without a prompt, since the threshold defaults to 8.
        for (int start = 2; start <= 9; start++) {
            controller.pause().stop().start().resume();
        }
        assertEquals(9, preferences.getInt("launchs", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // On the 10th start the prompt appears and launchs stays at 9, so a start that shows the
        // prompt is not counted.
        controller.pause().stop().start().resume();
        assertEquals(9, preferences.getInt("launchs", 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The button's effects are processed on the main looper, so the looper is idled before the
        // preferences are read.
        shadowOf(Looper.getMainLooper()).idle();
        // "Later" doubles the threshold from 8 to 16 and resets the counter to 0.
        assertEquals(16, preferences.getInt("launchsBeforeAsk", 8));
        assertEquals(0, preferences.getInt("launchs", -1));

        // 17 is past the new threshold of 16, so the next start prompts again.
        preferences.edit().putInt("launchs", 17).apply();
        // The old dialog is cleared so that getLatestAlertDialog returns only the new one.
        ShadowAlertDialog.reset();
        controller.pause().stop().start().resume();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "No" sets saidNo2, after which a further start shows no prompt.
        assertTrue(preferences.getBoolean("saidNo2", false));
        ShadowAlertDialog.reset();
        controller.pause().stop().start().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aVoteSwitchesTheFlagsAndTheRedrawnRowShowsThem() throws Exception {
        // The nanoTime suffix makes the description unique, so rowOf finds this test's picture and
        // not one left by an earlier run.
        JSONObject picture = addBestOf(6, "Ivy", "Flags" + System.nanoTime());
        MainActivity main = main().get();
        page(main, 9);
        String description = picture.getString("description");
        waitFor(() -> hasRow(main, description));
        rowOf(main, description).findViewById(R.id.thumb_up).performClick();
        // A down vote after an up vote clears the up flag and sets the down flag.
        rowOf(main, description).findViewById(R.id.thumb_down).performClick();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(main);
        int id = picture.getInt("best_of_id");
        assertFalse(preferences.getBoolean("vote_up_" + id, true));
        assertTrue(preferences.getBoolean("vote_down_" + id, false));
        // The server must receive exactly one request carrying vote=-1 for this id.
        waitFor(() -> count("id=" + id + "&vote=-1") == 1);
        // The current row view is kept so that the wait below can tell when the spinner change has
        // redrawn the list with a new view.
        View voted = rowOf(main, description);
        ((Spinner) main.findViewById(R.id.spinnerBestOf)).setSelection(1);
        waitFor(() -> hasRow(main, description) && rowOf(main, description) != voted);
        // The redrawn row reads the stored flags back: down is disabled because it was used, and
        // up is enabled again.
        assertFalse(rowOf(main, description).findViewById(R.id.thumb_down).isEnabled());
        assertTrue(rowOf(main, description).findViewById(R.id.thumb_up).isEnabled());
    }

    @Test
    public void uploadChecksTheDescriptionAndBringsTheFormBackOnAFailure() throws Exception {
        // A temporary JPEG serves as the picked image and is handed to the activity as the
        // intent's data URI.
        File file = File.createTempFile("picked", ".jpg");
        Files.write(file.toPath(), jpeg());
        server();
        // The stored nickname pre-fills the username field.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("nickname", "Jo").apply();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().setData(android.net.Uri.fromFile(file))).setup().get();
        assertEquals("Jo", ((TextView) upload.findViewById(R.id.usernameET)).getText().toString());
        // An empty description is rejected with a toast before anything is sent.
        upload.findViewById(R.id.sendButton).performClick();
        assertEquals(upload.getString(R.string.empty_description), ShadowToast.getTextOfLatestToast());
        ((EditText) upload.findViewById(R.id.descriptionET)).setText("Lost");
        // The server is stopped so that the send with a valid description fails.
        server().stop();
        try {
            upload.findViewById(R.id.sendButton).performClick();
            // The form is hidden as soon as the send starts.
            assertEquals(View.GONE, upload.findViewById(R.id.postLY).getVisibility());
            waitFor(() -> upload.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            server();
        }
        // After the failure the form returns, the progress bar is hidden and the activity stays
        // open.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.postLY).getVisibility());
        assertEquals(View.GONE, upload.findViewById(R.id.progressBar1).getVisibility());
        assertFalse(upload.isFinishing());
    }

    @Test
    public void aVoteACommentOrABestOfThatFailsSaysErrorAndKeepsWhatWasDone() throws Exception {
        JSONObject picture = addBestOf(7, "Kit", "Offline" + System.nanoTime());
        MainActivity main = main().get();
        page(main, 9);
        String description = picture.getString("description");
        waitFor(() -> hasRow(main, description));
        // All three screens are built while the server is still running, and the comment screen
        // waits until its empty list has loaded. Only the sends then run against the stopped
        // server.
        AddBestOfActivity add = Robolectric.buildActivity(AddBestOfActivity.class,
                new Intent().putExtra("camera_id", 2)).setup().get();
        ((EditText) add.findViewById(R.id.nickname)).setText("Kit");
        ((EditText) add.findViewById(R.id.description)).setText("Lost");
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("bestOfId", picture.getString("id"))).setup().get();
        waitFor(() -> comments.findViewById(R.id.noMessageTV).getVisibility() == View.VISIBLE);
        ((EditText) comments.findViewById(R.id.usernameET)).setText("Kit");
        EditText comment = comments.findViewById(R.id.commentET);
        comment.setText("Too late");
        String error = main.getString(R.string.error);
        server().stop();
        try {
            rowOf(main, description).findViewById(R.id.thumb_up).performClick();
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The failed vote leaves the up flag unset.
            assertFalse(PreferenceManager.getDefaultSharedPreferences(main)
                    .getBoolean("vote_up_" + picture.getInt("best_of_id"), false));
            // Each toast record is cleared before the next send, so every wait sees a fresh error
            // toast.
            ShadowToast.reset();
            add.findViewById(R.id.button_send).performClick();
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The failed best-of keeps its screen open.
            assertFalse(add.isFinishing());
            ShadowToast.reset();
            comments.findViewById(R.id.sendBTN).performClick();
            waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
            // The failed comment keeps the typed text in the field.
            assertEquals("Too late", comment.getText().toString());
        } finally {
            server();
        }
    }

    /** Lets the drawer's slide finish, drawing its frames as the device would. */
    private static void settle(DrawerLayout drawer) {
        // 40 frames of 16 ms give about 640 ms of main-looper time. computeScroll advances the
        // drawer's slide once per frame.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    /**
     * rowOf signals a missing row by throwing AssertionError. Turning that into false lets waitFor
     * keep polling instead of failing at once.
     */
    private static boolean hasRow(MainActivity main, String description) {
        try {
            rowOf(main, description);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }
}
