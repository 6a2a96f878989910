/*
 * The queue of requests that wait for the user: tool approvals ("tool_exec" and other templates,
 * answered allow/reject) and questions ("question", answered with text). request is called from a
 * worker thread and blocks until the sheet answers through decide/decideText, the engine is
 * cancelled or the wait times out. Every change of the queue is pushed to the one listener set by
 * setOnQueueChanged; the chat screen turns it into its bottom sheet. register records the activity
 * that shows the sheet, and without a live one nothing can be asked.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.util.Log
import android.view.View
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object SecurityUi {
    /** One request as the sheet shows it; status leaves "PENDING" once it is answered or expires. */
    class PendingRequest(
        val requestId: String,
        val tool: String,
        val arg: String,
        val risk: SecurityConfig.RiskLevel,
        val template: String,
        val title: String?,
        val body: String?,
        val display: String?,
        val options: List<String>,
        val allowCustom: Boolean,
        val allowLabel: String,
        val rejectLabel: String,
    ) {
        @Volatile var status: String = "PENDING"
            internal set
    }

    private class Entry(val req: PendingRequest, val ctx: Context) {
        val latch = CountDownLatch(1)
        @Volatile var decision: Boolean? = null
        @Volatile var text: String? = null
    }

    private const val QUESTION_TIMEOUT_MS = 120_000L
    private const val APPROVAL_TIMEOUT_MS = 300_000L
    private const val TAG = "SecurityUi"

    private val lock = Any()
    private val queue = LinkedHashMap<String, Entry>()
    @Volatile private var host: WeakReference<Activity>? = null
    @Volatile private var onQueueChanged: ((List<PendingRequest>) -> Unit)? = null

    /** 记录承载确认面板的界面（主界面重建后再次登记即替换）。 */
    fun register(activity: Activity) { host = WeakReference(activity) }

    fun setOnQueueChanged(l: (List<PendingRequest>) -> Unit) { onQueueChanged = l }

    fun snapshot(): List<PendingRequest> = synchronized(lock) { queue.values.map { it.req } }

    /** Whether a registered activity is alive to show the sheet. */
    fun hasForeground(): Boolean {
        val a = host?.get() ?: return false
        return !a.isFinishing && !a.isDestroyed
    }

    /**
     * Queues a request and blocks until it is answered. Approvals return the decision and pass it
     * to onResult; questions (mode "question") return true and pass the answer text to onText.
     * null means nobody answered: no live screen, a call on the main thread (which would
     * deadlock the sheet), an engine cancel or a timeout; onText then receives null.
     */
    fun request(
        ctx: Context,
        tool: String,
        arg: String,
        risk: SecurityConfig.RiskLevel,
        name: String? = null,
        purpose: String? = null,
        scope: String? = null,
        approveText: String? = null,
        rejectText: String? = null,
        mode: String? = null,
        title: String? = null,
        question: String? = null,
        options: List<String>? = null,
        multi: Boolean = false,
        onResult: ((Boolean) -> Unit)? = null,
        onText: ((String?) -> Unit)? = null,
    ): Boolean? {
        if (!hasForeground() || Looper.myLooper() == Looper.getMainLooper()) {
            Log.w(TAG, "request $tool: no screen to ask on or called on the main thread")
            onText?.invoke(null)
            return null
        }
        val template = mode ?: "tool_exec"
        val isQuestion = template == "question"
        val req = PendingRequest(
            requestId = UUID.randomUUID().toString(),
            tool = tool,
            arg = arg,
            risk = risk,
            template = template,
            title = title ?: purpose,
            body = question ?: scope,
            // JSON (the scope, else the argument) is listed key by key; other scope text as is.
            display = argDisplay(scope ?: arg) ?: scope,
            options = options ?: emptyList(),
            allowCustom = multi,
            allowLabel = approveText ?: "",
            rejectLabel = rejectText ?: "",
        )
        val entry = Entry(req, ctx.applicationContext)
        synchronized(lock) { queue[req.requestId] = entry }
        SecurityConfig.audit(ctx, if (isQuestion) "ask_user" else "confirm_request",
            "tool=$tool name=${name ?: tool} purpose=${purpose ?: ""} risk=$risk arg=${arg.take(200)}", "ai", "bubble")
        notifyQueue()

        // A cancel counts only if it happens while waiting; a flag left over from an earlier turn
        // does not end this request at once.
        val cancelAtStart = LocalEngine.cancelRequested
        val deadline = System.currentTimeMillis() + if (isQuestion) QUESTION_TIMEOUT_MS else APPROVAL_TIMEOUT_MS
        var answered = false
        try {
            while (true) {
                if (entry.latch.await(200, TimeUnit.MILLISECONDS)) { answered = true; break }
                if (!cancelAtStart && LocalEngine.cancelRequested) break
                if (System.currentTimeMillis() > deadline) break
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        val expired = !answered && synchronized(lock) {
            (req.status == "PENDING").also { if (it) req.status = "EXPIRED" }
        }
        if (expired) {
            remove(req.requestId)
            SecurityConfig.audit(ctx, "confirm_expired", "tool=$tool", "ai", "bubble")
            onText?.invoke(null)
            return null
        }
        if (isQuestion) {
            onText?.invoke(entry.text)
            return true
        }
        val ok = entry.decision == true
        onResult?.invoke(ok)
        return ok
    }

    /** 允许 / 拒绝一个待确认请求（重复或过期的 id 忽略）。 */
    @JvmStatic
    fun decide(ctx: Context, requestId: String, allow: Boolean) {
        val entry = synchronized(lock) {
            queue[requestId]?.takeIf { it.req.status == "PENDING" }?.also {
                it.decision = allow
                it.req.status = if (allow) "APPROVED" else "REJECTED"
            }
        } ?: return
        SecurityConfig.audit(ctx, if (allow) "confirm_allow" else "confirm_reject",
            "tool=${entry.req.tool} arg=${entry.req.arg.take(200)}", "user", "bubble")
        remove(requestId)
        entry.latch.countDown()
    }

    /** 以文字回答一个提问（选项、自填内容或取消文字）。 */
    @JvmStatic
    fun decideText(requestId: String, text: String) {
        val entry = synchronized(lock) {
            queue[requestId]?.takeIf { it.req.status == "PENDING" }?.also {
                it.text = text
                it.req.status = "ANSWERED"
            }
        } ?: return
        SecurityConfig.audit(entry.ctx, "ask_user_answer", "tool=${entry.req.tool} answer=${text.take(200)}", "user", "bubble")
        remove(requestId)
        entry.latch.countDown()
    }

    /** ClickRouter 16：对话框里的按钮点击，先关掉对话框再执行它的动作。 */
    @JvmStatic
    fun dismissAndInvoke(dialog: Dialog, action: () -> Unit, v: View) {
        dialog.dismiss()
        action()
    }

    private fun remove(requestId: String) {
        val removed = synchronized(lock) { queue.remove(requestId) } != null
        if (removed) notifyQueue()
    }

    private fun notifyQueue() {
        val l = onQueueChanged ?: return
        runCatching { l(snapshot()) }.onFailure { Log.w(TAG, "queue listener failed", it) }
    }

    // JSON arguments are listed one "key = value" per line; other text is left to the sheet.
    private fun argDisplay(arg: String): String? = runCatching {
        val jo = JSONObject(arg.trim())
        val line = ToolDisplayArgLine(jo)
        jo.keys().asSequence().map { line(it) }.joinToString("\n")
    }.getOrNull()?.takeIf { it.isNotBlank() }
}
