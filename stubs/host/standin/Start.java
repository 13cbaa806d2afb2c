/*
 * Stand-in for the device that hosts the app: under Robolectric it starts the stand-in server,
 * launches the launcher activity that the manifest names, lets the splash's 1.5 s pass, starts
 * the activity that the splash asked for and prints what the main screen then shows.
 * Run it with the README's start command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenririo.nurburg.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        StandInServer.started();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = launch(launch);
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        Activity main = launch(shadowOf(splash).getNextStartedActivity());
        System.out.println("Splash finished: " + splash.isFinishing());

        TextView weather = main.findViewById(R.id.textView1);
        ImageView camera = main.findViewById(R.id.camera_image);
        for (int i = 0; i < 100 && (weather.getText().length() == 0 || camera.getDrawable() == null); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView drawer = main.findViewById(R.id.left_drawer);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            entries.add(String.valueOf(drawer.getItemAtPosition(i)));
        }
        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Title: " + main.getTitle());
        System.out.println("Drawer: " + String.join(" | ", entries));
        System.out.println("Weather bar: " + weather.getText());
        System.out.println("Camera 1 picture: " + (camera.getDrawable() instanceof BitmapDrawable
                ? "arrived, " + camera.getDrawable().getIntrinsicWidth() + "x"
                        + camera.getDrawable().getIntrinsicHeight()
                : "not arrived"));
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }
}
