/*
 * Tests the confirmation gate for tools and the security audit log, on top of ToolHarness. Each
 * gated tool call is answered through a dialog with 拒绝 or 允许, and each decision and run is
 * appended to security_audit.log in the files directory. audit() reads that file back. The second
 * test switches the gate mode in the security center, reached drawer, then Settings, then 安全中心,
 * and checks that a tool then asks for confirmation.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest extends ToolHarness {

    private String audit() throws Exception {
        File f = new File(a.getFilesDir(), "security_audit.log");
        // Returns "" before the first entry is written, so contains checks simply fail instead of
        // throwing.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Follows the Intent that `from` started last and returns the screen it opens. */
    private <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T t = Robolectric.buildActivity(cls, i).setup().get();
        idle(300);
        return t;
    }

    @Test
    public void rejectedToolDoesNotRunAndBothAnswersAreAudited() throws Exception {
        File mark = new File(a.getCacheDir(), "ran");
        // The script touches a marker file, so whether the shell ran is seen from the file
        // existing.
        String script = "{\"script\":\"touch " + mark.getPath() + "\"}";
        send("#tool:shell_run " + script);
        answer("拒绝");
        await(null);
        // A refusal still yields a tool result, starting with 【安全确认】, and the marker stays absent.
        assertTrue(result("shell_run"), result("shell_run").startsWith("【安全确认】用户拒绝或未确认执行 shell_run"));
        assertTrue(!mark.exists());
        send("#tool:shell_run " + script);
        answer("允许");
        await(null);
        assertTrue(mark.exists());
        String log = audit();
        // All four events must be logged, from the refused run and from the allowed one.
        assertTrue(log, log.contains("\"confirm_reject\"") && log.contains("\"tool_reject\"")
                && log.contains("\"confirm_allow\"") && log.contains("\"tool_exec\""));
    }

    @Test
    public void securityCenterSetsTheGateModeAndShowsTheAudit() throws Exception {
        // In the starting mode, shown as 自动, file_write runs without asking.
        assertTrue(run("file_write", "{\"name\":\"a.txt\",\"content\":\"x\"}").startsWith("已写入"));
        a.getTitleBar().getChildAt(0).performClick();
        idle(600);
        tap(a.getDrawerPanel(), a.getString(R.string.settings_title));
        SettingsActivity settings = next(a, SettingsActivity.class);
        tap(settings.getWindow().getDecorView(), "安全中心");
        SecurityCenterActivity center = next(settings, SecurityCenterActivity.class);
        View page = center.getWindow().getDecorView();
        assertTrue(find(page, "自动") != null);
        tap(page, "工具执行确认");
        // The mode picker is the latest dialog; 严格 is chosen and then confirmed.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "严格");
        tap(dialog, "确定");
        assertEquals("strict", SecurityConfig.INSTANCE.dangerMode(a));
        assertTrue(find(page, "严格") != null);

        send("#tool:file_write {\"name\":\"b.txt\",\"content\":\"y\"}");
        // In strict mode the same tool now asks first, and 允许 lets the write go through.
        answer("允许");
        await(null);
        assertTrue(result("file_write"), result("file_write").startsWith("已写入"));

        tap(page, "安全记录");
        String shown = text(dialog());
        // The log shows the mode change as "auto -> strict" together with the tool run.
        assertTrue(shown, shown.contains("gate_mode: auto -> strict") && shown.contains("tool_exec: file_write"));
    }
}
