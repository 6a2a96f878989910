/*
 * The chat engine's shared state and types. The turn logic lives in the LocalEngine*.kt extension
 * files: chat and chatImpl (LocalEngineChat), the streaming request (LocalEngineStream), the route
 * messages (LocalEngineRouteKt), the tool index (LocalEngineTools), cancellation and probes. This
 * object holds what they share: the turn lock, the cancel flag and reason, the calls in flight,
 * the stream-timeout tuning, the keys of provider/model pairs that refused direct media or tools,
 * and the callbacks the chat screen installs for ask_user and the in-app browser. It declares no
 * top-level function, since the facade name LocalEngineKt is already taken.
 */
package io.github.dalvatro.nyral

import kotlin.jvm.internal.Ref
import okhttp3.Call
import java.util.concurrent.CopyOnWriteArraySet

object LocalEngine {

    /** chat 串行锁: 同一时刻只跑一轮 */
    val chatLock = Any()

    @Volatile var cancelRequested = false
    @Volatile var cancelReason = CancelReason.NONE

    /** 当前流式请求; requestCancel 直接 cancel 它 */
    @Volatile var activeCall: Call? = null
    val activeCalls = CallSet()

    /**
     * The calls in flight. Its toList copies them in one step: the cancel path copies while
     * streams end, and the library's toList (size, then the iterator) can fail in between.
     */
    class CallSet : CopyOnWriteArraySet<Call>() {
        fun toList(): List<Call> = ArrayList(this)
    }

    /** 内置工具表(名称/说明/参数 schema) */
    val toolRegistry: List<ToolSpec> get() = ToolExecutor.TOOLS

    // 服务端拒绝直发视频/音频后记下 "providerId|model", 之后改发文本引用
    @Volatile var videoDirectDisabledKey: String? = null
    @Volatile var audioDirectDisabledKey: String? = null
    // 服务端拒绝 tools 参数后记下 "providerId|model", 之后不再发 tools
    @Volatile internal var toolsDegradedKey: String? = null

    // 流式超时阈值: 首包 / 无进展 / 总时长 / 等待提示
    @Volatile var tuneFirstContentMs = 90000L
    @Volatile var tuneStallMs = 120000L
    @Volatile var tuneMaxStreamMs = 600000L
    @Volatile var tuneWaitNoticeMs = 30000L

    /** ask_user: (问题, 选项, 允许自定义) → 回答; 由聊天页设置 */
    @Volatile var onAskUser: ((String, ArrayList<String>, Boolean) -> String?)? = null

    // 浏览器桥: 由聊天页 setupBrowserControllers 设置, 未设置时 browser 工具报"浏览器桥接未初始化"
    @Volatile var onOpenBrowser: ((String) -> String)? = null
    @Volatile var onBrowserScan: (() -> String)? = null
    @Volatile var onBrowserText: (() -> String)? = null
    @Volatile var onBrowserClose: (() -> String)? = null
    @Volatile var onBrowserScroll: ((Int) -> String)? = null
    @Volatile var onBrowserClick: ((Int) -> String)? = null
    @Volatile var onBrowserType: ((Int, String) -> String)? = null
    @Volatile var onBrowserUpload: ((Int, String) -> String)? = null
    @Volatile var onBrowserClear: ((Boolean) -> String)? = null
    @Volatile var onBrowserTakeover: ((Boolean) -> String)? = null
    @Volatile var onBrowserSaveCookies: ((String) -> String?)? = null

    enum class CancelReason { NONE, USER_STOP, STALL_TIMEOUT, SESSION_SWITCH }

    enum class ProbeVerdict { OK, TOTAL_DURATION_EXCEEDED, NO_PROGRESS_TIMEOUT, FIRST_CONTENT_TIMEOUT }

    /** 一轮对话的回调; chat 在调用线程上同步回调。 */
    interface Callback {
        fun onDelta(text: String)
        fun onDone(reply: String)
        fun onError(msg: String)
        fun onTool(name: String, arg: String)
        fun onThinkingStart()
        fun onThinkingDelta(text: String)
        fun onThinkingEnd()
        fun onToolResult(name: String, out: String) {}
        /** 工具参数仍在流式生成中: 已收到 argsChars 个字符 */
        fun onToolPending(name: String, argsChars: Int) {}
    }

    /**
     * 发给模型的附件。base64 为空且 stored=true 时只注入 att:// 引用; source 为来源文件名
     * (如 PDF 页图的原 PDF 名); voice 标记录音附件(现有调用方都传 false)。
     */
    data class Attachment(
        val mime: String,
        val base64: String,
        val name: String,
        val text: String?,
        val voice: Boolean,
        val source: String?,
        val stored: Boolean = false,
    )

    /** 工具规格: params 为 JSON Schema 文本 */
    data class ToolSpec(val name: String, val desc: String, val params: String)

    /**
     * 一次流式请求的结果。accumulated 为本轮可见正文; toolCalls 为 (名称, 参数JSON);
     * dsmlRaw 非空表示工具调用以文本形式出现在正文里(无原生 id); restartWith 非空表示作答前
     * 需先核对的记忆文本。
     */
    class StreamResult(
        val accumulated: String,
        val toolCalls: List<Pair<String, String>> = emptyList(),
        val interrupted: Boolean = false,
        val dsmlRaw: String? = null,
        val restartWith: String? = null,
        private val ids: List<String> = emptyList(),
    ) {
        fun idAt(i: Int): String? = ids.getOrNull(i)?.takeIf { it.isNotBlank() }
    }

    /** 服务端不接受 tools 参数: 降级后重试 */
    class NoToolsException(message: String) : Exception(message)

    /** 服务端拒绝直发的视频/音频: 改文本引用后重试 */
    class VideoDirectRejectedException(message: String) : Exception(message)

    /** 连接/网络失败(未收到正文): 可重试 */
    class RetryableException(message: String) : Exception(message)

    /** 流式超时: stage 为超时类别, partial 为已收到的正文 */
    class StallTimeoutException(val stage: String, val partial: String) :
        Exception("上游响应超时($stage)")

    /** 用户取消: partial 为本轮已收到的正文 */
    class CancelWithPartial(val partial: String) : Exception("cancelled") {
        companion object {
            /** 拼接此前各轮正文与本轮残余, 本轮残余已包含在前者末尾时不重复 */
            fun merge(a: String, b: String): String = when {
                b.isBlank() -> a
                a.isBlank() -> b
                a.endsWith(b) -> a
                else -> a + b
            }
        }
    }

    /** 一次流式请求的进度, 由读流线程写、看门狗读 */
    internal class StreamWatch(val call: Call) {
        val startedAt = System.currentTimeMillis()
        @Volatile var lastProgressAt = startedAt
        @Volatile var hasContent = false
        @Volatile var done = false
        @Volatile var verdict = ProbeVerdict.OK
        @Volatile var noticed = false
    }

    /**
     * 流式看门狗(TargetRunnable kind 5 在独立线程上运行): ref.element 为 StreamWatch。每 500ms
     * 按 probeVerdict 判定一次, 超时则记下判定并取消请求; 读流线程据此抛 StallTimeoutException。
     */
    @JvmStatic
    fun runEngineTask(ref: Ref.ObjectRef<Any?>) {
        val w = ref.element as? StreamWatch ?: return
        while (!w.done) {
            try {
                Thread.sleep(500)
            } catch (_: InterruptedException) {
                return
            }
            if (w.done) return
            val now = System.currentTimeMillis()
            val idle = now - w.lastProgressAt
            if (!w.noticed && !w.hasContent && idle >= tuneWaitNoticeMs) {
                w.noticed = true
                ChatProbe.note("waiting first content ${idle}ms")
                LogStore.w("main", "等待上游首包已 ${idle / 1000}s")
            }
            val v = probeVerdict(now - w.startedAt, idle, w.hasContent, tuneFirstContentMs, tuneStallMs, tuneMaxStreamMs)
            if (v != ProbeVerdict.OK) {
                w.verdict = v
                runCatching { w.call.cancel() }
                return
            }
        }
    }
}
