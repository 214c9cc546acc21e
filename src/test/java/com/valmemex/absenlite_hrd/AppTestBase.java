/*
 * Base class for the Robolectric tests. Before each test it starts a StubServer on a free port,
 * puts the server's address in the absenlite.baseUrl system property, runs Firebase's init
 * provider and grants the phone permissions; after each test it stops the server. Volley answers
 * on its own threads, so tests never assert right after a tap; they go through waitFor, which
 * drains the main looper until a condition holds. The helpers chain as a user would: signIn types
 * into login_activity, next catches the screen it starts, and login and fromMenu build on these
 * two to reach any screen from the main menu.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Shared by the tests: the stand-in server in-process, the app pointed at it, the app-start work
 * of a phone (Firebase's init provider, the permissions a user grants), and helpers that drive the
 * screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final String EMAIL = "hrd@majujaya.test";
    static final String PASSWORD = "rahasia123";

    protected StubServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // Port 0 lets the system pick a free port, so tests cannot clash over a fixed one.
        server = StubServer.start(0);
        // Set before any screen is built, so the address is in place before the first request is
        // made.
        System.setProperty("absenlite.baseUrl", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as Volley answers from its own threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Allows 30 seconds of wall-clock time, checked every 20 ms, which leaves the server's
        // threads room to answer between passes over the looper.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Running queued main-thread tasks first delivers any Volley responses posted since
            // the last pass, so the condition sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the activity to start the next screen, checks its class and creates it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each started screen is seen
        // only once; the one-slot array carries the intent out of the lambda, which can only read
        // effectively final locals.
        waitFor(expected.getSimpleName(), () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume with the intent that was
        // started, so its extras are present just as in the app.
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** The stand-in's record in the given list whose key holds the value, or null. */
    protected JSONObject row(String list, String key, String value) {
        // Holds the state object's monitor for the whole scan so the list is read in one piece; a
        // key missing from a record reads as an empty string and never matches a non-empty value.
        synchronized (server.state()) {
            JSONArray rows = server.state().optJSONArray(list);
            for (int i = 0; i < rows.length(); i++) {
                if (value.equals(rows.optJSONObject(i).optString(key))) {
                    return rows.optJSONObject(i);
                }
            }
            return null;
        }
    }

    /** Opens login_activity, types the email and password and taps Login. */
    protected static login_activity signIn(String email, String password) {
        login_activity login = Robolectric.buildActivity(login_activity.class).setup().get();
        type(login, R.id.emailLogin, email);
        type(login, R.id.passwordLogin, password);
        click(login, R.id.loginBtn);
        return login;
    }

    /** Pulls the list down past the trigger; the spinner tells its listener when drawn frames end its animation. */
    protected static void swipe(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        // The pointer goes down near the top, then moves in 50 px steps to y=1000 at 50 ms steps
        // of event time, far past the pull distance that triggers a refresh, and lifts at 1100 ms.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 1000; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(layout.isRefreshing());
        // Two idle passes advance the clock 1.5 s in total, so the spinner's animations and the
        // refresh callback can run.
        idleFor(1000);
        idleFor(500);
    }

    /** A failed reload: the error dialog shows and the spinner stops. */
    protected void failedSwipe(SwipeRefreshLayout layout) {
        // With the server stopped, the reload request cannot connect, which is what brings up the
        // error dialog.
        server.stop();
        swipe(layout);
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Gagal terhubung ke server!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertFalse(layout.isRefreshing());
    }

    /** Logs in through login_activity and returns the main screen it opens. */
    protected main_activity login() {
        return next(signIn(EMAIL, PASSWORD), main_activity.class);
    }

    /** Taps the main menu's entry at position, as a user does, and returns the screen it opens. */
    protected static <T extends Activity> T fromMenu(main_activity main, int position, Class<T> screen) {
        ListView menu = main.findViewById(R.id.menuList);
        // getView builds the row the adapter would show and passes it as the clicked view;
        // position serves as both index and id.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        return next(main, screen);
    }
}
