/*
 * Checks ErrorText.humanize, which turns raw error text into a message for the user, and
 * hasDetail, which decides whether raw text is worth offering as a detail. The expected messages
 * are read from the app's string resources, so they follow the locale the test runs in.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ErrorTextTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void firstMatchingRuleWins() {
        assertEquals(ctx.getString(R.string.err_bad_key), ErrorText.INSTANCE.humanize(ctx, "HTTP 401: Unauthorized"));
        // "504 gateway timeout" reaches the timeout rule before the 502/503/504 one.
        assertEquals(ctx.getString(R.string.err_timeout), ErrorText.INSTANCE.humanize(ctx, "504 gateway timeout"));
        // Input that is only whitespace maps to the empty hint.
        assertEquals(ctx.getString(R.string.err_empty_hint), ErrorText.INSTANCE.humanize(ctx, "   "));
    }

    @Test
    @Config(qualifiers = "en")
    public void rawTextShownOnlyWhenShortPlainAndReadable() {
        // Short plain text is shown as it is, trimmed of outer spaces, while text carrying a URL
        // falls back to the generic hint.
        assertEquals("bad gateway", ErrorText.INSTANCE.humanize(ctx, " bad gateway "));
        String generic = ctx.getString(R.string.err_generic_hint);
        assertEquals(generic, ErrorText.INSTANCE.humanize(ctx, "see https://example.org/help"));
        // Chinese text is hidden from a non-Chinese UI, and pass-through hints obey the same rule.
        assertEquals(generic, ErrorText.INSTANCE.humanize(ctx, "请先配置模型"));
        assertFalse(ErrorText.INSTANCE.hasDetail("bad gateway", "x"));
        // With the same second argument, plain words report no detail but JSON-looking text does.
        assertTrue(ErrorText.INSTANCE.hasDetail("{\"error\":1}", "x"));
    }
}
