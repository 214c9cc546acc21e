/*
 * Starts the app through the package's own launch intent, optionally carrying a tipe extra, and
 * checks where the splash screen leads. The launcher must be splash_activity, and launch lets 2000
 * ms pass before the test looks at the result. The cases are: a fresh install reads ANDROID_ID and
 * reaches login; a denied camera permission is explained and OK closes the splash; a stored
 * session goes to main and then to the screen named by tipe. An account switched to inactive on
 * the server loses its session, and a newer server version brings an update dialog with no next
 * screen.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestBase {

    private splash_activity launch(String tipe) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (tipe != null) {
            launch.putExtra("tipe", tipe);
        }
        // asSubclass throws if the manifest's launcher is not a splash_activity, so this line also
        // checks that the splash is the launcher.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        splash_activity splash = Robolectric.buildActivity(launcher.asSubclass(splash_activity.class), launch).setup().get();
        // Lets 2000 ms pass so that work the splash schedules within that time has run before the
        // test checks.
        idleFor(2000);
        return splash;
    }

    @Test
    public void freshInstallReadsTheDeviceIdPassesVersionCheckAndLandsOnLogin() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        splash_activity splash = launch(null);
        assertEquals("a1b2c3d4", splash.deviceID);
        next(splash, login_activity.class);
    }

    @Test
    public void deniedCameraIsExplainedAndOkClosesTheSplash() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        splash_activity splash = launch(null);
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(asked));
        // The test delivers the permission answer itself, with request code 1 and a denial.
        splash.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aplikasi ini perlu akses kamera untuk mengambil foto", shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("splash closed", splash::isFinishing);
    }

    @Test
    public void restartWithSessionGoesToMainAndOpensTheNotifiedScreen() throws Exception {
        login();
        main_activity main = next(launch("absen"), main_activity.class);
        next(main, activity_list_absen.class);
    }

    @Test
    public void inactiveAccountLosesItsSessionAndOldVersionIsAskedToUpdate() throws Exception {
        login();
        // Setting the server row to inactive makes the next launch treat the stored account as
        // inactive.
        row("hrd", "id", "1").put("status", "inactive");
        splash_activity splash = launch(null);
        waitFor("inactive dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("non-aktif"));
        // The session email is already cleared while the dialog is still showing.
        assertFalse(new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true).containsKey("email"));
        assertFalse(splash.isFinishing()); // the dialog stays until its OK
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(splash, login_activity.class);

        // The server now reports version 1.1 for hrd; this launch shows the update dialog and
        // opens no next screen.
        server.state().getJSONObject("versions").put("hrd", "1.1");
        // Reset so the earlier inactive-account dialog cannot satisfy the wait below.
        ShadowAlertDialog.reset();
        splash_activity old = launch(null);
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("update"));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Tolong update ke aplikasi versi terbaru", shadowOf(update).getMessage().toString());
        assertNull(shadowOf(old).getNextStartedActivity());
    }
}
