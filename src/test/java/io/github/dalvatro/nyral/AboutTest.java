/*
 * Tests of the About screen and the network features reached through it: the update check,
 * feedback and crash-report upload. Each test stores an endpoint URL in app_prefs that points at a
 * stubs.FilesStub serving a fresh temporary directory, drives the screens, then checks the screen
 * text or what the stub received. The stub built in serve is replaced by crashEndpoint when a
 * token is needed, and whichever instance is current is closed after each test.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest extends SettingsHarness {
    private stubs.FilesStub files;
    private File dir;

    @Before
    public void serve() throws Exception {
        dir = Files.createTempDirectory("files-stub").toFile();
        // The third argument is null here; crashEndpoint passes a token instead, which its comment
        // says makes the endpoint take only posts carrying it.
        files = new stubs.FilesStub(dir, 0, null);
    }

    @After
    public void stop() {
        files.close();
    }

    private AboutActivity openAbout() {
        SettingsActivity s = openSettings();
        tap(root(s), "关于");
        // next fails unless the Intent started from settings targets AboutActivity, then builds
        // that activity.
        return next(s, AboutActivity.class);
    }

    private void feed(String... tags) throws Exception {
        org.json.JSONArray a = new org.json.JSONArray();
        // Each tag becomes one release entry; rewriting releases.json in the served directory
        // changes what the next update check reads.
        for (String t : tags) a.put(new JSONObject().put("tag_name", t).put("name", "Nyral " + t).put("body", "更新说明 " + t));
        Files.writeString(new File(dir, "releases.json").toPath(), a.toString());
    }

    @Test
    public void aboutShowsVersionAndUpdateCheckFollowsTheFeed() throws Exception {
        // releases.json is not written yet, so the first check is expected to fail and show the
        // current version.
        prefs("app_prefs").edit().putString("update_feed_url", files.url("releases.json")).commit();
        AboutActivity about = openAbout();
        assertTrue(text(root(about)), text(root(about)).contains("v1.0.0"));
        tap(root(about), "检查更新");
        UpdateActivity upd = next(about, UpdateActivity.class);
        waitFor("failed feed", () -> text(root(upd)).contains("检查更新失败"));
        assertTrue(text(root(upd)).contains("当前版本：1.0.0"));
        // With v1.1.0 listed above the current 1.0.0, the retry is expected to offer v1.1.0 with
        // its release notes.
        feed("v1.0.0", "v1.1.0");
        tap(root(upd), "重试");
        waitFor("newer", () -> text(root(upd)).contains("发现新版本 v1.1.0"));
        assertTrue(text(root(upd)), text(root(upd)).contains("更新说明 v1.1.0"));
        // Now the newest tag equals the current version, so a refresh is expected to report up to
        // date.
        feed("v0.9.0", "v1.0.0");
        // the refresh icon at the end of the title bar
        android.view.ViewGroup page = (android.view.ViewGroup) ((android.view.ViewGroup) upd.findViewById(android.R.id.content)).getChildAt(0);
        android.view.ViewGroup bar = (android.view.ViewGroup) page.getChildAt(0);
        // Relies on the refresh control being the last child of the first child of the page.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        waitFor("up to date", () -> text(root(upd)).contains("已是最新版本"));
    }

    @Test
    public void feedbackIsPostedToTheSetEndpoint() throws Exception {
        prefs("app_prefs").edit().putString("feedback_url", files.url("feedback")).commit();
        AboutActivity about = openAbout();
        tap(root(about), "意见反馈");
        // Sending with an empty text must be refused with a toast, which leaves the dialog that
        // input() reads next.
        tap(dialog(), "发送");
        assertEquals("请先填写反馈内容", toast());
        input(dialog(), 0).setText("设置页很好用");
        input(dialog(), 1).setText("me@example.com");
        tap(dialog(), "发送");
        assertEquals("感谢你的反馈！", toast());
        // The thanks toast is asserted before the post arrives, so the post is polled for.
        waitFor("feedback post", () -> !files.posts.isEmpty());
        JSONObject got = new JSONObject(files.posts.get(0).body);
        assertEquals("设置页很好用", got.getString("text"));
        assertEquals("me@example.com", got.getString("contact"));
        assertEquals("1.0.0", got.getString("version"));
    }

    /** The crash endpoint takes only posts carrying its token. */
    private void crashEndpoint() throws Exception {
        files.close();
        files = new stubs.FilesStub(dir, 0, "crash-token");
    }

    @Test
    public void storedCrashIsUploadedOnTheNextStart() throws Exception {
        crashEndpoint();
        prefs("app_prefs").edit().putString("crash_upload_url", files.url("crash"))
                .putString("crash_upload_token", "crash-token").commit();
        // An uncaught exception on a fresh thread; the next assertion expects exactly one report
        // file once join returns.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("测试崩溃");
        });
        t.start();
        t.join();
        File crashDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash");
        assertEquals(1, crashDir.list().length);
        // Calling onCreate again stands for the next app start, which triggers the upload.
        RuntimeEnvironment.getApplication().onCreate();
        waitFor("crash upload", () -> !files.posts.isEmpty());
        stubs.FilesStub.Hit hit = files.posts.get(0);
        assertTrue(hit.body, hit.body.contains("测试崩溃") && hit.body.contains("version: 1.0.0 (1)"));
        assertEquals(((NyralApp) RuntimeEnvironment.getApplication()).getInstallId(), hit.header("X-Install-Id"));
        waitFor("local copy removed", () -> crashDir.list().length == 0);
    }

    @Test
    public void rejectedCrashUploadKeepsTheReport() throws Exception {
        crashEndpoint();
        // The token differs from the one the stub accepts, so the upload is refused.
        prefs("app_prefs").edit().putString("crash_upload_url", files.url("crash"))
                .putString("crash_upload_token", "wrong").commit();
        NyralCrashUploadKtKt.writeLocalCrash((NyralApp) RuntimeEnvironment.getApplication(), "崩溃记录");
        RuntimeEnvironment.getApplication().onCreate();
        // The refusal is polled for as a crash_export key beginning with authfailed_; afterwards
        // nothing may have been posted and the report must stay on disk.
        waitFor("refusal noted", () -> prefs("crash_export").getAll().keySet().stream().anyMatch(k -> k.startsWith("authfailed_")));
        assertTrue(files.posts.isEmpty());
        assertEquals(1, new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash").list().length);
    }
}
