/*
 * Tests the browser tool and the browser page layer. The first test drives the "browser" tool with
 * JSON commands through open, text, takeover, scan, save_cookies and close, and checks the page's
 * open and taken flags between steps. The second pulls the layer in with a swipe from the right
 * edge, searches and then navigates from the home input, takes the page over, and closes it with
 * back, expecting the site's cookie to be kept as a saved login. Both read their page URLs from a
 * WebSiteStub that is built before each test and closed after it.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import stubs.WebSiteStub;

/**
 * Robolectric's WebView loads nothing and runs no script, so what a page would do (finish loading,
 * answer the scan and text scripts, set its cookies) is not here: open and text end in their
 * timeout replies, and the tests put a site's cookie in the cookie store as a login would.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserToolTest extends ToolHarness {
    /**
     * Built fresh for each test, and each page URL starts with its base().
     */
    private WebSiteStub web;

    @Before
    public void site() throws Exception {
        web = new WebSiteStub(0);
    }

    @After
    public void closeSite() {
        // Closed after every test, so no test reuses an earlier test's stub.
        web.close();
    }

    /**
     * Sends one touch event straight to the view, with the same down time and event time, then
     * calls idle(16) before the caller sends the next event.
     */
    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // MotionEvent.obtain can hand back a pooled object, so the event is recycled once dispatch
        // returns.
        e.recycle();
        idle(16);
    }

    @Test
    public void toolOpensTakesOverSavesCookiesAndCloses() throws Exception {
        String url = web.base() + "/page/登录";
        BrowserPage page = a.getBrowserPage();
        assertTrue(run("browser", "{\"action\":\"open\",\"url\":\"" + url + "\"}").startsWith("页面打开超时: 10 秒内未完成加载"));
        // Although open replied with a timeout, the page still counts as open and the URL was
        // handed to the WebView.
        assertTrue(page.getOpen$app_release());
        assertEquals(url, shadowOf(page.getWeb$app_release()).getLastLoadedUrl());
        assertTrue(run("browser", "{\"action\":\"text\"}").startsWith("读取页面文本失败: 页面无响应"));
        assertTrue(run("browser", "{\"action\":\"takeover\",\"on\":true}").startsWith("已交还用户接管"));
        assertTrue(page.getTaken$app_release());
        // While the user has taken over, AI actions such as scan are refused.
        assertTrue(run("browser", "{\"action\":\"scan\"}").startsWith("用户已接管, 操作暂停"));
        // The cookie is written straight into the store, so save_cookies has a site cookie to
        // keep.
        CookieManager.getInstance().setCookie(url, "sid=xyz");
        assertEquals("已保存凭据: 127.0.0.1", run("browser", "{\"action\":\"save_cookies\",\"site\":\"127.0.0.1\"}"));
        // The list shows the saved site but masks its value as ***.
        assertTrue(run("site_auth", "{\"action\":\"list\"}").contains("- 127.0.0.1: ***"));
        assertEquals("已关闭浏览器页", run("browser", "{\"action\":\"close\"}"));
        assertFalse(page.getOpen$app_release());
        // After close, any action asks the caller to open a page first.
        assertTrue(run("browser", "{\"action\":\"scan\"}").startsWith("浏览器已关闭, 请先用 browser(action=open)"));
    }

    @Test
    public void layerOpensBySwipeIsTakenOverAndBackClosesItSavingTheLogin() throws Exception {
        View root = a.getRoot$app_release();
        BrowserPage page = a.getBrowserPage();
        // Swipe path, worked for a width of 400: down at x=396, moves at 360, 320, 280, 240, 200,
        // 160 and 120 (the loop stops before 80 because it must stay above w/4=100), then up at
        // 100.
        int w = root.getWidth(), y = root.getHeight() / 2;
        touch(root, MotionEvent.ACTION_DOWN, w - 4, y);
        for (int x = w - 40; x > w / 4; x -= 40) touch(root, MotionEvent.ACTION_MOVE, x, y);
        touch(root, MotionEvent.ACTION_UP, w / 4, y);
        // The wait lets the slide-in finish, so translationX is checked at rest, within half a
        // pixel of 0.
        idle(800);
        assertTrue("a swipe from the right edge pulls the page in", page.getOpen$app_release());
        assertEquals(0f, page.getRoot$app_release().getTranslationX(), 0.5f);

        // words after a label and a colon are searched, and 主页 in the panel brings the home view back
        page.getHomeInput$app_release().setText("Kotlin: 协程");
        tap(page.getRoot$app_release(), "前往");
        // The colon shows up as %3A and the space as +, so the input was sent as a search query
        // rather than loaded as a URL.
        assertTrue(page.getWeb$app_release().getUrl(), page.getWeb$app_release().getUrl().contains("Kotlin%3A+"));
        MainActivityBrowserPanelKt.expandBrowserHamburger(a);
        idle(400);
        // The panel's items are searched on the decor view rather than inside the page root.
        tapExact(a.getWindow().getDecorView(), "主页");

        String url = web.base() + "/page/账户";
        page.getHomeInput$app_release().setText(url);
        tap(page.getRoot$app_release(), "前往");
        assertEquals(url, page.getWeb$app_release().getUrl());
        touch(page.getWeb$app_release(), MotionEvent.ACTION_DOWN, 100, 100);
        touch(page.getWeb$app_release(), MotionEvent.ACTION_UP, 100, 100);
        // Touching the web content by itself does not hand the page to the user; only the 接管
        // button does.
        assertFalse("the page is the AI's until taken over", page.getTaken$app_release());
        tap(page.getRoot$app_release(), "接管");
        assertTrue(page.getTaken$app_release());

        CookieManager.getInstance().setCookie(url, "sid=abc");
        // Back while the page is taken over closes the layer, and the toast and the site_auth list
        // both show the cookie saved for 127.0.0.1.
        a.onBackPressed();
        idle(800);
        assertFalse(page.getOpen$app_release());
        assertEquals("已保存 127.0.0.1 的登录状态", ShadowToast.getTextOfLatestToast());
        assertTrue(WebTools.INSTANCE.siteAuth(a, "{\"action\":\"list\"}").contains("- 127.0.0.1: ***"));
    }
}
