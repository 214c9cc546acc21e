/*
 * Covers the shift settings screen and the push notification service. The shift screen is opened
 * from main menu entry 1 after login, and the test waits until its start time has loaded. A time
 * chosen in a picker dialog and the lateness tolerance are saved to the company row on the server,
 * and a new screen loads them back. A data message becomes notification 1, whose tap intent opens
 * the splash screen with the message's tipe. A new push token is stored in the session prefs and
 * on the server only for a signed-in user, and a failed upload leaves a daily log file.
 */
package com.valmemex.absenlite_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShiftAndPushTest extends AppTestBase {

    private activity_shift openShift() {
        activity_shift shift = fromMenu(login(), 1, activity_shift.class);
        // Five characters is the HH:mm form, so a start time of that length means the shift data
        // has arrived from the server.
        waitFor("shift times", () -> ((TextView) shift.findViewById(R.id.timeStart)).getText().length() == 5);
        return shift;
    }

    @Test
    public void shiftLoadsAndAPickedTimeAndToleranceAreSaved() {
        activity_shift shift = openShift();
        assertEquals("08:00", ((TextView) shift.findViewById(R.id.timeStart)).getText().toString());
        assertEquals("12:00", ((TextView) shift.findViewById(R.id.timeStartIst)).getText().toString());
        assertEquals("15", ((TextView) shift.findViewById(R.id.telatTxt)).getText().toString());

        click(shift, R.id.setEnd);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker time = picker.findViewById(R.id.timePick);
        time.setCurrentHour(16);
        time.setCurrentMinute(5);
        // Confirming the picker writes the chosen hour and minute into timeEnd as 16:05.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("16:05", ((TextView) shift.findViewById(R.id.timeEnd)).getText().toString());
        type(shift, R.id.telatTxt, "20");
        click(shift, R.id.updateBtn);
        waitFor("saved", () -> "Shift Sukses Diedit".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the time with seconds, 16:05:00, while the screen shows 16:05.
        assertEquals("16:05:00", row("companies", "id_perusahaan", "1").optString("time_end"));
        assertEquals("20", row("companies", "id_perusahaan", "1").optString("pTelat"));

        // A freshly built screen reads the saved end time back from the server.
        activity_shift again = Robolectric.buildActivity(activity_shift.class).setup().get();
        waitFor("reloaded", () -> "16:05".equals(((TextView) again.findViewById(R.id.timeEnd)).getText().toString()));
    }

    @Test
    public void dataMessagePostsANotificationThatOpensTheSplashWithItsTipe() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("hrd@push").addData("title", "Izin baru")
                .addData("body", "Budi mengajukan cuti").addData("tipe", "izin").build());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 1.
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("Izin baru", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Budi mengajukan cuti", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a pending intent; its saved intent shows where a tap leads and
        // what extras it carries.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(splash_activity.class.getName(), tap.getComponent().getClassName());
        assertEquals("izin", tap.getStringExtra("tipe"));
    }

    @Test
    public void newTokenReachesTheServerOnlyForASignedInUserAndAFailureIsLogged() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNewToken("token-anon");
        // With no session yet, the token is not written to the session prefs.
        assertFalse(new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true).containsKey("token"));

        login();
        service.onNewToken("token-1");
        waitFor("token saved", () -> "token-1".equals(row("hrd", "id", "1").optString("token")));
        assertEquals("token-1", new SecurePreferences(app, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true).getString("token"));
        // No hrd row ever received the token given before login.
        assertNull(row("hrd", "token", "token-anon"));

        // With the server stopped, the token upload fails.
        server.stop();
        service.onNewToken("token-2");
        // The failure goes to a file in the app's private "Log" directory, named log- plus today's
        // date as dd-MM-yyyy and .txt.
        File log = new File(app.getDir("Log", Context.MODE_PRIVATE),
                "log-" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".txt");
        waitFor("failure log", log::exists);
    }
}
