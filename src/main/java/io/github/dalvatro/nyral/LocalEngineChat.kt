/*
 * Runs one chat turn against the configured remote model and streams the result to a callback.
 * `chat` serializes turns on `chatLock`, resets the cancel state and hands off to `chatImpl`.
 * `chatImpl` builds the route messages, then loops over model rounds: it executes any tool calls,
 * feeds their results and media back into `messages`, and repeats until a plain answer, a cancel,
 * a stall timeout or an error ends the turn. Text from every round accumulates in one `partial`
 * buffer, and every exit hands that buffer to `onDone` through `scrubXmlLeak`. Tool-call ids are
 * built the same way in `buildAssistantToolMessage` and in the tool-result loop, so each result
 * pairs with its call.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import io.github.dalvatro.nyral.StreamPipelineKt.appendSanitizedStreamRound
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.LinkedHashSet

/**
 * Builds the assistant message that precedes native tool results. Each call takes its streamed id
 * by position, or falls back to "call_<name>_<index>". For example, a second call to read_file
 * with no streamed id becomes call_read_file_1. The content field is always present: blank
 * streamed text becomes "" and other text is trimmed and capped.
 */
@Throws(JSONException::class)
fun LocalEngine.buildAssistantToolMessage(
    res: LocalEngine.StreamResult,
    toolCalls: List<Pair<String, String>>,
): JSONObject {
    val calls = JSONArray()
    val accumulated = res.accumulated
    var i = 0
    for ((name, args) in toolCalls) {
        // 流里没带 id 时按 名字+序号 补一个
        val id = res.idAt(i) ?: "call_${name}_$i"
        calls.put(
            JSONObject().put("id", id).put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", args))
        )
        // The counter must advance once per call so that `idAt(i)` and the fallback index stay
        // aligned with the order of the list.
        i++
    }
    val content = if (accumulated.isBlank()) "" else capOut(accumulated.trimEnd())
    return JSONObject().put("role", "assistant").put("content", content).put("tool_calls", calls)
}

fun LocalEngine.chat(
    context: Context,
    history: String,
    cb: LocalEngine.Callback,
    attachments: List<LocalEngine.Attachment> = emptyList(),
    silent: Boolean = false,
    allowTools: Set<String> = emptySet(),
    taskId: Long = 0L,
) {
    // Only one turn per engine runs at a time. A caller blocks here until the previous turn has
    // returned through one of `chatImpl`'s exits.
    synchronized(chatLock) {
        // Silent turns leave the speaker's turn state untouched.
        if (!silent) {
            VoiceSpeaker.newTurn()
        }
        // The cancel flags are reset inside the lock, so a cancel aimed at the previous turn
        // cannot end this one.
        cancelRequested = false
        cancelReason = LocalEngine.CancelReason.NONE
        Log.i(
            "LocalEngine",
            "chat 开始 taskId=$taskId silent=$silent tools=${allowTools.size} attachments=${attachments.size} history=${history.length} 字符"
        )
        chatImpl(context, history, cb, attachments, silent, allowTools, taskId)
    }
}

/**
 * The outer loop is one attempt: messages are rebuilt from `history` each time. The inner loop is
 * one model round. The exception handlers decide whether to start a new attempt or to finish.
 * Default arguments matter only for direct internal callers, because `chat` always passes every
 * value.
 */
internal fun LocalEngine.chatImpl(
    context: Context,
    history: String,
    cb: LocalEngine.Callback,
    attachments: List<LocalEngine.Attachment> = emptyList(),
    silent: Boolean = false,
    allowTools: Set<String> = emptySet(),
    taskId: Long = 0L,
) {
    // 多轮累计的已输出正文, 各收口路径都从这里取
    val partial = StringBuilder()
    // 模式记忆:入口算本次任务签名。命中历史"同类且成功"→注入成熟序列.
    val taskSig = PatternStore.signatureOf(PatternStore.lastUserText(history))
    // Hint rule: a hint is injected only with at least two successes and more successes than
    // failures. With ok=2 and fail=1 the hint is injected; with ok=2 and fail=2 it is not.
    // `bumpHit` runs only when the hint is used.
    val patternHint: String? = run {
        val mem = PatternStore.match(context, taskSig)
        if (mem != null && mem.okCount >= 2 && mem.okCount > mem.failCount) {
            PatternStore.bumpHit(context, taskSig)
            "\n【历史同类任务经验】此前同类任务用工具序列 ${mem.toolSeq.joinToString(" → ")} 成功完成过。" +
                "若本次任务性质相同, 可优先复用该序列减少无效探索; 若已能直接回答也可直接回答, 不必强行调用工具。\n"
        } else null
    }
    // This set is declared outside the retry loop, so tools from failed attempts are still
    // reported to `PatternStore` at the end.
    val toolsUsed = LinkedHashSet<String>()   // 本次用过的工具, 收口时交给 PatternStore 记录
    // The same counter is shared by stream-interruption resumes and by retryable exceptions. Both
    // give up once it reaches 3, so earlier failures of either kind shorten the allowance for the
    // other.
    var retry = 0
    while (true) {
        try {
            // Each attempt regenerates its reply from the original history.
            partial.setLength(0)
            McpClientManager.ensureLoaded(context)
            // A blank key is accepted only for a local model. That case then ends at the next
            // check, so neither path reaches the network.
            if (ApiConfig.apiKey().isBlank() && !ApiConfig.isCurrentLocal()) {
                cb.onError(if (ApiConfig.loadFailed) "模型配置读取失败(密钥库异常), 请到「设置 → 模型配置」重新填写 API Key"
                           else "未配置 API Key, 请先到「设置 → 模型配置」填写")
                return
            }
            if (ApiConfig.isCurrentLocal()) {
                cb.onError("本地 GGUF 推理引擎待接入，请先在模型配置中切换回 API 模型")
                return
            }
            // Recall sees only the first 1500 characters of the history.
            val memoryRecall: String? = MemoryGate.recall(context, history.take(1500))
            var memoryInjected = memoryRecall != null
            // 入口未召回到记忆时, 作答前按最后一条用户消息再检索一次
            val answerGate: () -> String? = gate@{
                if (!memoryInjected) {
                    val query = MemoryGate.lastUserText(history)
                    val found = MemoryTools.search(context, query)
                    if (!found.isBlank() && !found.startsWith("记忆中暂无") && !found.startsWith("记忆检索失败")) {
                        memoryInjected = true
                        return@gate "【记忆参考】(可能相关,以对话为准):\n$found"
                    }
                }
                null
            }
            // 上次中断记忆: 取一次即清
            val interruptMemo = InterruptMemo.take(context)
            val messages = buildRouteMessages(
                context, history, attachments, memoryRecall, patternHint, interruptMemo
            )
            // `toolsSeen` and `hotLoaded` are per attempt: a retry starts with no duplicate
            // tracking and an empty hot-loaded set.
            val toolsSeen = LinkedHashSet<String>()
            val hotLoaded = LinkedHashSet<String>()
            var toolCount = 0
            var emptyNudged = false
            while (true) {
                // Cancellation is checked before each round, so a cancel that arrives between
                // rounds ends the turn with the text gathered so far.
                if (cancelRequested) {
                    cb.onDone(scrubXmlLeak(partial.toString()))
                    return
                }
                val r = streamOnce(context, messages, cb, answerGate, hotLoaded, taskId = taskId)
                // 中断恢复(自动续): 已收到部分进上下文, 新 user 消息要求续写, 指数退避
                if (r.interrupted && !r.accumulated.isBlank()) {
                    retry++
                    if (retry >= 3) {
                        // The reported length counts both the earlier rounds and the cut-off text.
                        InterruptMemo.record(context, "network", partial.length + r.accumulated.length, "retry_exhausted")
                        cb.onError("网络连接中断，已自动重试多次仍失败，请检查网络后重试")
                        return
                    }
                    // The cut-off text is kept in `partial` and also replayed as an assistant
                    // message, so the model continues from it instead of starting over.
                    partial.append(capOut(r.accumulated))
                    emitDelta(cb, "\n\n[网络中断，正在续跑…]")
                    messages.put(JSONObject().put("role", "assistant").put("content", capOut(r.accumulated.trimEnd())))
                    messages.put(JSONObject().put("role", "user").put("content", "你刚才的回答因网络中断未能完整输出。请严格从断点继续完整输出剩余内容，不要重复已输出的部分。"))
                    // Backoff is 1000 shl (retry-1): the first resume waits 1000 ms and the second
                    // waits 2000 ms. The third interruption returns above before it can sleep.
                    sleepCancellable(1000L shl (retry - 1))
                    continue
                }
                val toolCalls = r.toolCalls
                if (toolCalls.isNotEmpty()) {
                    // Text streamed before the tool calls stays in the final body.
                    appendSanitizedStreamRound(partial, capOut(r.accumulated))
                    // 工具调用已满 40 次: 不再执行, 改要求模型直接总结后收口
                    if (toolCount >= 40) {
                        Log.i("Nyral", "BudgetExhaustedSummary")
                        messages.put(JSONObject().put("role", "user").put("content", "工具调用预算已耗尽(已达 40 次上限)。请仅基于已获得的工具执行结果, 直接向用户输出最终答案总结。不要发起任何工具调用, 不要重复执行工具, 不要输出思考过程。"))
                        val summary = streamOnce(context, messages, cb, answerGate, hotLoaded, true, taskId).accumulated.trim()
                        if (summary.isBlank()) {
                            emitDelta(cb, "\n\n[工具预算已耗尽, 未能生成最终总结; 以上为已完成的执行结果]")
                        } else {
                            partial.append(capOut(summary))
                        }
                        PatternStore.record(context, taskSig, toolsUsed.toList(), true)
                        cb.onDone(scrubXmlLeak(partial.toString()))
                        return
                    }
                    val execResults = ArrayList<Pair<String, String>>()
                    val allowed = ToolCallPairer.allowedSubset(toolCalls, toolCount, 40)
                    // `toolCount` grows by the calls actually run, not by the calls requested, so
                    // the 40-check on the next round sees the executed total.
                    toolCount += allowed.size
                    val paramHelp = StringBuilder()
                    for ((index, call) in allowed.withIndex()) {
                        val (name, args) = call
                        // `drop(index)` includes the current call. The thrown empty partial is
                        // merged with `partial` in the `CancelWithPartial` handler below.
                        if (cancelRequested) {
                            // 取消时先补偿执行剩余里可保存产物的工具
                            salvageOnCancel(context, allowed.drop(index), cb, hotLoaded, silent, allowTools)
                            throw LocalEngine.CancelWithPartial("")
                        }
                        cb.onTool(name, args)
                        val out = ToolExecutor.execute(context, name, args, hotLoaded, silent, allowTools)
                        // A cancel that arrives during execution drops this result: `onToolResult`
                        // is not called and nothing is fed back to the model.
                        if (cancelRequested) {
                            throw LocalEngine.CancelWithPartial("")
                        }
                        cb.onToolResult(name, out)
                        execResults.add(name to out)
                        toolsUsed.add(name)
                        var help = ""
                        // 工具降级或同名工具重复调用时, 附上参数说明
                        if (toolsDegradedNow() || !toolsSeen.add(name)) {
                            val spec = toolRegistry.firstOrNull { it.name == name }
                            if (spec != null) {
                                help = "[参数说明:$name] ${spec.desc}\n参数格式: ${spec.params}"
                            } else {
                                val mcpSpec = McpClientManager.spec(name)
                                if (mcpSpec != null) {
                                    help = "[参数说明:${mcpSpec.first}] ${mcpSpec.second}\n参数格式(JSON Schema): ${mcpSpec.third}"
                                }
                            }
                        }
                        if (!help.isBlank()) {
                            paramHelp.append(help)
                            paramHelp.append("\n")
                        }
                    }
                    // Text-form tool calls have no ids to pair with, so each result is fed back as
                    // its own user message after a placeholder assistant message.
                    if (r.dsmlRaw != null) {
                        // 文本形式的工具调用: 结果以 user 消息回灌
                        messages.put(JSONObject().put("role", "assistant").put("content", "(已发起工具调用: ${toolCalls.joinToString(", ") { it.first }})"))
                        for ((name, out) in execResults) {
                            // Inline media is cut off from the marker onward so that base64 never
                            // enters the text history. The payload is injected separately below,
                            // depending on what the model can accept.
                            val shown = when (name) {
                                "audio_read" -> out.substringBefore(" AUDIO:data:")
                                "pdf_page", "image_view" -> out.substringBefore(" FRAME:data:image/jpeg;base64,")
                                else -> out
                            }
                            messages.put(JSONObject().put("role", "user").put("content", "[工具 $name 执行结果]\n" + capOut(wrapToolResult(name, shown))))
                        }
                    } else {
                        // The assistant message is built from `allowed`, not from `toolCalls`, so
                        // every tool message below has a matching call entry.
                        messages.put(buildAssistantToolMessage(r, allowed))
                        for ((index, result) in execResults.withIndex()) {
                            val (name, out) = result
                            // 与 buildAssistantToolMessage 的补 id 规则一致
                            val id = r.idAt(index) ?: "call_${name}_$index"
                            val shown = if (name == "pdf_page" || name == "image_view") {
                                out.substringBefore(" FRAME:data:image/jpeg;base64,")
                            } else if (name == "audio_read") {
                                out.substringBefore(" AUDIO:data:")
                            } else {
                                out
                            }
                            messages.put(JSONObject().put("role", "tool").put("tool_call_id", id).put("content", capOut(wrapToolResult(name, shown))))
                        }
                    }
                    // 工具读到的画面/音频按模型能力另行注入
                    val provider = ApiConfig.providerId()
                    val model = ApiConfig.model()
                    val canImage = ApiConfig.modelHasCap(provider, model, "image")
                    val canAudio = ApiConfig.modelHasCap(provider, model, "audio")
                    // Image tools always `continue` here, whether or not they carried a frame, so
                    // they never reach the audio branch.
                    for ((name, out) in execResults) {
                        if (name == "pdf_page" || name == "image_view") {
                            if (out.contains(" FRAME:data:image/jpeg;base64,")) {
                                if (canImage) {
                                    val b64 = out.substringAfter(" FRAME:data:image/jpeg;base64,").trim()
                                    val parts = JSONArray()
                                        .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64")))
                                        .put(JSONObject().put("type", "text").put("text", "（以上为工具读取的画面图，请结合查看后继续）"))
                                    messages.put(JSONObject().put("role", "user").put("content", parts))
                                } else {
                                    messages.put(JSONObject().put("role", "user").put("content", "（工具 $name 读取的画面图未能注入：当前模型 $model 不支持图片输入。请告知用户：当前模型无法识图，如需查看图片请切换到支持图片输入的模型，或使用 file_export 导出图片查看。）"))
                                }
                            }
                            continue
                        }
                        if (name != "audio_read") continue
                        if (!out.contains(" AUDIO:data:")) continue
                        if (!canAudio) {
                            messages.put(JSONObject().put("role", "user").put("content", "（工具 audio_read 读取的音频未能注入：当前模型 $model 不支持音频输入。请告知用户：当前模型无法听取音频，如需听取请切换到支持音频输入的模型，或使用 file_export 导出音频。）"))
                            continue
                        }
                        val audio = out.substringAfter(" AUDIO:data:").trim()
                        // `substringAfter` has already removed the marker. For
                        // "audio/x-m4a;base64,XYZ" this yields mime "audio/x-m4a", which is mapped
                        // to ("audio/mp4", "m4a") below.
                        val mime = audio.substringBefore(";base64,").removePrefix("data:")
                        val b64 = audio.substringAfter(";base64,")
                        // MIME 归一成 input_audio 认的格式名
                        val (audioMime, format) = when {
                            mime.startsWith("audio/wav") || mime.startsWith("audio/x-wav") || mime.startsWith("audio/wave") -> "audio/wav" to "wav"
                            mime.startsWith("audio/mpeg") || mime.startsWith("audio/mp3") -> "audio/mpeg" to "mp3"
                            mime.startsWith("audio/mp4") || mime.startsWith("audio/x-m4a") || mime.startsWith("audio/m4a") -> "audio/mp4" to "m4a"
                            mime.startsWith("audio/flac") || mime.startsWith("audio/x-flac") -> "audio/flac" to "flac"
                            mime.startsWith("audio/ogg") || mime.startsWith("audio/opus") -> "audio/ogg" to "ogg"
                            else -> mime to mime.removePrefix("audio/").substringBefore("+").substringBefore(";")
                        }
                        val parts = JSONArray()
                            .put(JSONObject().put("type", "input_audio").put("input_audio", JSONObject().put("data", "data:$audioMime;base64,$b64").put("format", format)))
                            .put(JSONObject().put("type", "text").put("text", "（以上为工具读取的音频，请结合听取后继续）"))
                        messages.put(JSONObject().put("role", "user").put("content", parts))
                    }
                    val helpText = if (paramHelp.isEmpty()) "" else "本工具参数说明:\n$paramHelp"
                    // Video parts are removed from `messages` once a tool round has run, so later
                    // rounds do not resend them.
                    val stripped = stripVideoParts(messages)
                    if (stripped > 0) {
                        Log.i("Nyral", "strip $stripped video_url part(s) after first round, follow-up via file_export")
                    }
                    // Parameter help, when present, is placed before the standard continue
                    // instruction in the same user message.
                    messages.put(JSONObject().put("role", "user").put("content", helpText + "已执行上述工具调用并返回结果。请根据结果继续: 若还需调用工具请继续发起 tool_calls; 若已能回答用户直接输出最终答案。"))
                    continue
                }
                // 作答前需核对记忆: 把本轮输出和记忆一并回灌后重开
                if (r.restartWith != null) {
                    // This is set before replaying, so `answerGate` will not inject memory a
                    // second time in this attempt.
                    memoryInjected = true
                    var content = capOut(r.accumulated.trimEnd())
                    if (content.isBlank()) {
                        // The placeholder keeps the assistant message non-empty when the model had
                        // produced nothing before the restart.
                        content = "（已进入作答阶段）"
                    }
                    messages.put(JSONObject().put("role", "assistant").put("content", content))
                    messages.put(JSONObject().put("role", "user").put("content", "你刚才正要作答。请核对以下可能与问题相关的记忆后再回答(如记忆与当前事实冲突, 以当前信息为准; 若确实无关可忽略):\n" + r.restartWith))
                    continue
                }
                // 空输出只催一次
                if (toolCalls.isEmpty() && r.accumulated.isBlank() && !emptyNudged) {
                    // The wording depends on whether any tool has run in this attempt.
                    val nudge = if (toolCount > 0) {
                        "你刚才没有输出任何内容。请直接根据工具返回结果回答用户, 如仍需调用工具请继续发起 tool_calls。"
                    } else {
                        "你刚才只输出了思考, 没有输出任何正文。请直接给出给用户看的回答, 不要只思考。"
                    }
                    messages.put(JSONObject().put("role", "user").put("content", nudge))
                    emptyNudged = true
                    continue
                }
                partial.append(capOut(r.accumulated))
                PatternStore.record(context, taskSig, toolsUsed.toList(), true)
                cb.onDone(scrubXmlLeak(partial.toString()))
                return
            }
        } catch (e: LocalEngine.NoToolsException) {
            Log.w("Nyral", "no-tools fallback retry (attempt=$retry)")
        } catch (e: LocalEngine.VideoDirectRejectedException) {
            Log.w("Nyral", "video direct rejected, fallback to file_export (attempt=$retry)")
        } catch (e: LocalEngine.RetryableException) {
            // A cancel that arrives during a failing request finishes quietly instead of retrying.
            if (cancelRequested) {
                Log.i("Nyral", "chat cancelled during net-retry (skip retry)")
                cb.onDone(scrubXmlLeak(partial.toString()))
                return
            }
            val next = retry + 1
            if (next >= 3) {
                Log.e("Nyral", "chat network retry exhausted", e)
                PatternStore.record(context, taskSig, toolsUsed.toList(), false)
                InterruptMemo.record(context, "connect", partial.length, "retry_exhausted")
                cb.onError(e.message ?: "网络连接中断，请检查网络后重试")
                return
            }
            Log.w("Nyral", "chat network interrupted, auto-retry #$next: ${e.message}")
            emitDelta(cb, "\n\n[网络波动，已自动重连一次]")
            sleepCancellable(1000L shl retry)
            retry = next
        } catch (e: LocalEngine.StallTimeoutException) {
            LogStore.w("main", "chat 收到超时 stage=${e.stage} partial=${e.partial.length}")
            val body = scrubXmlLeak(LocalEngine.CancelWithPartial.merge(partial.toString(), e.partial))
            Log.w("Nyral", "上游超时收口 stage=${e.stage} partial=${e.partial.length} body=${body.length}")
            InterruptMemo.record(context, "stall", body.length, e.stage)
            cancelReason = LocalEngine.CancelReason.STALL_TIMEOUT
            cb.onDone(body)
            return
        } catch (e: LocalEngine.CancelWithPartial) {
            val body = scrubXmlLeak(LocalEngine.CancelWithPartial.merge(partial.toString(), e.partial))
            Log.i("Nyral", "cancel body hasLeak=${body.contains("</tool_call>")} partialHasLeak=${e.partial.contains("</tool_call>")}")
            Log.i("Nyral", "chat cancelled by user, keep partial len=${body.length}")
            cb.onDone(body)
            return
        } catch (e: Exception) {
            // A cancel that surfaces as any other exception still ends through `onDone` with the
            // partial text.
            if (cancelRequested) {
                Log.i("Nyral", "chat cancelled by user, keep len=${partial.length}")
                cb.onDone(scrubXmlLeak(partial.toString()))
                return
            }
            Log.e("Nyral", "chat error", e)
            PatternStore.record(context, taskSig, toolsUsed.toList(), false)
            // An interrupt memo is written only for failures that look network-related. Every
            // other failure is recorded only as a failed pattern.
            if (InterruptMemo.looksLikeNet(e)) {
                InterruptMemo.record(context, "network", partial.length, "exception")
            }
            cb.onError(e.message ?: "未知错误")
            return
        }
    }
}

/**
 * Empty strings are never forwarded to `onDone`'s streaming counterpart, so callers never receive
 * a zero-length delta.
 */
fun LocalEngine.emitDelta(cb: LocalEngine.Callback, text: String) {
    if (text.isEmpty()) return
    cb.onDelta(text)
}

/**
 * Silent turns salvage nothing. Among the remaining calls, only those that `CancelSalvagePolicy`
 * accepts are run. A failure is logged and the loop goes on, so one failing tool does not block
 * the others.
 */
fun LocalEngine.salvageOnCancel(
    context: Context,
    remaining: List<Pair<String, String>>,
    cb: LocalEngine.Callback,
    hotLoaded: MutableSet<String>,
    silent: Boolean,
    allowTools: Set<String>,
) {
    if (silent || remaining.isEmpty()) return
    for ((name, args) in remaining) {
        if (!CancelSalvagePolicy.isEligible(name, args)) continue
        Log.i("Nyral", "SalvageOnCancel: $name len=${args.length}")
        cb.onTool(name, args)
        runCatching { ToolExecutor.execute(context, name, args, hotLoaded, silent, allowTools) }
            .onSuccess {
                cb.onToolResult(name, it)
                LogStore.w("main", "已中断，补偿保存产物: $name")
            }
            .onFailure { Log.w("Nyral", "SalvageOnCancel fail: $name", it) }
    }
}
