/*
 * Drives the settings screen under Robolectric through SettingsHarness: it taps rows by their
 * visible text, fills dialog inputs, answers the document picker through reply, and uses waitFor
 * to wait for the toasts and dialogs that background work produces. The tests cover hub navigation
 * and row subtitles, password-protected backup and restore, refusal of foreign or too-new backups,
 * token statistics after one chat turn, root-only switches, the log screen and the loopback debug
 * server. reply must come after the tap that opens the picker, because it takes the next activity
 * started for result. get sends its HTTP request on a pool thread while waitFor keeps the main
 * looper running on the test thread.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends SettingsHarness {

    @Test
    public void hubRowsOpenTheirScreensAndSubtitlesFollowValues() throws Exception {
        // With the stub provider current, the model row's subtitle names stub-model, and with no
        // MCP server saved the MCP row reads as not configured.
        stub = Start.useStub();
        SettingsActivity s = openSettings();
        View r = root(s);
        assertTrue(text(r), text(r).contains("当前：stub-model") && text(r).contains("MCP 服务\n未配置"));
        // Each pair holds a row's label resource and the activity class that tapping that row is
        // expected to start; next is given that class after each tap.
        Object[][] rows = {
            {R.string.settings_model_config, ModelConfigActivity.class}, {R.string.settings_mem_model, MemModelConfigActivity.class},
            {R.string.settings_gen_config, GenConfigActivity.class}, {R.string.settings_memory, MemoryListActivity.class},
            {R.string.settings_memory_index, MemorySummaryActivity.class}, {R.string.kb_title, KnowledgeBaseActivity.class},
            {R.string.timer_title, TimerTaskActivity.class}, {R.string.settings_ssh_config, SshConfigActivity.class},
            {R.string.settings_mcp, McpConfigActivity.class}, {R.string.settings_files, FileListActivity.class},
            {R.string.settings_log, LogActivity.class}, {R.string.appr_01, AppearanceActivity.class},
            {R.string.sec_center_title, SecurityCenterActivity.class}, {R.string.settings_perm, PermissionsActivity.class},
            {R.string.doc_title, DocPlaceholderActivity.class}, {R.string.settings_about, AboutActivity.class},
        };
        for (Object[] row : rows) {
            tap(r, s.getString((Integer) row[0]));
            next(s, (Class<? extends Activity>) row[1]);
        }
        // One saved MCP server should turn the MCP subtitle into a count of 1, but only after the
        // screen is paused and resumed and rebuilds its subtitles.
        McpConfigStore.INSTANCE.save(s, java.util.List.of(new McpConfigStore.McpServer("m", "http://127.0.0.1:1/mcp", null)));
        sc.pause().resume();
        assertTrue(text(r), text(r).contains("MCP 服务\n已配置 1 个"));
    }

    @Test
    public void backupWithPasswordRestoresAfterWrongPassword() throws Exception {
        SettingsActivity s = openSettings();
        // This note is the marker: it is written before the backup, changed after it, and must be
        // back to its first text once the restore finishes.
        File note = new File(s.getFilesDir(), "note.txt");
        Files.writeString(note.toPath(), "备份前");
        tap(root(s), "备份数据");
        // Both password fields get the same value, and the archive made this way is expected to
        // report archiveKind 1.
        input(dialog(), 0).setText("pw-1");
        input(dialog(), 1).setText("pw-1");
        tap(dialog(), "选择保存位置");
        File archive = new File(s.getCacheDir(), "b.nbk");
        Uri target = Uri.parse("content://documents/b.nbk");
        // Robolectric's content resolver gives the app this stream when it opens the picked
        // content URI, so the archive bytes land in a real cache file that the restore later reads
        // by file URI.
        shadowOf(s.getContentResolver()).registerOutputStream(target, new java.io.FileOutputStream(archive));
        reply(s, Intent.ACTION_CREATE_DOCUMENT, target);
        waitFor("backup", () -> toast().equals("备份完成"));
        assertEquals(1, BackupManager.INSTANCE.archiveKind(archive));

        Files.writeString(note.toPath(), "备份后");
        tap(root(s), "恢复数据");
        reply(s, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(archive));
        waitFor("password prompt", () -> dialogText().contains("输入备份密码"));
        // A wrong password must show the wrong-password-or-damaged toast and leave the prompt
        // dialog open, so the right password can be typed into the same dialog.
        input(dialog(), 0).setText("wrong");
        tap(dialog(), "确定");
        waitFor("wrong password", () -> toast().equals("密码错误或文件已损坏") && ShadowDialog.getLatestDialog().isShowing());
        input(dialog(), 0).setText("pw-1");
        tap(dialog(), "确定");
        // The restore asks for confirmation before it overwrites data, and the dialog's 恢复数据
        // button carries it out.
        waitFor("confirmation", () -> dialogText().contains("确认恢复"));
        tap(dialog(), "恢复数据");
        waitFor("restore", () -> toast().startsWith("恢复完成"));
        assertEquals("备份前", Files.readString(note.toPath()));
    }

    @Test
    public void restoreRefusesForeignFileAndNewerDatabase() throws Exception {
        SettingsActivity s = openSettings();
        File other = new File(s.getCacheDir(), "other.bin");
        // A file that is not a backup must be refused with the not-this-app's-backup toast.
        Files.writeString(other.toPath(), "not a backup");
        tap(root(s), "恢复数据");
        reply(s, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(other));
        waitFor("foreign", () -> toast().equals("这不是本应用的备份文件"));

        File plain = new File(s.getCacheDir(), "plain.nbk");
        try (java.io.OutputStream out = Files.newOutputStream(plain.toPath())) {
            // This plain backup, made with a null password, is written straight through
            // BackupManager rather than through the screen.
            assertTrue(BackupManager.INSTANCE.backup(s, null, out).getOk());
        }
        File db = s.getDatabasePath("memory.db");
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Lowering the installed memory.db's user_version by one makes the database inside the
            // archive one version newer than the app's, which the restore must refuse.
            d.setVersion(d.getVersion() - 1);
            // A TRUNCATE checkpoint writes the write-ahead log into the main database file, so the
            // lowered version is in memory.db itself.
            try (android.database.Cursor c = d.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)) {
                c.moveToFirst();
            }
        }
        tap(root(s), "恢复数据");
        reply(s, Intent.ACTION_OPEN_DOCUMENT, Uri.fromFile(plain));
        waitFor("too new", () -> toast().contains("来自更新的版本"));
    }

    /** Answers the document picker that the screen opened with the given document. */
    private void reply(Activity s, String action, Uri doc) {
        // This takes the next activity started for result, so it must follow the tap that opened
        // the picker; the action check tells a save picker apart from an open picker.
        Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(action, pick.getAction());
        // RESULT_OK with the document as data is delivered as the system picker would deliver it,
        // and idle(100) then lets the screen handle it.
        shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc));
        idle(100);
    }

    @Test
    public void tokenStatisticsCountAChatTurnAndClear() throws Exception {
        // One chat turn through the stub should count as one request for the chat model and none
        // for the memory model.
        stub = Start.useStub();
        startDone();
        send("统计一下");
        await(null);
        SettingsActivity s = openSettings();
        assertTrue(text(root(s)), text(root(s)).contains("今日 "));
        tap(root(s), "Token 用量");
        assertTrue(text(dialog()), text(dialog()).contains("请求次数：1"));
        tap(dialog(), "记忆模型");
        assertTrue(text(dialog()), text(dialog()).contains("请求次数：0"));
        // Clearing asks for confirmation first; afterwards the row's summary reads as no usage.
        tap(dialog(), "清空统计");
        tap(dialog(), "确认清空");
        assertEquals("Token 统计已清空", toast());
        assertTrue(text(root(s)), text(root(s)).contains("暂无用量"));
    }

    @Test
    public void rootSwitchesWithoutRootSayNoRoot() throws Exception {
        // ScriptEngine's private root flag is set to false by reflection, so both switches take
        // their no-root path whatever the host allows.
        java.lang.reflect.Field f = ScriptEngine.class.getDeclaredField("root");
        f.setAccessible(true);
        f.set(ScriptEngine.INSTANCE, false);
        SettingsActivity s = openSettings();
        tap(root(s), "系统动画");
        waitFor("anim", () -> toast().equals("没有 Root 权限，无法修改系统动画"));
        tap(root(s), "慢动作悬浮球");
        waitFor("ball", () -> toast().equals("没有 Root 权限，无法开启慢动作悬浮球"));
        // A refused switch must leave the slow-motion ball disabled.
        assertFalse(SlowBall.INSTANCE.isEnabled(s));
    }

    @Test
    public void logScreenShowsRecordedLines() throws Exception {
        SettingsActivity s = openSettings();
        // One line is logged to each channel, and the main tab must show only its own line until
        // the memory-log tab is chosen.
        LogStore.INSTANCE.i("main", "主日志测试行");
        LogStore.INSTANCE.i("mem", "记忆日志测试行");
        tap(root(s), "运行日志");
        LogActivity log = next(s, LogActivity.class);
        waitFor("main log", () -> text(root(log)).contains("主日志测试行"));
        assertFalse(text(root(log)).contains("记忆日志测试行"));
        tap(root(log), "记忆日志");
        waitFor("mem log", () -> text(root(log)).contains("记忆日志测试行"));
    }

    @Test
    public void debugServerAnswersWithTokenOnceEnabled() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed again so that the
        // debug server can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SettingsActivity s = openSettings();
        tap(root(s), "端口");
        input(dialog(), 0).setText(String.valueOf(port));
        tap(dialog(), "确定");
        tap(root(s), "访问令牌");
        input(dialog(), 0).setText("t0k");
        tap(dialog(), "确定");
        tap(root(s), "启用调试服务");
        assertEquals("调试服务已开启：127.0.0.1:" + port, toast());
        // A request without the X-Debug-Token header is answered with 401.
        assertEquals(401, get(port, "/state", null).code);
        Reply state = get(port, "/state", "t0k");
        assertEquals(200, state.code);
        assertTrue(state.body, state.body.contains("\"provider\""));
        // The token is also accepted as a token query parameter.
        assertTrue(get(port, "/chat?token=t0k", null).body.contains("message_count"));
        // Tapping the switch again stops the server, so the next request must fail with an
        // IOException; if it gets an answer, the AssertionError fails the test.
        tap(root(s), "启用调试服务");
        try {
            get(port, "/state", "t0k");
            throw new AssertionError("server still answers after switching off");
        } catch (java.io.IOException expected) {
        }
        // Hiding the debug settings removes the enable row from the screen.
        tap(root(s), "隐藏调试设置");
        assertNull(find(root(s), "启用调试服务"));
    }

    /**
     * Holds the status code and body of one GET; for codes of 400 and up the body comes from the
     * error stream.
     */
    static final class Reply {
        int code;
        String body;
    }

    /** A GET on loopback while the main looper runs (the endpoints read the screen through it). */
    private Reply get(int port, String path, String token) throws Exception {
        // The request runs on the common pool because the endpoints need the main looper, and only
        // waitFor advances that looper on this thread; joining at once would leave the request
        // unanswered.
        CompletableFuture<Reply> f = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
                if (token != null) c.setRequestProperty("X-Debug-Token", token);
                Reply r = new Reply();
                r.code = c.getResponseCode();
                // HttpURLConnection's getInputStream throws for error statuses, so codes of 400
                // and up are read from the error stream instead.
                r.body = new String((r.code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
                return r;
            } catch (Exception e) {
                throw new java.util.concurrent.CompletionException(e);
            }
        });
        waitFor("GET " + path, f::isDone);
        try {
            return f.join();
        } catch (java.util.concurrent.CompletionException e) {
            // An IOException is unwrapped and rethrown as itself, so callers such as the
            // switch-off check can catch it directly.
            if (e.getCause() instanceof java.io.IOException) throw (java.io.IOException) e.getCause();
            throw e;
        }
    }
}
