@file:JvmName("MainActivitySetupGesturesKt")
/*
 * Sets up the browser page, the drag and swipe controllers, and system gesture handling for
 * MainActivity. setupBrowserControllers creates the controllers and points LocalEngine's callbacks
 * at browserPage. Most of those callbacks go through browserOp, which returns a status message
 * when the page is closed or the user has taken over. setupSwipeDetector turns horizontal flings
 * into panel actions. setupSystemGestures registers layout listeners that fit gesture exclusion,
 * background height, the browser window and button margins to the measured layout.
 */
package io.github.dalvatro.nyral

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.json.JSONObject

/**
 * The open check runs before the takeover check. block runs only when the page is open and not
 * taken over. The returned string becomes the AI tool result.
 */
private fun MainActivity.browserOp(block: () -> String): String =
    if (!browserPage.open) "浏览器已关闭, 请先用 browser(action=open) 打开目标页面"
    else if (browserPage.taken) "用户已接管, 操作暂停。不要重试, 等用户交还后再继续"
    else block()

// 为 true 时整个根视图排除系统手势, 否则只排除左侧抽屉宽度和右侧三分之一
fun MainActivity.setHamburgerGestureExclusion(active: Boolean) {
    // The flag is stored so that the layout listener in setupSystemGestures applies the same rects
    // again after each relayout.
    hamburgerExclusionActive = active
    try {
        // The right rect covers the last third of the width; for example, a width of 1080 gives
        // Rect(720, 0, 1080, height). If setting the rects throws, the exception is swallowed and
        // the rects are left unchanged.
        root.systemGestureExclusionRects = if (active) listOf(Rect(0, 0, root.width, root.height))
        else listOf(
            Rect(0, 0, DRAWER_WIDTH, root.height),
            Rect(root.width - root.width / 3, 0, root.width, root.height)
        )
    } catch (e: Exception) {
    }
}

/**
 * onFling reads drawerDrag, browserSlide and browserPage, which are all assigned here.
 */
internal fun MainActivity.setupBrowserControllers() {
    drawerDrag = DrawerDragController(this)
    browserPage = BrowserPage(this)
    browserSlide = BrowserSlideController(this)
    // 5 秒后浏览器页仍未打开时预先加载
    Handler(Looper.getMainLooper()).postDelayed(MainActivityRunnable(this, 15), 5000L)
    LocalEngine.onOpenBrowser = { url ->
        if (browserPage.taken) "用户已接管, 操作暂停。不要重试, 等用户交还后再继续"
        else {
            // The open call is posted to the UI thread while the calling thread waits up to 10000
            // ms for the load. If the page loads, a scan of up to 4000 ms refreshes the elements
            // before the reply is sent.
            runOnUiThread { browserPage.open(url) }
            if (browserPage.waitLoaded(10000L)) {
                browserPage.scanSync(4000L)
                "已打开: $url (页面已加载完成, 可直接 scan/click)"
            } else "页面打开超时: 10 秒内未完成加载(慢网或被拦截), 可先 browser(action=text) 看当前内容"
        }
    }
    LocalEngine.onBrowserScan = {
        browserOp {
            browserPage.scanSync(4000L)
            // The scan runs first, so the snapshot reflects the page as it is now.
            browserPage.elementsSnapshot().toString()
        }
    }
    LocalEngine.onBrowserText = { browserOp { browserPage.fetchTextSync(4000L) } }
    LocalEngine.onBrowserScroll = { d -> browserOp { browserPage.scrollBySync(d) } }
    LocalEngine.onBrowserClick = { idx -> browserOp { browserPage.clickIndex(idx) } }
    LocalEngine.onBrowserType = { idx, text -> browserOp { browserPage.typeIndex(idx, text) } }
    LocalEngine.onBrowserUpload = { idx, path -> browserOp { browserPage.uploadIndex(idx, path) } }
    // Clear and the cookie lookup skip browserOp, so they also work while the page is closed or
    // taken over.
    LocalEngine.onBrowserClear = { yes -> browserPage.clearCacheForAi(yes) }
    LocalEngine.onBrowserSaveCookies = { site -> browserPage.cookieStringFor(site) }
    LocalEngine.onBrowserClose = {
        if (!browserPage.open) "浏览器当前未打开"
        else { runOnUiThread(MainActivityRunnable(this, 6)); "已关闭浏览器页" }
    }
    LocalEngine.onBrowserTakeover = { on ->
        if (!browserPage.open) "浏览器当前未打开"
        else {
            // The page toggles only when its state differs from on, so repeating the same value
            // does nothing. The reply is returned without waiting for the posted toggle to run.
            runOnUiThread { if (browserPage.taken != on) browserPage.toggleTakeover() }
            if (on) "已交还用户接管: 用户现在可直接点网页(验证码/登录)。用户答复后再调 browser(action=takeover,on=false) 交还 AI"
            else "已交还 AI 继续操作"
        }
    }
    LocalEngine.onAskUser = { question, options, multi ->
        if (SecurityUi.hasForeground()) {
            val answer = AtomicReference<String?>(null)
            SecurityUi.request(this, "ask_user", question, SecurityConfig.RiskLevel.LOW,
                mode = "question", title = getString(R.string.ask_user_title), question = question,
                options = options, multi = multi) { answer.set(it) }
            // The answer is read as soon as request returns. If the callback has not set it by
            // then, the not-answered message is returned.
            answer.get() ?: "用户未作答(超时/取消)"
        } else "[ask_user] 需要向你确认: $question (当前无界面可弹窗, AI 请基于已有信息自行判断继续)"
    }
    browserPage.autoSaveCookie = { host, cookie ->
        val res = runCatching {
            WebTools.siteAuth(this, JSONObject().put("action", "set").put("site", host).put("cookie", cookie).toString())
        }.getOrNull()
        if (res != null && res.contains("已保存")) {
            // The toast appears only when autoSavedHinted.add reports the host as newly added.
            if (autoSavedHinted.add(host))
                android.widget.Toast.makeText(this, getString(R.string.ma_site_saved, host),
                    android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}

fun ensureBrowserLoad(act: MainActivity) {
    if (!act.browserPage.open) act.browserPage.ensureLoad()
}

fun runCloseBrowser(act: MainActivity) {
    act.browserPage.close()
}

@android.annotation.SuppressLint("ClickableViewAccessibility")
internal fun MainActivity.setupSwipeDetector() {
swipeDetector = android.view.GestureDetector(this, object : android.view.GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: android.view.MotionEvent?, e2: android.view.MotionEvent, vx: Float, vy: Float): Boolean {
        // While either drag controller is tracking a drag, the fling is left to that controller.
        if (drawerDrag.isDragging || browserSlide.isDragging) return false
        val dx = e2.x - (e1?.x ?: e2.x)
        val dy = e2.y - (e1?.y ?: e2.y)
        // The fling must be mostly horizontal, longer than dp(60) and faster than 500 px/s. For
        // example, dx=200 and dy=100 passes, because 200 > 150. A null e1 gives dx=0, which fails.
        if (abs(dx) > abs(dy) * 1.5f && abs(dx) > dp(60) &&
            abs(vx) > 500f) {
            if (browserPage.hamburgerOpen && dx > 0) browserPage.collapseHamburger()
            else if (drawerOpen && dx < 0) closeDrawer()
            // The fling is consumed even when neither panel action applied.
            return true
        }
        return false
    }
})
}

internal fun MainActivity.setupSystemGestures() {
// The content view is set before any listeners are attached to root.
setContentView(root)
    root.addOnLayoutChangeListener(MainLayoutChangeListener(this, 1))
    // 背景层高度随根视图增高而拉伸(只增不减), 贴顶对齐
    root.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val h = root.height
            if (h > 0) {
                val lp = bgLayer.layoutParams as FrameLayout.LayoutParams
                // The height only grows, so a shrinking root, for example while the keyboard is
                // shown, leaves the background tall.
                if (h > lp.height) {
                    lp.height = h; lp.gravity = Gravity.TOP; bgLayer.layoutParams = lp
                }
            }
        }
    })
    // 浏览器页存在且标题栏、输入条都已布局后, 调整一次浏览器窗口
    root.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val bw = browserPageOrNull()
            if (bw != null && titleBar.height > 0 && inputBar.height > 0) {
                adjustBrowserWindow()
                // The listener is removed after the first adjustment, so later layouts do not
                // adjust the window again through it.
                root.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    })
    // 按钮底边距: dp(36) 高的按钮中心对齐输入框中线, 再下移 dp(7); 首次有效布局时应用一次
    inputBar.viewTreeObserver.addOnGlobalLayoutListener(object : android.view.ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val h = inputRowBar.height
            val ih = input.height
            if (h > 0 && ih > 0) {
                val inset = dp(36)
                // At density 1, with paddingBottom 10, h 100 and ih 60, the margin is 10 + 100 -
                // 30 - 18 = 62, minus 7, giving 55.
                val mb = (inputBar.paddingBottom + h - ih / 2f - inset / 2f).toInt() - dp(7)
                for (v in arrayOf(micBtn, attachBtn2, attachBtn, sendBtn, stopBtn)) {
                    val lp = v.layoutParams as FrameLayout.LayoutParams
                    lp.gravity = Gravity.BOTTOM
                    lp.bottomMargin = mb
                    v.layoutParams = lp
                }
                inputBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    })
}

fun applyGestureExclusion(a: MainActivity, v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
    if (v.height > 0) {
        v.systemGestureExclusionRects = if (a.hamburgerExclusionActive) listOf(Rect(0, 0, v.width, v.height))
        else listOf(
            Rect(0, 0, a.DRAWER_WIDTH, v.height),
            Rect(v.width - v.width / 3, 0, v.width, v.height)
        )
    }
}
