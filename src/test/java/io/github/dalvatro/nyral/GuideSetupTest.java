/*
 * Tests the first-run guide and the permission handling. The guide test goes through
 * GuideActivity: both agreements must be ticked and read, a provider is chosen, keys are tested
 * against a ChatCompletionsStub that expects sk-good, a model and mode are picked, and a runtime
 * permission is granted before the saved config is checked. The other tests check that the
 * permissions screen refreshes after a grant, and that the main activity's permission walk opens
 * one request per return and stops once a grant is refused.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class GuideSetupTest extends SettingsHarness {

    /**
     * Each agreement dialog is scrolled far past its end before 我已阅读 is tapped.
     */
    private void readAgreements(View root) {
        for (String link : new String[] {"《隐私政策》", "《免责声明》"}) {
            tap(root, link);
            GuideTest.scroller(dialog()).scrollTo(0, 100000);
            idle(300);
            tap(dialog(), "我已阅读");
        }
    }

    @Test
    public void guideTestsKeyPicksModelAndModeAndEnters() throws Exception {
        // Installs the in-memory AndroidKeyStore, so code that uses the Android key store can run
        // under Robolectric.
        FakeKeyStore.install();
        stub = new stubs.ChatCompletionsStub(0);
        stub.key = "sk-good";
        // The provider is saved with an empty key and the stub's base URL, so the guide's DeepSeek
        // option talks to the stub.
        ApiConfig.INSTANCE.saveProvider(new ApiConfig.Provider("deepseek", "DeepSeek", "openai", "", stub.baseUrl(),
                List.of("deepseek-chat", "deepseek-reasoner"), Map.of(), Set.of(), true, "bearer", ""));
        ShadowEnvironment.addExternalDir(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        start();
        // While the guide is open, no runtime permission has been requested.
        assertNull("no permission walk while the guide is open", shadowOf(a).getLastRequestedPermission());
        ActivityController<GuideActivity> gc = nextController(a, GuideActivity.class);
        GuideActivity g = gc.get();
        View root = root(g);
        for (int t : new int[] {R.string.guide_f1_t, R.string.guide_f2_t, R.string.guide_f3_t, R.string.guide_f4_t}) {
            // Two levels up from a feature title is the feature's row, whose first child must be
            // an ImageView with an icon.
            ViewGroup point = (ViewGroup) find(root, g.getString(t)).getParent().getParent();
            assertNotNull("feature icon", ((ImageView) point.getChildAt(0)).getDrawable());
        }
        tap(root, "开始使用");
        // Agreeing is checked first, and ticking the box fails until both documents have been
        // read.
        assertEquals("请先勾选同意隐私政策和免责声明", toast());
        tap(root, "我已阅读并同意");
        assertEquals("请先阅读隐私政策和免责声明", toast());
        readAgreements(root);
        tap(root, "开始使用");
        tap(root, "DeepSeek");
        tap(root, "下一步");

        input(root, 0).setText("sk-bad");
        tap(root, "测试连接");
        // A wrong key must show a connection failure before the right key shows success.
        waitFor("wrong key", () -> find(root, "连接失败") != null);
        input(root, 0).setText("sk-good");
        tap(root, "测试连接");
        waitFor("good key", () -> find(root, "连接成功") != null);
        tap(root, "stub-chat");
        tap(dialog(), "stub-chat");
        tap(root, "助手模式");
        // Choosing 助手模式 turns chat mode off.
        assertFalse(ModeConfig.INSTANCE.chatMode());
        tap(root, "下一步");
        waitFor("permission step", () -> find(root, "开启权限") != null);

        tap(root, "麦克风");
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(g).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Grant code 0 is PackageManager.PERMISSION_GRANTED, and the shadow grant makes the
        // permission check agree with it.
        g.onRequestPermissionsResult(PermCatalog.REQ_RUNTIME, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {0});
        idle(300);
        tap(root, "进入应用");
        assertTrue(g.isFinishing());
        assertEquals("deepseek", ApiConfig.INSTANCE.providerId());
        assertEquals("sk-good", ApiConfig.INSTANCE.apiKey());
        // Leaving the guide keeps the provider, the tested key and the chosen model.
        assertEquals("stub-chat", ApiConfig.INSTANCE.model());
    }

    @Test
    public void permissionsScreenOpensGrantsAndCounts() {
        SettingsActivity s = openSettings();
        tap(root(s), "权限管理");
        ActivityController<PermissionsActivity> pc = nextController(s, PermissionsActivity.class);
        String before = text(root(pc.get()));
        tap(root(pc.get()), "悬浮窗");
        Intent grant = shadowOf(pc.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // Pausing and resuming after the grant must change the screen's text, so the screen
        // re-reads the grant state on resume.
        pc.pause().resume();
        idle(300);
        assertFalse(before.equals(text(root(pc.get()))));
    }

    @Test
    public void permissionWalkAsksOncePerReturn() {
        startDone();
        // The walk starts with the notification permission once the guide is done.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared, so each later read sees only the walk's own intents.
        shadowOf(a).clearNextStartedActivities();
        mc.pause();
        // An empty result moves the walk to the overlay settings page.
        a.onRequestPermissionsResult(a.getREQ_GUIDE_PERMS$app_release(), new String[0], new int[0]);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        mc.resume();
        // Resuming straight after opening a settings page does not open it again.
        assertNull("the page just opened is not opened again", shadowOf(a).getNextStartedActivity());
        mc.pause();
        ShadowSettings.setCanDrawOverlays(true);
        mc.resume();
        // Once overlay is granted, the next resume opens the unknown-sources page.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        mc.pause().resume();
        // Returning without that grant ends the walk, and nothing further is opened.
        assertNull("a refused grant stops the walk", shadowOf(a).getNextStartedActivity());
    }
}
