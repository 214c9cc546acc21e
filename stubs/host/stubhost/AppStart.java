/*
 * Stand-in for the phone that hosts the app: the start command (./run) runs this under Robolectric.
 * It starts the stand-in REST server (stubserver.StubServer) on a free local port, points the app
 * at it, does what a phone does at app start (Firebase's init provider, the permissions a user
 * grants), opens the launcher screen from the manifest and follows the screens the app opens
 * until it settles, then prints that screen and the text on it.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(0);
        System.setProperty("absenlite.baseUrl", server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        long settled = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < settled) {
            if (intent != null) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // Each screen is driven to resumed on its own; unlike on a phone, the screen that
                // started it is never paused or stopped.
                screen = Robolectric.buildActivity(type, intent).setup().get();
                System.out.println("screen opened: " + type.getSimpleName());
                settled = System.currentTimeMillis() + 5000;
            }
            Thread.sleep(50);
            // Unlike a phone, the main looper runs posted and delayed work only in these idle
            // calls, each moving the clock 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("the app shows: " + screen.getClass().getSimpleName());
        printText(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
