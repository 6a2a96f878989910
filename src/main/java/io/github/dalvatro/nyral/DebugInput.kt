/*
 * Debug-server helpers for the chat screen's input: runOnUiSync runs a block on the UI thread and
 * waits for it (the posted body is ActionRunnable kind 7, runAndCountDown), and inputRoute serves
 * POST /input {"text":..., "send":bool}, which types the text into the input bar and optionally
 * presses send, as a user would.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Looper
import org.json.JSONObject
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** UI-thread half of runOnUiSync: runs fn, marks success, and always releases the waiter. */
fun runAndCountDown(fn: () -> Unit, ok: AtomicBoolean, latch: CountDownLatch) {
    try {
        fn()
        ok.set(true)
    } catch (e: Exception) {
        LogStore.w("main", "调试 UI 操作失败: ${e.message}")
    } finally {
        latch.countDown()
    }
}

/** Runs fn on the UI thread and waits up to ms; false on timeout or when fn threw. */
internal fun runOnUiSync(act: Activity, ms: Long, fn: () -> Unit): Boolean {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        val ok = AtomicBoolean(false)
        runAndCountDown(fn, ok, CountDownLatch(1))
        return ok.get()
    }
    val ok = AtomicBoolean(false)
    val latch = CountDownLatch(1)
    act.runOnUiThread(ActionRunnable(fn, ok, latch, 7))
    return try { latch.await(ms, TimeUnit.MILLISECONDS) && ok.get() } catch (_: InterruptedException) { false }
}

/** POST /input: fills the chat input and, with "send":true, clicks the send button. */
fun DebugServer.inputRoute(out: OutputStream, body: String) {
    val act = main ?: return writeJson(out, 400, JSONObject().put("error", "chat screen not open"), true)
    val o = try { JSONObject(body.ifBlank { "{}" }) } catch (_: Exception) {
        return writeJson(out, 400, JSONObject().put("error", "body must be a JSON object"), true)
    }
    val text = o.optString("text", "")
    val send = o.optBoolean("send", false)
    val done = runOnUiSync(act, 3000L) {
        act.input.setText(text)
        act.input.setSelection(act.input.text.length)
        if (send) act.sendBtn.performClick()
    }
    writeJson(out, if (done) 200 else 400, JSONObject().put("ok", done).put("text", text).put("sent", done && send), true)
}
