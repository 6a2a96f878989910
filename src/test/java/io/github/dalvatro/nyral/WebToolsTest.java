/*
 * Runs the web tools as chat turns through ToolHarness against a local WebSiteStub, which records
 * each request it gets. Loopback access is switched on before each test so the stub can be reached
 * and switched off afterwards; one test turns it off early to check the refusals. The cases cover
 * page text, 404 bodies, a redirect with a resumed download, the size cap, and cookies stored by
 * site_auth being sent with web requests.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.WebSiteStub;

@RunWith(RobolectricTestRunner.class)
public class WebToolsTest extends ToolHarness {
    private WebSiteStub web;

    @Before
    public void site() throws Exception {
        web = new WebSiteStub(0);
        WebNetKt.setWebAllowLoopback(true);
    }

    @After
    public void closeSite() {
        // Puts the setting back to off so later tests start from the default.
        WebNetKt.setWebAllowLoopback(false);
        web.close();
    }

    private String arg(String path) {
        // The path is placed into the JSON as it is, so it must not contain quotes or backslashes.
        return "{\"url\":\"" + web.base() + path + "\"}";
    }

    @Test
    public void webReturnsVisibleTextOfPageAndOf404() throws Exception {
        String r = run("web", arg("/page/你好-世界"));
        assertTrue(r, r.contains("标题: 你好-世界") && r.contains("第2段: 世界 共2字"));
        // Script and style content must not show up in the visible text.
        assertTrue("scripts and styles are dropped: " + r, !r.contains("脚本内容") && !r.contains("color:red"));
        r = run("web", arg("/no/such/page"));
        assertTrue(r, r.contains("404 Not Found") && r.contains("没有页面 /no/such/page"));
    }

    @Test
    public void loopbackIsRefusedWithoutTheSetting() throws Exception {
        WebNetKt.setWebAllowLoopback(false);
        String r = run("web", arg("/page/x"));
        assertTrue(r, r.contains("不允许访问回环地址"));
        r = run("web_save", arg("/file/a.bin?size=10"));
        assertTrue(r, r.contains("不允许访问回环地址"));
        // An empty request list shows both tools refused before any connection was made.
        assertTrue(web.requests.toString(), web.requests.isEmpty());
        r = run("web", "{\"url\":\"http://100.64.0.1/\"}");
        assertTrue(r, r.contains("不允许访问运营商共享地址"));
    }

    @Test
    public void webSaveFollowsRedirectAndResumesABrokenDownload() throws Exception {
        // The percent-encoded target decodes to /file/data.bin?size=200000&cut=100000, and the
        // stub's first response breaks off at 100000 bytes.
        String r = run("web_download", arg("/redirect?to=/file/data.bin%3Fsize%3D200000%26cut%3D100000"));
        assertTrue(r, r.contains("下载成功") && r.contains("下载/data.bin (200000 字节, http=206") && r.contains("续传自 100000 字节"));
        // The final request asks for bytes=100000-, so the download resumed with a 206 rather than
        // starting over.
        assertTrue(web.requests.toString(), web.requests.get(web.requests.size() - 1).endsWith("bytes=100000-"));
        byte[] got = WorkDir.INSTANCE.read(a, "下载/data.bin");
        byte[] want = new byte[200000];
        for (int i = 0; i < want.length; i++) want[i] = WebSiteStub.byteAt("data.bin", i);
        assertArrayEquals(want, got);
        r = run("web_save", arg("/file/huge.bin?size=200000000"));
        // 200000000 bytes is over the 100MB cap, so the tool reports the limit instead of saving
        // the file.
        assertTrue(r, r.contains("文件超过 100MB 上限"));
        r = run("web_save", arg("/gone.bin"));
        assertTrue(r, r.contains("HTTP 404"));
    }

    @Test
    public void siteAuthSetsListsAndDeletesTheCookieThatWebSends() throws Exception {
        assertEquals("已保存凭据: 127.0.0.1", run("site_auth", "{\"action\":\"set\",\"site\":\"127.0.0.1\",\"cookie\":\"sid=abc\"}"));
        String r = run("site_auth", "{\"action\":\"list\"}");
        assertTrue(r, r.contains("127.0.0.1"));
        r = run("web", arg("/page/请登录"));
        // The stub's page shows this hint only when the stored cookie came with the request, and
        // after deletion the hint is gone.
        assertTrue("the stored cookie went with the request: " + r, r.contains("登录态可能已过期"));
        assertEquals("已删除凭据: 127.0.0.1", run("site_auth", "{\"action\":\"del\",\"site\":\"127.0.0.1\"}"));
        r = run("web", arg("/page/请登录"));
        assertTrue(r, !r.contains("登录态可能已过期"));
        assertEquals("未配置任何站点凭据", run("site_auth", "{\"action\":\"list\"}"));
    }
}
