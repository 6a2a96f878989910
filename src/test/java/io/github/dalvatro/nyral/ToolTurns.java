/*
 * Test helper for the agent tools: each step is one chat turn in a new session (the chat stand-in
 * acts on the newest message's "#tool:"), approving the security sheets it raises, and
 * settings screens are opened the way the user opens them (drawer → 设置 → a row).
 */
package io.github.dalvatro.nyral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import org.robolectric.Robolectric;

public abstract class ToolTurns extends AppHarness {

    /** Sends `message` in a new session, taps `answer` on each sheet that asks, returns the reply. */
    protected String turn(String message, String answer) throws Exception {
        MainActivitySessionKt.startNewSession(a);
        idle(200);
        send(message);
        long until = System.currentTimeMillis() + 30_000;
        while (a.getAiBusy$app_release() && System.currentTimeMillis() < until) {
            idle(50);
            if (answer != null && find(a.getWindow().getDecorView(), answer) != null) tap(a.getWindow().getDecorView(), answer);
            Thread.sleep(20);
        }
        await(null);
        List<MemoryDb.SessionMsg> m = a.getMessages$app_release();
        return m.get(m.size() - 1).getContent();
    }

    protected String turn(String message) throws Exception {
        return turn(message, a.getString(R.string.req_allow));
    }

    /** Opens Settings from the drawer, then the row titled `row`; returns the screen it starts. */
    protected <T extends Activity> T openSettings(String row, Class<T> type) {
        MainUiDrawerKt.openDrawer(a); // what the menu button of the top bar does
        idle(500);
        tap(a.getWindow().getDecorView(), a.getString(R.string.settings_title));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next(a)).setup().get();
        idle(300);
        tap(settings.getWindow().getDecorView(), row);
        return Robolectric.buildActivity(type, next(settings)).setup().get();
    }

    /** Types into the input that follows the label `label` (a form of label, input pairs). */
    static void fill(View root, String label, String text) {
        TextView l = find(root, label);
        ViewGroup form = (ViewGroup) l.getParent();
        ((EditText) form.getChildAt(form.indexOfChild(l) + 1)).setText(text);
    }

    static Intent next(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null) throw new AssertionError("no activity started from " + from);
        return i;
    }
}
