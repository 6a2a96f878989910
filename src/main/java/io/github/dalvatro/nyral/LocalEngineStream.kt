/*
 * One streaming round against the current provider. streamOnce POSTs the messages to
 * ApiConfig.chatUrl() with the provider's auth headers and reads the SSE reply line by line:
 * native tool-call fragments go to a ToolCallAccumulator, reasoning fields and "思考:" lines go to
 * the thinking callbacks, and the visible text passes through a StreamSanitizer, which also
 * recovers tool calls written as text. A watchdog thread (TargetRunnable kind 5 →
 * LocalEngine.runEngineTask) cancels the call when probeVerdict reports a timeout. Failures are
 * mapped to the engine's exceptions: no response → RetryableException, refused tools or direct
 * media → NoToolsException / VideoDirectRejectedException (after recording the provider|model
 * key), timeout → StallTimeoutException, stop → CancelWithPartial, other HTTP errors → a plain
 * exception whose message carries the status. A break after some text returns interrupted=true.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import io.github.dalvatro.nyral.StreamSanitizerParseKt.extractBalancedJson
import kotlin.jvm.internal.Ref
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

// 读超时交给看门狗(probeVerdict), 这里只限连接与写
private val streamClient: OkHttpClient by lazy {
    // OkHttp treats a read timeout of 0 as none, so a silent stream leaves readUtf8Line blocked
    // until the watchdog cancels the call and the pending read throws. Connect is capped at 15 s
    // and write at 60 s, and the one lazily built client is shared by every round.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
}

/**
 * httpFailure lowercases the error text and checks it against these words, but only when that text
 * also mentions "tool" or "function". Any single word is enough to match.
 */
private val TOOL_FAIL_WORDS = listOf(
    "not support", "unsupported", "does not support", "not allowed", "not permitted",
    "unknown", "unrecognized", "extra_forbidden", "extra inputs",
)

// 接口不支持原生函数调用时, 追加到 system 的文本调用约定(由 StreamSanitizer 解析)
private const val TEXT_TOOL_RULE = "\n【工具调用方式】当前接口不支持原生函数调用。需要调用工具时, 单独输出一个块: " +
    "<tool_call>{\"name\":\"工具名\",\"arguments\":{参数JSON}}</tool_call>, 每个调用一个块; 输出后停止, 等待工具结果再继续。\n"

/**
 * Runs one request and either returns a StreamResult or throws one of the engine's exceptions.
 * After reading stops, the outcome is chosen in a fixed order: cancel, then the watchdog verdict,
 * then the answer-gate stop, then an interrupted stream, then native tool calls, then text-form
 * calls, then plain text.
 */
fun LocalEngine.streamOnce(
    context: Context,
    messages: JSONArray,
    cb: LocalEngine.Callback,
    answerGate: () -> String?,
    hotLoaded: MutableSet<String>,
    noTools: Boolean = false,
    taskId: Long = 0L,
): LocalEngine.StreamResult {
    val pid = ApiConfig.providerId()
    val model = ApiConfig.model()
    // This has the same "providerId|model" form that toolsDegradedNow compares against, and
    // httpFailure stores it as the refusal key.
    val pairKey = "$pid|$model"
    val degraded = toolsDegradedNow()
    // With noTools or a degraded pair, no "tools" field is sent. Only the degraded case without
    // noTools also gets TEXT_TOOL_RULE appended to the system message.
    val specs = if (noTools || degraded) emptyList() else sentTools(context, hotLoaded)
    // include_usage asks the server for a usage chunk, which the read loop passes to recordUsage.
    val body = JSONObject()
        .put("model", model)
        .put("messages", if (degraded && !noTools) withSystemSuffix(messages, TEXT_TOOL_RULE) else messages)
        .put("stream", true)
        .put("stream_options", JSONObject().put("include_usage", true))
    // When the list is empty the field is left out, and httpFailure then gets toolsSent=false, so
    // it cannot degrade this pair.
    if (specs.isNotEmpty()) {
        body.put("tools", JSONArray().apply { specs.forEach { put(toolJson(it)) } })
    }
    // 思考强度: auto 不发; off/on 用 thinking 开关; 档位用 reasoning_effort
    when (val effort = ApiConfig.thinkingEffortOf(pid)) {
        "off" -> body.put("thinking", JSONObject().put("type", "disabled"))
        "on" -> body.put("thinking", JSONObject().put("type", "enabled"))
        "low", "medium", "high" -> body.put("reasoning_effort", effort)
    }
    // header() replaces any earlier value with the same name, so provider auth headers are applied
    // after Accept.
    val req = Request.Builder()
        .url(ApiConfig.chatUrl())
        .header("Accept", "text/event-stream")
        .apply { ApiConfig.authHeaders().forEach { (k, v) -> header(k, v) } }
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    val call = streamClient.newCall(req)
    // The call is registered before the watchdog starts so a cancel request can reach it. The
    // finally block clears activeCall only if it still points at this call.
    activeCall = call
    activeCalls.add(call)
    val watch = LocalEngine.StreamWatch(call)
    // The daemon watchdog polls the StreamWatch until watch.done is set in finally, and it never
    // keeps the process alive on its own.
    Thread(TargetRunnable(5, Ref.ObjectRef<Any?>().apply { element = watch }), "nyral-stream-watch")
        .apply { isDaemon = true }.start()
    ChatProbe.begin(pid, model, taskId, specs.size)

    val acc = ToolCallAccumulator()
    val pending = PendingProgressGate()
    // The known names combine built-in tools and MCP tools. The parser hands them to the sanitizer
    // as extraShell.
    val round = RoundParser(cb, answerGate, (toolRegistry.map { it.name } + McpClientManager.specEntries().map { it.first }).toSet())
    // sawDone, sawFinish and broken together decide whether the stream counts as interrupted once
    // reading stops.
    var sawDone = false
    var sawFinish = false
    var broken: IOException? = null
    try {
        // execute blocks until the response headers arrive. A failure this early has no partial
        // text, so cancel and timeout results carry "".
        val resp = try {
            call.execute()
        } catch (e: IOException) {
            if (cancelRequested) throw LocalEngine.CancelWithPartial("")
            if (watch.verdict != LocalEngine.ProbeVerdict.OK) throw LocalEngine.StallTimeoutException(stageOf(watch.verdict), "")
            throw LocalEngine.RetryableException("连接上游失败: ${e.message ?: e.javaClass.simpleName}")
        }
        resp.use {
            if (!resp.isSuccessful) {
                val text = try { resp.body?.string().orEmpty() } catch (_: Exception) { "" }
                // The body is read once for the message. If that read fails, the error is mapped
                // using empty text.
                throw httpFailure(resp.code, text, messages, specs.isNotEmpty(), pairKey)
            }
            // A missing body falls into the generic catch below and is rethrown unless a cancel or
            // timeout is pending.
            val src = resp.body?.source() ?: throw IOException("empty body")
            while (true) {
                if (cancelRequested) break
                val line = try {
                    // A null line means the server closed the stream, which breaks the loop
                    // without setting broken. Completeness is then judged by sawDone and
                    // sawFinish.
                    src.readUtf8Line()
                } catch (e: IOException) {
                    // A read failure is recorded rather than thrown, so text received so far can
                    // still come back as an interrupted result.
                    broken = e
                    break
                } ?: break
                // Blank lines, "event:" lines and SSE comment lines are skipped.
                if (!line.startsWith("data:")) continue
                val payload = line.substring(5).trim()
                if (payload == "[DONE]") { sawDone = true; break }
                // Payloads that are not valid JSON are skipped silently and do not count as
                // progress.
                val obj = try { JSONObject(payload) } catch (_: Exception) { continue }
                // An in-stream error object aborts the round as a plain exception. Its message
                // falls back to the first 300 characters of the error JSON.
                obj.optJSONObject("error")?.let { err ->
                    throw Exception("上游错误: ${err.optString("message").ifBlank { err.toString().take(300) }}")
                }
                // Usage is recorded before the choices check, because a usage-only chunk with
                // empty choices is then skipped by the next line.
                obj.optJSONObject("usage")?.let { recordUsage(context, it, taskId) }
                val choice = obj.optJSONArray("choices")?.optJSONObject(0) ?: continue
                if (!choice.isNull("finish_reason")) sawFinish = true
                val delta = choice.optJSONObject("delta") ?: continue
                // Only chunks that carry a delta reset the stall timer, so usage or finish-only
                // chunks do not count as progress.
                watch.lastProgressAt = System.currentTimeMillis()
                // optNonNull returns null for a missing key or a JSON null, so a null field is
                // never read as text. reasoning_content wins over reasoning.
                val reasoning = delta.optNonNull("reasoning_content") ?: delta.optNonNull("reasoning")
                if (!reasoning.isNullOrEmpty()) {
                    watch.hasContent = true
                    round.reasoning(reasoning)
                }
                val routed = acc.onStreamDelta(delta)
                // Native tool fragments close any open thinking and mark the round so the answer
                // gate is never asked. onToolPending is throttled by PendingProgressGate.
                if (routed.hasToolCalls) {
                    watch.hasContent = true
                    round.nativeCalls = true
                    round.endThinking()
                    val n = acc.totalArgBytes()
                    if (pending.shouldReport(n, System.currentTimeMillis())) cb.onToolPending(acc.firstNonBlankName(), n)
                }
                if (routed.content.isNotEmpty()) {
                    watch.hasContent = true
                    round.content(routed.content)
                    ChatProbe.progress(round.visible.length)
                    // round.stop is set only by the answer gate, and it ends reading at once.
                    if (round.stop) break
                }
            }
        }
    } catch (e: LocalEngine.CancelWithPartial) {
        throw e
    } catch (e: LocalEngine.StallTimeoutException) {
        throw e
    } catch (e: Exception) {
        // 取消/超时导致的读流异常, 按取消/超时收口
        if (cancelRequested) throw LocalEngine.CancelWithPartial(round.finish(eof = false))
        if (watch.verdict != LocalEngine.ProbeVerdict.OK) throw LocalEngine.StallTimeoutException(stageOf(watch.verdict), round.finish(eof = false))
        ChatProbe.end("error: ${e.message}")
        throw e
    } finally {
        // Setting done lets the watchdog exit at its next 500 ms wake-up.
        watch.done = true
        activeCalls.remove(call)
        if (activeCall === call) activeCall = null
    }

    // The loop saw the cancel flag and broke out. The call is cancelled so the server stops
    // sending.
    if (cancelRequested) {
        call.cancel()
        ChatProbe.end("cancel")
        throw LocalEngine.CancelWithPartial(round.finish(eof = false))
    }
    // The watchdog cancelled the call, and the failed read only set broken, so the round is
    // reported as a timeout.
    if (watch.verdict != LocalEngine.ProbeVerdict.OK) {
        ChatProbe.end("stall ${watch.verdict}")
        throw LocalEngine.StallTimeoutException(stageOf(watch.verdict), round.finish(eof = false))
    }
    if (round.stop) {
        // 作答前记忆核对: 中止本轮, 带记忆重开
        call.cancel()
        ChatProbe.end("restart")
        return LocalEngine.StreamResult(round.finish(eof = false), restartWith = round.gateText)
    }
    // 流在 [DONE]/finish_reason 之前断开
    val interrupted = broken != null || (!sawDone && !sawFinish)
    // Only a complete stream gets the sanitizer's end-of-stream flush. Otherwise its held tail is
    // dropped through flushAbortTail.
    val visible = round.finish(eof = !interrupted)
    if (interrupted) {
        Log.w("Nyral", "stream interrupted visible=${visible.length}: ${broken?.message}")
        ChatProbe.end("interrupted")
        // With no visible text the round is retried. With some text it is returned as partial, and
        // any tool calls are discarded.
        if (visible.isBlank()) throw LocalEngine.RetryableException("网络连接中断: ${broken?.message ?: "上游未返回完整内容"}")
        return LocalEngine.StreamResult(visible, interrupted = true)
    }

    // Names and ids are drained in the same order, so StreamResult.idAt(i) matches the i-th call.
    val native = acc.drain()
    ChatProbe.end("ok", native.size + round.textCalls.size)
    // Native calls take precedence: if both kinds appeared, the text-form calls are dropped.
    if (native.isNotEmpty()) {
        return LocalEngine.StreamResult(
            visible,
            native.map { normalizeToolName(it.name).let { n -> n to normalizeArgs(n, it.args) } },
            ids = native.map { it.id },
        )
    }
    // Text-form calls have no ids. dsmlRaw holds one "name args" line per call, as written by
    // addTextCall.
    if (round.textCalls.isNotEmpty()) {
        return LocalEngine.StreamResult(
            visible,
            round.textCalls.map { (name, args) -> normalizeToolName(name).let { n -> n to normalizeArgs(n, args) } },
            dsmlRaw = round.dsml.toString(),
        )
    }
    return LocalEngine.StreamResult(visible)
}

/** 正文清理: 去掉混进正文的工具调用外壳与孤立的 </tool_call> 等闭合标签。 */
fun LocalEngine.scrubXmlLeak(s: String): String {
    // Empty input is returned unchanged without scrubbing.
    if (s.isEmpty()) return s
    val t = StreamSanitizer.scrubText(s)
    // The close-shell pattern is removed after scrubText, so a closing tag left behind by that
    // pass is stripped as well.
    return StreamSanitizer.CLOSE_SHELL_RE.replace(t, "")
}

/** 当前 provider|model 是否已因不支持 tools 而降级为文本调用。 */
fun LocalEngine.toolsDegradedNow(): Boolean =
    toolsDegradedKey != null && toolsDegradedKey == ApiConfig.providerId() + "|" + ApiConfig.model()

// 本轮随请求发送的工具: 常驻工具 + 已经 tool_detail 激活的(含 MCP)
private fun LocalEngine.sentTools(context: Context, hotLoaded: Set<String>): List<LocalEngine.ToolSpec> {
    val available = hotToolIndex(context).map { it.first }.toSet()
    // A built-in tool is sent only if hotToolIndex lists it and it is resident or was activated
    // this session.
    val builtin = toolRegistry.filter { it.name in available && (it.name in ToolExecutor.RESIDENT || it.name in hotLoaded) }
    // MCP tools are filtered only by hotLoaded, not by hotToolIndex.
    val mcp = McpClientManager.specEntries().filter { it.first in hotLoaded }
        .map { (name, desc, schema) -> LocalEngine.ToolSpec(name, desc, schema) }
    return builtin + mcp
}

private fun toolJson(t: LocalEngine.ToolSpec): JSONObject {
    // A schema that fails to parse is replaced by an empty object schema, so the request stays
    // well-formed.
    val params = try { JSONObject(t.params) } catch (_: Exception) { JSONObject().put("type", "object").put("properties", JSONObject()) }
    return JSONObject().put("type", "function").put(
        "function", JSONObject().put("name", t.name).put("description", t.desc).put("parameters", params)
    )
}

// 复制消息数组, 仅给 system 消息追加一段文字
private fun withSystemSuffix(messages: JSONArray, suffix: String): JSONArray {
    val out = JSONArray()
    for (i in 0 until messages.length()) {
        val m = messages.opt(i)
        // Only a system message at index 0 gets the suffix. The JSON round-trip copies it so the
        // caller's array is not changed.
        if (i == 0 && m is JSONObject && m.optString("role") == "system") {
            out.put(JSONObject(m.toString()).put("content", m.optString("content") + suffix))
        } else out.put(m)
    }
    return out
}

/**
 * Gives the stage label for StallTimeoutException. Callers only reach it with a non-OK verdict, so
 * "ok" does not appear there.
 */
private fun stageOf(v: LocalEngine.ProbeVerdict): String = when (v) {
    LocalEngine.ProbeVerdict.FIRST_CONTENT_TIMEOUT -> "first_content"
    LocalEngine.ProbeVerdict.NO_PROGRESS_TIMEOUT -> "no_progress"
    LocalEngine.ProbeVerdict.TOTAL_DURATION_EXCEEDED -> "total"
    LocalEngine.ProbeVerdict.OK -> "ok"
}

private fun JSONObject.optNonNull(key: String): String? = if (isNull(key)) null else optString(key)

// 用量计入 TokenStore: 前台轮次记到当前会话, 定时任务不记会话
private fun recordUsage(context: Context, u: JSONObject, taskId: Long) {
    val prompt = u.optLong("prompt_tokens", 0L)
    val completion = u.optLong("completion_tokens", 0L)
    // Chunks reporting no tokens are ignored. A failure inside TokenStore is swallowed so usage
    // never breaks the stream.
    if (prompt <= 0L && completion <= 0L) return
    // taskId 0 marks a foreground round, which is charged to the current session. Other task ids
    // are recorded with no session.
    val session = if (taskId == 0L) MainActivity.instance?.currentSessionId else null
    runCatching { TokenStore.record(context, prompt, completion, session) }
    ChatProbe.usage(prompt, completion)
}

/**
 * Maps an HTTP error to the engine's exceptions. A refusal of tools or of direct media is taken
 * only once per provider|model, so a second refusal surfaces as a plain error instead of looping.
 */
private fun LocalEngine.httpFailure(code: Int, text: String, messages: JSONArray, toolsSent: Boolean, pairKey: String): Exception {
    // The message comes from error.message, then a top-level message, then the first 300
    // characters of the raw body.
    val msg = try {
        val o = JSONObject(text)
        o.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: o.optString("message").takeIf { it.isNotBlank() } ?: text.take(300)
    } catch (_: Exception) { text.take(300) }
    val low = (msg + " " + text.take(1000)).lowercase()
    ChatProbe.end("http $code")
    LogStore.w("main", "chat HTTP $code: ${msg.take(200)}")
    // Only 400–422 can trigger a downgrade. For example, a 400 saying tools are unsupported, with
    // tools sent, sets toolsDegradedKey and asks for a retry; a repeat for the same pair falls
    // through.
    if (code in 400..422) {
        if (toolsSent && toolsDegradedKey != pairKey && ("tool" in low || "function" in low) && TOOL_FAIL_WORDS.any { it in low }) {
            toolsDegradedKey = pairKey
            return LocalEngine.NoToolsException("HTTP $code: $msg")
        }
        // The video downgrade also needs a video part in the request, so an error that merely
        // mentions video with none sent stays a plain error.
        if ("video" in low && videoDirectDisabledKey != pairKey && hasVideoPart(messages)) {
            videoDirectDisabledKey = pairKey
            return LocalEngine.VideoDirectRejectedException("HTTP $code: $msg")
        }
        if ("audio" in low && audioDirectDisabledKey != pairKey && hasAudioPart(messages)) {
            audioDirectDisabledKey = pairKey
            // Audio refusals reuse VideoDirectRejectedException. The "audio" prefix in the message
            // tells them apart.
            return LocalEngine.VideoDirectRejectedException("audio HTTP $code: $msg")
        }
    }
    // Only gateway-type statuses are retried. Other codes, including unmatched 400–422 errors,
    // become plain exceptions.
    if (code in 502..504) return LocalEngine.RetryableException("HTTP $code: $msg")
    return Exception("HTTP $code: $msg")
}

/**
 * Splits one round's content stream. At each line start it holds back the first few characters
 * until it can tell a protocol line ("思考:", "答案:", "TOOL:") from ordinary text: thinking lines
 * go to the thinking callbacks, "答案:" is dropped, a "TOOL:" line becomes a text-form call, and
 * everything else flows through the sanitizer to onDelta. Before the first visible text of a round
 * without native calls it asks the answer gate once; a non-null answer stops the round.
 */
private class RoundParser(
    private val cb: LocalEngine.Callback,
    private val gate: () -> String?,
    toolNames: Set<String>,
) {
    /**
     * This holds only what the sanitizer emitted as content, and it is the text finish returns.
     */
    val visible = StringBuilder()
    val textCalls = ArrayList<Pair<String, String>>()
    val dsml = StringBuilder()
    /**
     * streamOnce sets this flag on the first native fragment, which keeps the answer gate from
     * being asked.
     */
    var nativeCalls = false
    var stop = false
    var gateText: String? = null

    /**
     * The answer gate is asked at most once per round.
     */
    private var gateAsked = false
    private var thinking = false
    private var mode = LINE_START
    private var skipSpace = false
    /**
     * This holds line-start characters until prefixOf can classify them, and it survives across
     * content() calls.
     */
    private val head = StringBuilder()
    private val toolLine = StringBuilder()
    /**
     * pendC and pendT batch content and thinking within one chunk. They are flushed at mode
     * switches and at the end of each chunk.
     */
    private val pendC = StringBuilder()
    private val pendT = StringBuilder()
    private var finished = false

    private val san = StreamSanitizer { d ->
        when (d) {
            is Delta.Content -> if (d.text.isNotEmpty()) { visible.append(d.text); cb.onDelta(d.text) }
            is Delta.ToolCall -> addTextCall(d.name, d.args)
            is Delta.Thinking -> if (d.text.isNotEmpty()) { startThinking(); cb.onThinkingDelta(d.text) }
            is Delta.LeakDropped -> Log.w("Nyral", "stream leak dropped (${d.reason}): ${d.raw.take(80)}")
            is Delta.NeedRetry -> Log.w("Nyral", "stream block truncated: ${d.reason}")
        }
    }.apply { extraShell = toolNames }

    fun reasoning(s: String) {
        // Pending content is flushed first so the callbacks see text and reasoning in arrival
        // order.
        flushC()
        pendT.append(s)
        flushT()
    }

    fun content(s: String) {
        for (c in s) {
            if (stop) return
            when (mode) {
                LINE_START -> {
                    // A held partial marker such as "思" followed by a newline is emitted as
                    // content. Blank lines stay inside thinking, and before any content they are
                    // dropped.
                    if (c == '\n') {
                        val h = head.toString(); head.setLength(0)
                        if (h.isNotBlank()) { flushT(); pendC.append(h).append('\n') }
                        else if (thinking) pendT.append('\n')
                        else if (visible.isNotEmpty() || pendC.isNotEmpty()) pendC.append(h).append('\n')
                        continue
                    }
                    head.append(c)
                    // Leading whitespace stays in head for output but is trimmed for matching, and
                    // a whitespace-only head keeps waiting.
                    val t = head.trimStart().toString()
                    if (t.isEmpty()) continue
                    when (prefixOf(t)) {
                        PARTIAL -> {}
                        // The marker and its leading whitespace are discarded, and the rest of the
                        // line goes to thinking.
                        THINK -> { flushC(); mode = THINK_LINE; skipSpace = true; head.setLength(0) }
                        ANSWER -> { flushT(); endThinking(); mode = CONTENT_LINE; skipSpace = true; head.setLength(0) }
                        TOOL -> { flushT(); flushC(); mode = TOOL_LINE; toolLine.setLength(0); head.setLength(0) }
                        else -> { flushT(); mode = CONTENT_LINE; skipSpace = false; pendC.append(head); head.setLength(0) }
                    }
                }
                CONTENT_LINE -> {
                    // This also skips the ideographic space U+3000 that can follow a full-width
                    // colon.
                    if (skipSpace && (c == ' ' || c == '\u3000')) continue
                    skipSpace = false
                    pendC.append(c)
                    if (c == '\n') mode = LINE_START
                }
                THINK_LINE -> {
                    if (skipSpace && (c == ' ' || c == '\u3000')) continue
                    skipSpace = false
                    pendT.append(c)
                    if (c == '\n') mode = LINE_START
                }
                // Tool lines are buffered whole and parsed only at the newline or in finish.
                TOOL_LINE -> if (c == '\n') { parseToolLine(); mode = LINE_START } else toolLine.append(c)
            }
        }
        // Thinking is flushed before content, and a held head stays held for the next chunk.
        flushT()
        flushC()
    }

    /** 收尾: 放出积压的行首字符, 冲刷净化器, 返回本轮可见正文。可重复调用。 */
    fun finish(eof: Boolean): String {
        if (finished) return visible.toString()
        finished = true
        // After a gate stop, held text is not released, so nothing more reaches onDelta.
        if (!stop) {
            if (mode == TOOL_LINE) parseToolLine()
            if (head.isNotEmpty()) { pendC.append(head); head.setLength(0) }
            flushT()
            flushC()
        }
        // Any path other than a clean, unstopped end drops the sanitizer's held tail into a
        // throwaway buffer.
        if (eof && !stop) san.flushEof() else san.flushAbortTail(StringBuilder())
        endThinking()
        return visible.toString()
    }

    fun endThinking() {
        if (thinking) { thinking = false; cb.onThinkingEnd() }
    }

    private fun startThinking() {
        if (!thinking) { thinking = true; cb.onThinkingStart() }
    }

    private fun flushT() {
        if (pendT.isEmpty()) return
        val s = pendT.toString(); pendT.setLength(0)
        startThinking()
        cb.onThinkingDelta(s)
    }

    private fun flushC() {
        if (pendC.isEmpty() || stop) return
        val s = pendC.toString(); pendC.setLength(0)
        if (s.isNotBlank()) {
            // The gate runs just before the first non-blank content, and only if the round has
            // made no tool calls yet. A gate exception counts as null.
            if (!gateAsked && !nativeCalls && textCalls.isEmpty()) {
                gateAsked = true
                val g = try { gate() } catch (e: Exception) { Log.w("Nyral", "answer gate failed", e); null }
                // The pending text is discarded rather than fed, so the visible reply stays at
                // what was already sent.
                if (g != null) { gateText = g; stop = true; return }
            }
            endThinking()
        }
        san.feed(s)
    }

    // "TOOL: 名称 {参数}" 形式的文本调用
    private fun parseToolLine() {
        val t = toolLine.toString().trim(); toolLine.setLength(0)
        // A line with no valid name is dropped. The name starts with a letter or underscore and
        // may contain dots and hyphens.
        val name = Regex("^[A-Za-z_][\\w.\\-]*").find(t)?.value ?: return
        // When extractBalancedJson finds nothing in the rest of the line, the call gets "{}".
        val args = extractBalancedJson(san, t.substring(name.length)) ?: "{}"
        addTextCall(name, args)
    }

    private fun addTextCall(name: String, args: String) {
        textCalls.add(name to args)
        dsml.append(name).append(' ').append(args).append('\n')
    }

    companion object {
        const val LINE_START = 0
        const val CONTENT_LINE = 1
        const val THINK_LINE = 2
        const val TOOL_LINE = 3

        const val NONE = 0
        const val PARTIAL = 1
        const val THINK = 2
        const val ANSWER = 3
        const val TOOL = 4

        /**
         * Both ASCII and full-width colons are accepted for each marker.
         */
        private val PREFIXES = listOf(
            "思考:" to THINK, "思考：" to THINK, "答案:" to ANSWER, "答案：" to ANSWER, "TOOL:" to TOOL, "TOOL：" to TOOL,
        )

        fun prefixOf(t: String): Int {
            for ((p, k) in PREFIXES) if (t.startsWith(p)) return k
            // For example, "TO" is PARTIAL because "TOOL:" starts with it, while "TOOLS" is NONE
            // and flows out as content.
            return if (PREFIXES.any { it.first.startsWith(t) }) PARTIAL else NONE
        }
    }
}
