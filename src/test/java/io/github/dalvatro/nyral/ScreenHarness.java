/*
 * Test helper for the sessions and memory tests: dialogs, exact-text buttons and the texts of any
 * view tree, on top of AppHarness.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class ScreenHarness extends AppHarness {

    /** Taps the view whose text is exactly `text` (on its nearest clickable ancestor). */
    protected void tapExact(View root, String text) {
        View v = exact(root, text);
        assertNotNull("no button " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(300);
    }

    static TextView exact(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = exact(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
