/*
 * Debug-server helpers for the in-app browser page: browserRoute serves /browser/open (url),
 * /browser/eval (a script), /browser/read (visible text, max), /browser/scroll (d pixels) and
 * /browser/capture (a JPEG of the page, w pixels wide). Each posts its UI half to the chat
 * screen (LatchDispatchRunnable 0/1, LatchDispatchRunnable2 0/1/2) and waits on the latch with a
 * deadline, so a stuck page answers with a timeout instead of a hung request.
 */
package io.github.dalvatro.nyral

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

// evaluateOnUi 的结果, 按等待它的 latch 存放
private val evalResults = ConcurrentHashMap<CountDownLatch, Any>()

fun openUrlOnUi(act: MainActivity, url: String, latch: CountDownLatch) {
    try {
        act.browserPage.open(url)
    } finally {
        latch.countDown()
    }
}

fun evaluateOnUi(act: MainActivity, script: String, latch: CountDownLatch) {
    val page = act.browserPageOrNull() ?: return latch.countDown()
    page.bridge.evaluate(script) { r ->
        synchronized(latch) {
            if (latch.count > 0L) evalResults[latch] = r ?: JSONObject.NULL
            latch.countDown()
        }
    }
}

/** Visible text of the page, at most max characters, into ref. */
fun readPageOnUi(act: MainActivity, ref: Ref.ObjectRef<Any?>, max: Int, latch: CountDownLatch) {
    val page = act.browserPageOrNull() ?: return latch.countDown()
    page.bridge.evaluate(BrowserPageJsBridge.textScript(max)) { r ->
        ref.element = r
        latch.countDown()
    }
}

/** Scrolls by d CSS pixels; the new position goes into ref. */
fun scrollPageOnUi(act: MainActivity, ref: Ref.ObjectRef<Any?>, d: Int, latch: CountDownLatch) {
    val page = act.browserPageOrNull() ?: return latch.countDown()
    page.bridge.evaluate(BrowserPageJsBridge.scrollScript(d)) { r ->
        ref.element = r
        latch.countDown()
    }
}

/** Draws the WebView scaled to width px and puts the JPEG bytes into ref. */
fun capturePageOnUi(act: MainActivity, ref: Ref.ObjectRef<Any?>, width: Int, latch: CountDownLatch) {
    try {
        val web = act.browserPageOrNull()?.web ?: return
        if (web.width <= 0 || web.height <= 0) return
        val w = width.coerceIn(64, web.width)
        val scale = w.toFloat() / web.width
        val bmp = Bitmap.createBitmap(w, (web.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.scale(scale, scale)
        web.draw(c)
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        bmp.recycle()
        ref.element = bos.toByteArray()
    } catch (e: Exception) {
        LogStore.w("main", "调试截图失败: ${e.message}")
    } finally {
        latch.countDown()
    }
}

/** /browser/... routes; answers 400 when the chat screen or its browser is not there. */
fun DebugServer.browserRoute(out: OutputStream, path: String, query: Map<String, String>, body: String) {
    val act = main ?: return writeJson(out, 400, JSONObject().put("error", "chat screen not open"), true)
    if (!act.browserPageIsInit()) return writeJson(out, 400, JSONObject().put("error", "browser not ready"), true)
    val args = try { JSONObject(body.ifBlank { "{}" }) } catch (_: Exception) { JSONObject() }
    fun arg(k: String): String = query[k] ?: args.optString(k, "")
    val latch = CountDownLatch(1)
    val res = JSONObject()
    when (path) {
        "/browser/open" -> {
            val url = arg("url")
            if (url.isBlank()) return writeJson(out, 400, JSONObject().put("error", "url required"), true)
            act.runOnUiThread(LatchDispatchRunnable(act, url, latch, 0))
            res.put("ok", await(latch, 3000L)).put("url", url)
        }
        "/browser/eval" -> {
            val js = arg("js")
            if (js.isBlank()) return writeJson(out, 400, JSONObject().put("error", "js required"), true)
            act.runOnUiThread(LatchDispatchRunnable(act, js, latch, 1))
            val ok = await(latch, 5000L)
            val result = synchronized(latch) {
                latch.countDown()
                evalResults.remove(latch)
            }
            res.put("ok", ok).put("result", result ?: JSONObject.NULL)
        }
        "/browser/read", "/browser/scroll", "/browser/capture" -> {
            val ref = Ref.ObjectRef<Any?>()
            val (kind, n) = when (path) {
                "/browser/read" -> 0 to (arg("max").toIntOrNull() ?: 4000)
                "/browser/scroll" -> 1 to (arg("d").toIntOrNull() ?: 600)
                else -> 2 to (arg("w").toIntOrNull() ?: 480)
            }
            act.runOnUiThread(LatchDispatchRunnable2(act, ref, n, kind, latch))
            res.put("ok", await(latch, 5000L))
            when (val v = ref.element) {
                is ByteArray -> res.put("jpeg_base64", Base64.encodeToString(v, Base64.NO_WRAP)).put("bytes", v.size)
                null -> res.put("result", JSONObject.NULL)
                else -> res.put("result", v)
            }
        }
        else -> return writeJson(out, 404, JSONObject().put("error", "no route $path"), true)
    }
    writeJson(out, 200, res, true)
}

private fun await(latch: CountDownLatch, ms: Long): Boolean =
    try { latch.await(ms, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { false }
