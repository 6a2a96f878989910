/*
 * Drives the first-run guide end to end under Robolectric. After a first start, `startedGuide`
 * picks the guide's intent out of the activities started from `a`, and the guide is built from
 * that intent. The test then accepts both agreements, picks a provider, skips configuration and
 * enters the app, which must finish the guide and set `guide_done` in `app_prefs`. A second start
 * must then launch no guide. `scroller` finds the agreement dialog's ScrollView so the test can
 * scroll it to the end.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends AppHarness {

    /**
     * Depth-first search in child order: returns `v` itself if it is a ScrollView, else the first
     * ScrollView found among its descendants, else null (e.g. for a leaf view that is not a
     * ScrollView).
     */
    static ScrollView scroller(View v) {
        if (v instanceof ScrollView) return (ScrollView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ScrollView s = scroller(((ViewGroup) v).getChildAt(i));
                if (s != null) return s;
            }
        }
        return null;
    }

    private Intent startedGuide() {
        // Each call pops one started intent, so intents for other activities are consumed here and
        // lost; intents without a component are skipped, and null comes back once the queue is
        // empty.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(GuideActivity.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void firstStartWalksGuideOnceThenOpensChat() {
        // Registers the app's files directory as an external storage directory in the shadow
        // environment before the first start.
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        start();
        Intent next = startedGuide();
        assertTrue("the first start opens the guide", next != null);
        // setup() takes the guide through create, start and resume, like a real launch of that
        // intent.
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        idle(500);
        View root = g.getWindow().getDecorView();
        // Each agreement link opens a dialog whose "我已阅读" button must not close it until the text
        // has been scrolled to its end; the first tap checks that refusal, the second accepts.
        for (String link : new String[] {"《隐私政策》", "《免责声明》"}) {
            tap(root, link);
            View dv = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            tap(dv, "我已阅读");
            assertTrue("agreement must be read to its end first", ShadowDialog.getLatestDialog().isShowing());
            // ScrollView clamps the target to its maximum scroll, so 100000 reaches the bottom
            // whatever the content height.
            scroller(dv).scrollTo(0, 100000);
            idle(300);
            tap(dv, "我已阅读");
        }
        tap(root, "开始使用");
        tap(root, "DeepSeek");
        tap(root, "下一步");
        tap(root, "暂不配置，跳过");
        idle(2000);
        tap(root, "进入应用");
        assertTrue(g.isFinishing());
        assertTrue(g.getSharedPreferences("app_prefs", 0).getBoolean("guide_done", false));
        // With `guide_done` now stored, this start must not queue the guide again.
        start();
        assertNull(startedGuide());
    }
}
