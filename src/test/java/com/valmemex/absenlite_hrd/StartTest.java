package com.valmemex.absenlite_hrd;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallPassesVersionCheckAndLandsOnLogin() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        splash_activity splash = (splash_activity) Robolectric.buildActivity(launcher.asSubclass(splash_activity.class), launch).setup().get();
        idleFor(2000);
        next(splash, login_activity.class);
    }
}
