/*
 * Runs the shell_run tool through a chat turn of ToolHarness, approves its permission prompt with
 * 允许, and checks the tool's result text. The tests cover output together with the exit code, a
 * timeout_ms limit that keeps output printed before the kill, and the stop button ending a running
 * script.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellRunTest extends ToolHarness {

    @Test
    public void approvedScriptRunsAndReportsOutputAndExitCode() throws Exception {
        // The shell expands $((6*7)), so "hi 42" shows that the script really ran, and exit 3 must
        // come back as exit=3.
        send("#tool:shell_run {\"script\":\"echo hi $((6*7)); exit 3\"}");
        answer("允许");
        await(null);
        String r = result("shell_run");
        assertTrue(r, r.contains("exit=3") && r.contains("hi 42"));
    }

    @Test
    public void timeoutKillsTheScriptAndKeepsItsOutput() throws Exception {
        send("#tool:shell_run {\"script\":\"echo started; sleep 30; echo never\",\"timeout_ms\":1000}");
        answer("允许");
        await(null);
        String r = result("shell_run");
        assertTrue(r, r.contains("执行超时(>1000ms") && r.contains("started") && !r.contains("never"));
    }

    @Test
    public void stopKillsARunningScript() throws Exception {
        send("#tool:shell_run {\"script\":\"echo started; sleep 30\"}");
        answer("允许");
        // Waits up to 20 s (400 × 50 ms) for ProcGuard to list the script's task before stop is
        // pressed.
        for (int i = 0; i < 400 && ProcGuard.INSTANCE.tasks().isEmpty(); i++) Thread.sleep(50);
        a.getStopBtn$app_release().performClick();
        await(null);
        long until = System.currentTimeMillis() + 10_000;
        while (!ProcGuard.INSTANCE.tasks().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue("the script's process group is killed", ProcGuard.INSTANCE.tasks().isEmpty());
    }
}
