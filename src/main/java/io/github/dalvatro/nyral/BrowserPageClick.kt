/*
 * The AI's click on element i of the last scan. The UI half (clickOnUi, posted by
 * BrowserLatchRunnable) asks the page where the element is and whether something covers it
 * (JsCheckResult), then taps its centre with a real touch so the site sees a user gesture; a
 * covered or off-screen element gets a script click instead. The tapped box flashes on the
 * highlight layer with its number.
 */
package io.github.dalvatro.nyral

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.webkit.WebView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

// 高亮框停留时间
private const val FLASH_MS = 1200L

/** Clicks element i, then waits for a navigation it starts; the text is the tool result. */
fun BrowserPage.clickIndex(i: Int): String {
    val n = elements.length()
    if (n == 0) return "点击失败: 还没有元素编号, 请先 browser(action=scan)"
    if (i !in 0 until n) return "点击失败: 序号 $i 超出范围(共 $n 个), 请重新 scan"
    val ref = Ref.ObjectRef<Any?>()
    ref.element = i
    if (!awaitUi(5000L) { BrowserLatchRunnable(ref, this, it, 1) }) return "点击失败: 页面 5 秒内无响应"
    val result = ref.element as? String ?: return "点击失败: 页面未返回命中结果"
    if (result.startsWith("点击失败")) return result
    // A click that navigates starts loading shortly after; wait for that page before answering.
    Thread.sleep(600L)
    if (loading) waitLoaded(8000L)
    return "$result; 当前页面: ${pageTitle.ifBlank { pageUrl }}"
}

/** UI half of clickIndex: ref.element holds the index on the way in and the result text out. */
fun clickOnUi(ref: Ref.ObjectRef<Any?>, page: BrowserPage, latch: CountDownLatch) {
    val i = ref.element as? Int ?: -1
    val web = page.web
    if (web == null) {
        ref.element = "点击失败: " + page.act.getString(R.string.br_click_view_not_ready)
        latch.countDown()
        return
    }
    page.bridge.evaluate(BrowserPageJsBridge.checkScript(i)) { r ->
        val o = r as? JSONObject
        val chk = JsCheckResult(o?.optString("status") ?: "error", o?.optInt("vx") ?: 0, o?.optInt("vy") ?: 0, o?.optString("detail") ?: "")
        ref.element = when (chk.status) {
            "ok" -> {
                tapAt(page, web, chk.vx.toFloat(), chk.vy.toFloat())
                if (o != null) page.flashHighlight(web, o.optInt("l"), o.optInt("t"), o.optInt("w"), o.optInt("h"),
                    page.act.getString(R.string.br_highlight_fmt, i, chk.detail))
                page.setAction(page.act.getString(R.string.br_tapped, i))
                "已点击 [$i] ${chk.detail}"
            }
            "covered", "offscreen" -> {
                BrowserPageJsBridge.runScriptOnUi(page.bridge, BrowserPageJsBridge.clickScript(i))
                page.setAction(page.act.getString(R.string.br_tapped, i))
                "已点击 [$i] (该位置被 ${chk.detail.ifBlank { "其他元素" }} 遮挡, 已改用脚本点击)"
            }
            "missing" -> "点击失败: 未找到元素 [$i], 页面可能已变化, 请重新 scan"
            else -> "点击失败: 页面脚本无结果(页面可能仍在加载)"
        }
        latch.countDown()
    }
}

/** A down/up pair at (x, y) in WebView pixels, let through the touch gate by aiTouch. */
private fun tapAt(page: BrowserPage, web: WebView, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    page.aiTouch = true
    try {
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to t, MotionEvent.ACTION_UP to t + 50L)) {
            val ev = MotionEvent.obtain(t, at, action, x, y, 0)
            ev.source = InputDevice.SOURCE_TOUCHSCREEN
            web.dispatchTouchEvent(ev)
            ev.recycle()
        }
    } finally {
        page.aiTouch = false
    }
}

/** Outlines a box (WebView pixels) on the highlight layer with a label, then fades it. */
internal fun BrowserPage.flashHighlight(web: WebView, l: Int, t: Int, w: Int, h: Int, label: String) {
    clearHighlight()
    if (w <= 0 || h <= 0) return
    val box = View(act).apply {
        background = GradientDrawable().apply {
            setColor((Ui.PRIMARY and 0x00FFFFFF) or 0x22000000)
            setStroke(act.dp(2), Ui.PRIMARY)
            cornerRadius = act.dp(4).toFloat()
        }
    }
    // JS gives WebView pixels; the layer and the WebView may not share an origin.
    val ox = web.left - highlight.left
    val oy = web.top - highlight.top
    highlight.addView(box, FrameLayout.LayoutParams(w, h).apply {
        leftMargin = ox + l
        topMargin = oy + t
    })
    val tag = TextView(act).apply {
        text = label
        textSize = 11f
        setTextColor(0xFFFFFFFF.toInt())
        maxLines = 1
        gravity = Gravity.CENTER_VERTICAL
        setPadding(act.dp(6), act.dp(2), act.dp(6), act.dp(2))
        background = GradientDrawable().apply { setColor(Ui.PRIMARY); cornerRadius = act.dp(4).toFloat() }
    }
    // The label sits just above the box, or inside its top edge when the box touches the top.
    highlight.addView(tag, FrameLayout.LayoutParams(-2, -2).apply {
        leftMargin = ox + l
        topMargin = maxOf(0, oy + t - act.dp(20))
    })
    highlight.alpha = 1f
    highlight.animate().cancel()
    highlight.animate().alpha(0f).setStartDelay(FLASH_MS).setDuration(300L).withEndAction { clearHighlight() }.start()
}

internal fun BrowserPage.clearHighlight() {
    highlight.animate().cancel()
    highlight.removeAllViews()
    highlight.alpha = 1f
}
