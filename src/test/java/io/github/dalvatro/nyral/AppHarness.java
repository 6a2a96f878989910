/*
 * Test helper: starts MainActivity as the launcher does, drives its input bar and waits for a chat
 * turn while the stand-in provider (stubs.ChatCompletionsStub) streams on a real socket.
 */
package io.github.dalvatro.nyral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public abstract class AppHarness {
    protected stubs.ChatCompletionsStub stub;
    protected MainActivity a;
    protected org.robolectric.android.controller.ActivityController<MainActivity> mc;

    @After
    public void closeStub() {
        if (stub != null) stub.close();
    }

    protected MainActivity start() {
        // The automatic update check counts as just done: no test reaches the real release hosts.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
                .putLong("update_last_check_at", System.currentTimeMillis()).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("io.github.dalvatro.nyral", MainActivity.class.getName());
        mc = Robolectric.buildActivity(MainActivity.class, launch).setup();
        a = mc.get();
        idle(300);
        return a;
    }

    protected void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void send(String text) {
        a.getInput().setText(text);
        a.getSendBtn$app_release().performClick();
        idle(50);
    }

    /** Runs the main looper until the turn is over (or the screen shows `text`, when given). */
    protected void await(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < until) {
            idle(50);
            if (text == null ? !a.getAiBusy$app_release() : screen().contains(text)) {
                settle();
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; screen:\n" + screen());
    }

    /** Lets the typewriter and the final render finish: until the screen stays the same for a while. */
    protected void settle() throws InterruptedException {
        String last = "";
        int same = 0;
        long until = System.currentTimeMillis() + 8_000;
        while (same < 8 && System.currentTimeMillis() < until) {
            idle(100);
            Thread.sleep(30);
            String now = screen();
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
    }

    protected String screen() {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The visible texts of a view tree, one per line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    static View root(Activity x) {
        return x.getWindow().getDecorView();
    }

    /** The window of the dialog shown last. */
    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Taps the view whose text is exactly `text`: a clickable one first (a dialog's title may read
     * the same as its button), else the nearest clickable ancestor of the first such view.
     */
    protected void tapExact(View root, String text) {
        View v = exact(root, text, true);
        if (v == null) v = exact(root, text, false);
        if (v == null) throw new AssertionError("no button " + text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    static TextView exact(View v, String text, boolean clickable) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && (v.isClickable() || !clickable)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = exact(((ViewGroup) v).getChildAt(i), text, clickable);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The index-th EditText under v, in layout order. */
    static EditText input(View v, int index) {
        List<View> all = new ArrayList<>();
        edits(v, all);
        return (EditText) all.get(index);
    }

    private static void edits(View v, List<View> out) {
        if (v instanceof EditText) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static int count(View v, Class<?> type) {
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        }
        return n;
    }

    /** Taps the visible text starting with `prefix` (on its nearest clickable ancestor). */
    protected void tap(View root, String prefix) {
        View v = find(root, prefix);
        if (v == null) throw new AssertionError("no text " + prefix);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    /** The visible TextView whose text starts with `prefix`. */
    static TextView find(View v, String prefix) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }
}
