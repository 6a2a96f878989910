/*
 * The AI's blocking reads of the browser page: wait for a load, scan the interactive elements,
 * read the visible text, scroll. Each runs on the engine's worker thread, posts the WebView part
 * to the UI thread and waits on a latch with a deadline, so a stuck page ends in a message
 * instead of a hung tool call. readPageOnUi and writePageOnUi are the UI halves that
 * BrowserPageSyncTask posts.
 */
package io.github.dalvatro.nyral

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

// 正文最多交给 AI 的字符数
private const val TEXT_MAX = 12000

/** Waits until the page has finished loading; false on timeout, stop or a missing WebView. */
fun BrowserPage.waitLoaded(ms: Long): Boolean {
    val end = SystemClock.uptimeMillis() + ms
    while (true) {
        val left = end - SystemClock.uptimeMillis()
        if (left <= 0L || LocalEngine.cancelRequested) return false
        // The probe queues behind an open() posted just before, so it never sees the old page.
        if (!awaitUi(left) { BrowserPageSyncTask(this, it, 0) }) return false
        if (web == null) return false
        if (!loading && pageProgress >= 100) return true
        Thread.sleep(minOf(150L, left))
    }
}

/** Numbers the page's interactive elements for clickIndex/typeIndex; see elementsSnapshot. */
fun BrowserPage.scanSync(ms: Long): Boolean {
    val ref = Ref.ObjectRef<Any?>()
    if (!awaitUi(ms) { BrowserLatchRunnable(ref, this, it, 0) }) {
        scanError = "扫描失败: 页面 ${ms / 1000} 秒内无响应"
        return false
    }
    if (ref.element == null) return false
    setAction(act.getString(R.string.br_scanned, elements.length()))
    return true
}

/** Title, address and visible text of the page, cut at TEXT_MAX characters. */
fun BrowserPage.fetchTextSync(ms: Long): String {
    val o = bridge.evalSync(BrowserPageJsBridge.textScript(TEXT_MAX), ms) as? JSONObject
        ?: return "读取页面文本失败: 页面无响应或仍在加载, 可稍后重试"
    val text = o.optString("text").replace(Regex("\n{3,}"), "\n\n").trim()
    val total = o.optInt("total")
    return buildString {
        append("标题: ").append(o.optString("title")).append('\n')
        append("网址: ").append(o.optString("url")).append("\n\n")
        append(text.ifEmpty { "(页面无可见文本)" })
        if (total > TEXT_MAX) append("\n…(正文共 $total 字, 已截取前 $TEXT_MAX 字; 可 scroll 后用 scan 定位)")
    }
}

/** Scrolls the page by d CSS pixels (positive = down) and reports where it now is. */
fun BrowserPage.scrollBySync(d: Int): String {
    pendingScroll = d
    scrollInfo = null
    if (!awaitUi(4000L) { BrowserPageSyncTask(this, it, 1) }) return "滚动失败: 页面无响应"
    val o = scrollInfo ?: return "滚动失败: " + act.getString(R.string.br_click_view_not_ready)
    val y = o.optInt("y")
    val h = o.optInt("h")
    val vh = o.optInt("vh")
    val where = when {
        y <= 0 -> "已到顶部"
        y + vh >= h - 2 -> "已到底部"
        else -> "位置 $y/$h"
    }
    return "已滚动 $d px, $where; 元素位置已变, 点击前请重新 scan"
}

/** UI half of waitLoaded: copies the WebView's address, title and progress onto the page. */
fun readPageOnUi(page: BrowserPage, latch: CountDownLatch) {
    page.web?.let {
        page.pageUrl = it.url ?: page.pageUrl
        page.pageTitle = it.title ?: ""
        page.pageProgress = it.progress
    }
    latch.countDown()
}

/** UI half of scrollBySync: applies pendingScroll and stores the new position in scrollInfo. */
fun writePageOnUi(page: BrowserPage, latch: CountDownLatch) {
    if (page.web == null) {
        latch.countDown()
        return
    }
    page.bridge.evaluate(BrowserPageJsBridge.scrollScript(page.pendingScroll)) { r ->
        page.scrollInfo = r as? JSONObject
        latch.countDown()
    }
}
