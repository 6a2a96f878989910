/*
 * Test helper for the settings, about, model, guide and appearance screens: starts MainActivity
 * past the first-run guide, follows the Intents a screen sends into the next screen, and reads the
 * latest dialog and toast.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public abstract class SettingsHarness extends AppHarness {

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Starts the chat screen as on any launch after the first-run guide (on a device with shared storage). */
    protected MainActivity startDone() {
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        prefs("app_prefs").edit().putBoolean("guide_done", true).commit();
        return start();
    }

    protected ActivityController<SettingsActivity> sc;

    /** Opens the drawer of the chat screen and taps its settings entry. */
    protected SettingsActivity openSettings() {
        if (a == null) startDone();
        MainUiDrawerKt.openDrawer(a);
        idle(600);
        tap(a.getDrawerPanel(), a.getString(R.string.settings_title));
        sc = nextController(a, SettingsActivity.class);
        return sc.get();
    }

    /** The controller of the activity that `from` started last, after checking its class. */
    protected <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        idle(300);
        return c;
    }

    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        return nextController(from, cls).get();
    }

    /** The texts of the latest dialog ("" before any). */
    static String dialogText() {
        return ShadowDialog.getLatestDialog() == null ? "" : text(dialog());
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper until cond holds (worker threads and sockets run meanwhile). */
    protected void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out: " + what + "; last toast: " + toast());
            idle(50);
            Thread.sleep(20);
        }
    }
}
