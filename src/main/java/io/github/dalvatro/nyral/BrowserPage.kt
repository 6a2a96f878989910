/*
 * The in-app browser page that the chat screen slides in from the right. It owns the WebView
 * (created lazily by ensureLoad), the native home view, the highlight layer, the takeover pill and
 * the hamburger panel, and the state that the main screen and the AI's browser tool read. The
 * plain methods run on the UI thread. The AI's calls (the *Sync functions, clickIndex, typeIndex,
 * uploadIndex in the helper files) run on the engine's worker thread and wait on a latch while a
 * dispatcher posted to the UI thread does the WebView work.
 *
 * This file keeps no top-level declarations: BrowserPageKt is already the Java class of hint texts.
 */
package io.github.dalvatro.nyral

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BrowserPage(internal val act: MainActivity) {

    companion object {
        private const val SLIDE_MS = 300L
        // 接管提示胶囊自动隐藏的时间
        private const val PILL_MS = 3000L

        /**
         * UI half of scanSync: runs the scan script, keeps the numbered element list on the page
         * and hands it back in ref.element. The latch is released when the script answers, or at
         * once when there is no WebView.
         */
        @JvmStatic
        fun captureOnUi(ref: Ref.ObjectRef<Any?>, page: BrowserPage, latch: CountDownLatch) {
            if (page.web == null) {
                page.scanError = "扫描失败: " + page.act.getString(R.string.br_click_view_not_ready)
                latch.countDown()
                return
            }
            page.bridge.evaluate(BrowserPageJsBridge.scanScript()) { r ->
                val arr = r as? JSONArray
                if (arr != null) {
                    page.elements = arr
                    page.scanError = null
                } else {
                    page.scanError = "扫描失败: 页面脚本无结果(页面可能仍在加载)"
                }
                page.web?.let { page.pageUrl = it.url ?: ""; page.pageTitle = it.title ?: "" }
                ref.element = arr
                latch.countDown()
            }
        }
    }

    // ---- state read by the main screen ----
    internal var open = false
    internal var taken = false
    internal var slideAnimating = false
    internal var hamburgerOpen = false
    internal lateinit var root: FrameLayout
    /** Full-size layer above the page that marks the element the AI acts on. */
    internal val highlight = FrameLayout(act)
    internal lateinit var takeover: TextView
    internal lateinit var hamburgerMask: View
    internal lateinit var hamburgerPanel: View

    var autoSaveCookie: ((String, String) -> Unit)? = null
    var onTakeoverChange: ((Boolean) -> Unit)? = null
    var onPreOpen: (() -> Unit)? = null
    var onPreClose: (() -> Unit)? = null
    var onOpenChange: ((Boolean) -> Unit)? = null
    var onHamburgerChange: ((Boolean) -> Unit)? = null

    // ---- web view and what the AI calls have seen ----
    internal var web: WebView? = null
    internal var home: View? = null
    internal val bridge = BrowserPageJsBridge(this)
    @Volatile internal var loading = false
    @Volatile internal var pageUrl = ""
    @Volatile internal var pageTitle = ""
    @Volatile internal var pageProgress = 0
    @Volatile internal var elements = JSONArray()
    @Volatile internal var scanError: String? = null
    @Volatile internal var pendingScroll = 0
    @Volatile internal var scrollInfo: JSONObject? = null
    @Volatile internal var pendingUpload: Uri? = null
    @Volatile internal var uploadLatch: CountDownLatch? = null
    /** True while the AI's synthetic tap is dispatched, so onPageTouch lets it through. */
    internal var aiTouch = false

    // ---- views the helper files refresh ----
    internal var homeInput: TextView? = null
    internal var homeEngineLabel: TextView? = null
    internal var homeChips: LinearLayout? = null
    internal var burgerTitle: TextView? = null
    internal var burgerUrl: TextView? = null
    internal var burgerTakeover: TextView? = null
    internal var engineDialogList: LinearLayout? = null
    /** Key of the engine the edit dialog is saving; empty for a new engine. */
    @Volatile internal var engineEditKey = ""

    private var dragBase = 0f
    private val hidePill = Runnable { setBottomTakeoverVisible(false) }

    init {
        BrowserPageRootUiKt.initRootUi(this)
    }

    /** Loads url (an address, a bare host or search words) and slides the page in if closed. */
    fun open(url: String) {
        ensureLoad()
        val target = resolveUrl(act, url)
        if (target.isEmpty()) {
            showHome(true)
        } else if (web != null) {
            showHome(false)
            loading = true
            pageProgress = 0
            pageUrl = target
            elements = JSONArray()
            BrowserPageJsBridge.loadScriptOnUi(bridge, target)
            setAction(act.getString(R.string.br_opening, target))
        }
        if (!open) slideIn(true)
    }

    fun close() {
        if (!open) return
        if (hamburgerOpen) collapseHamburger()
        // 接管中关闭: 先保存登录态, 再交还, 下次打开仍由 AI 操作
        if (taken) {
            saveCookiesNow()
            taken = false
            onTakeoverChange?.invoke(false)
        }
        open = false
        setBottomTakeoverVisible(false)
        clearHighlight()
        onPreClose?.invoke()
        slideOut()
        setAction(act.getString(R.string.br_idle))
    }

    /** Creates the WebView and the home view once; the main screen preloads it 5 s after start. */
    fun ensureLoad() {
        if (web != null) return
        val w = try { createWeb(this) } catch (e: Exception) {
            LogStore.w("main", "browser: WebView 创建失败 ${e.message}")
            return
        }
        web = w
        root.addView(w, 0, FrameLayout.LayoutParams(-1, -1))
        val h = buildHome(this)
        home = h
        root.addView(h, 1, FrameLayout.LayoutParams(-1, -1))
        showHome(pageUrl.isEmpty())
    }

    /** Shows the 接管 pill for a few seconds; hidden at once when taken over or closed. */
    fun setBottomTakeoverVisible(visible: Boolean) {
        takeover.removeCallbacks(hidePill)
        takeover.animate().cancel()
        if (visible && open && !taken) {
            takeover.text = act.getString(R.string.br_takeover)
            if (takeover.visibility != View.VISIBLE) {
                takeover.alpha = 0f
                takeover.visibility = View.VISIBLE
            }
            takeover.animate().alpha(1f).setDuration(180).start()
            takeover.postDelayed(hidePill, PILL_MS)
        } else {
            takeover.visibility = View.GONE
        }
    }

    /** The AI's clear action: without yes it only says what would be lost. */
    fun clearCacheForAi(yes: Boolean): String {
        if (!yes) return "清除浏览器数据会退出所有站点的登录; 确认清除请再次调用并传 yes=true"
        val clear: () -> Unit = {
            web?.clearCache(true)
            web?.clearHistory()
            web?.clearFormData()
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            android.webkit.WebStorage.getInstance().deleteAllData()
            elements = JSONArray()
        }
        act.runOnUiThread(ActivityRunnable(this, clear, 6))
        return "已清除浏览器缓存、Cookie 与站点存储"
    }

    /** Cookie header of site (a host or an address; blank = the current page), null when none. */
    fun cookieStringFor(site: String): String? {
        val s = site.trim()
        val url = when {
            s.isEmpty() -> currentUrl()
            s.contains("://") -> s
            else -> "https://$s"
        }
        if (url.isBlank() || !url.startsWith("http")) return null
        val c = try { CookieManager.getInstance().getCookie(url) } catch (e: Exception) { null }
        return c?.takeIf { it.isNotBlank() }
    }

    /** The last scan as the AI reads it: page, count and the numbered elements. */
    fun elementsSnapshot(): JSONObject {
        val arr = elements
        return JSONObject().apply {
            put("url", pageUrl)
            put("title", pageTitle)
            scanError?.let { put("error", it) }
            put("count", arr.length())
            if (arr.length() == 0 && scanError == null) put("note", act.getString(R.string.br_no_elements))
            put("elements", arr)
        }
    }

    // ---- slide ----

    private fun hiddenX(): Float =
        if (root.width > 0) root.right.toFloat() else act.resources.displayMetrics.widthPixels.toFloat()

    private fun slideIn(callPre: Boolean) {
        open = true
        slideAnimating = true
        if (callPre) onPreOpen?.invoke()
        root.animate().cancel()
        root.animate().translationX(0f).setDuration(SLIDE_MS).setInterpolator(DecelerateInterpolator(1.5f))
            .withEndAction {
                slideAnimating = false
                onOpenChange?.invoke(true)
            }.start()
    }

    private fun slideOut() {
        slideAnimating = true
        root.animate().cancel()
        root.animate().translationX(hiddenX()).setDuration(SLIDE_MS).setInterpolator(DecelerateInterpolator(1.5f))
            .withEndAction {
                slideAnimating = false
                onOpenChange?.invoke(false)
            }.start()
    }

    /** Finger drag from BrowserSlideController: opening pulls the page from the right edge. */
    internal fun beginDrag(opening: Boolean) {
        slideAnimating = true
        root.animate().cancel()
        if (opening) {
            ensureLoad()
            root.translationX = hiddenX()
            onPreOpen?.invoke()
        }
        dragBase = root.translationX
    }

    internal fun dragSlideTo(dx: Float) {
        root.translationX = (dragBase + dx).coerceIn(0f, hiddenX())
    }

    internal fun endDrag(toOpen: Boolean) {
        if (toOpen) {
            if (open) {
                root.animate().translationX(0f).setDuration(SLIDE_MS / 2).withEndAction { slideAnimating = false }.start()
            } else {
                slideIn(false)
            }
        } else if (open) {
            close()
        } else {
            // 未拉开: 退回并恢复聊天列表
            slideOut()
        }
    }

    // ---- shared helpers for the helper files ----

    /** Shows or hides the native home view above the WebView. */
    internal fun showHome(show: Boolean) {
        home?.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            pageProgress = 100
            loading = false
            refreshHomeEngines(this)
        }
    }

    /** Writes s into the status strip's browser action label (UI thread or not). */
    internal fun setAction(s: String) {
        act.runOnUiThread { MainActivitySetupChatKt.setBrowserAction(act, s) }
    }

    /**
     * Posts the runnable that task builds to the UI thread and waits up to ms for its latch. From
     * the UI thread it refuses, since the WebView answers there and would never be heard.
     */
    internal fun awaitUi(ms: Long, task: (CountDownLatch) -> Runnable): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        val latch = CountDownLatch(1)
        act.runOnUiThread(task(latch))
        return try { latch.await(ms, TimeUnit.MILLISECONDS) } catch (e: InterruptedException) { false }
    }

    /** Current page address, read on the UI thread. */
    internal fun currentUrl(): String {
        if (Looper.myLooper() == Looper.getMainLooper()) return web?.url ?: ""
        return bridge.currentUrlSync(2000L)
    }

    /** Hands the current site's cookies to autoSaveCookie (after a login during takeover). */
    internal fun saveCookiesNow() {
        val url = web?.url ?: return
        val host = Uri.parse(url).host ?: return
        if (!url.startsWith("http")) return
        val cookie = try { CookieManager.getInstance().getCookie(url) } catch (e: Exception) { null }
        if (cookie.isNullOrBlank()) return
        CookieManager.getInstance().flush()
        autoSaveCookie?.invoke(host, cookie)
    }
}
