/*
 * Runs two tool calls that need the user. askUser parses JSON, requires a question and at least
 * two non-blank options, then hands them to the engine callback on a daemon thread and polls a
 * latch. It waits up to 120 s in 200 ms slices, checking LocalEngine.cancelRequested between
 * waits. timerTaskCreate refuses scheduler-originated calls, validates a daily cron and a tool
 * whitelist, then asks for confirmation. On approval it stores the task, binds a new session,
 * schedules it and records an audit entry. Every outcome returns as a message string rather than
 * an exception.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/** Runs the ask-user callback on the worker thread, stores its answer (or the error) and releases the latch. */
private fun runAskUser(answer: AtomicReference<String>, cb: (String, ArrayList<String>, Boolean) -> String?, question: String, opts: ArrayList<String>, allowCustom: Boolean, latch: CountDownLatch) {
    // A thrown callback still yields an answer string, so the waiter sees an error text instead of
    // null.
    try { answer.set(cb(question, opts, allowCustom)) } catch (e: Exception) { answer.set("[ask_user 异常] ${e.message}") }
    // Counted down last so the answer is already set when await returns true.
    latch.countDown()
}

/** ask_user: pop a clarification bubble and wait for the user's answer. */
fun ToolExecutor.askUser(context: Context, argRaw: String): String {
    val jo = try { JSONObject(argRaw.trim()) } catch (e: Exception) { return "参数格式错误(需 JSON: question/options/allow_custom)" }
    val question = jo.optString("question").trim()
    if (question.isEmpty()) return "请指定 question(要向用户确认的问题)"
    val opts = ArrayList<String>()
    // Blank or non-string entries are dropped before the two-option minimum is checked.
    jo.optJSONArray("options")?.let { a -> for (i in 0 until a.length()) a.optString(i).trim().let { if (it.isNotEmpty()) opts.add(it) } }
    if (opts.size < 2) return "请提供至少 2 个候选选项(options)"
    val allowCustom = jo.optBoolean("allow_custom", true)
    if (!AskUserConfig.INSTANCE.enabled(context)) return "[ask_user 已关闭] 用户开启了「无需澄清」模式, 请基于已有信息自行判断继续, 不要再次调用 ask_user"
    val cb = LocalEngine.onAskUser ?: return "[ask_user] 需要向你确认: $question (当前无界面可弹窗, AI 请基于已有信息自行判断继续)"
    val latch = CountDownLatch(1)
    val answer = AtomicReference<String>(null)
    // Daemon, so an abandoned callback after timeout or cancel cannot keep the process alive; its
    // late answer is simply discarded.
    Thread({ runAskUser(answer, cb, question, opts, allowCustom, latch) }, "nyral-askuser").apply { isDaemon = true }.start()
    val deadline = System.currentTimeMillis() + 120_000L
    while (true) {
        // Checked before each 200 ms wait, so a stop request is noticed within about 200 ms.
        if (LocalEngine.cancelRequested) return "[已停止] ask_user 等待被用户中断"
        val got = latch.await(200, TimeUnit.MILLISECONDS)
        // A null stored answer means the callback itself returned null.
        if (got) { return answer.get() ?: "[ask_user 无返回]" }
        if (System.currentTimeMillis() > deadline) break
    }
    return "[ask_user 超时] 用户 2 分钟内未响应, 请基于已有信息自行判断继续, 不要再次调用 ask_user"
}

/** timer_task_create: AI text-driven creation path. Bubble confirm (user side) + authorize-on-create. */
fun ToolExecutor.timerTaskCreate(context: Context, argRaw: String, isFromScheduler: Boolean): String {
    if (isFromScheduler) return "【安全确认】静默定时任务不允许创建新定时任务(创建必须用户当面确认)。请直接在当前轮执行目标, 不要调用 timer_task_create。"
    val jo = try { JSONObject(argRaw.trim()) } catch (e: Exception) { return "参数格式错误(需 JSON: name/goal/cron/allow_tools)" }
    val name = jo.optString("name", "").trim()
    val goal = jo.optString("goal", "").trim()
    // Plain times are prefixed, e.g. "09:00" becomes "每天 09:00", while already-prefixed input is
    // kept as-is.
    val cron = jo.optString("cron", "").trim().let { if (it.startsWith("每天")) it else "每天 $it" }
    if (name.isEmpty() || goal.isEmpty()) return "请填写 name(任务名) 与 goal(任务目标)"
    if (TimerScheduler.parseCron(cron) == null) return "cron 格式错误, 请使用 \"每天 HH:mm\"(如 \"每天 09:00\")"
    val allowWhitelist = ArrayList<Pair<String, String>>()
    // Non-object entries are skipped, a missing or unknown key aborts the whole call, and a
    // duplicate key keeps its first reason.
    jo.optJSONArray("allow_tools")?.let { a -> for (i in 0 until a.length()) { val o = a.optJSONObject(i) ?: continue; val key = SecurityConfig.normalizeAllowKey(o.optString("key", "").trim()); val desc = o.optString("reason", "").trim(); if (key.isEmpty()) return "参数错误: allow_tools 第 ${i + 1} 项缺少 key"; if (!SecurityConfig.ALLOW_CATALOG.containsKey(key)) return "参数错误: allow_tools key \"$key\" 不在授权目录 ALLOW_CATALOG 中, 请改用以下合法 key 之一: ${SecurityConfig.ALLOW_CATALOG.keys.joinToString(", ")}。请修正参数后重新调用 timer_task_create。"; if (allowWhitelist.none { it.first == key }) allowWhitelist.add(Pair(key, desc)) } }
    // The comma-joined keys are what gets stored with the task.
    val aw = allowWhitelist.joinToString(",") { it.first }
    val ss = StringBuilder()
    ss.append("任务名: $name\n"); ss.append("触发: $cron\n"); ss.append("目标: $goal\n")
    if (allowWhitelist.isEmpty()) ss.append("危险工具授权: 无(仅用安全工具, 静默执行无需确认)") else { ss.append("危险工具授权(${allowWhitelist.size} 项, 每项附 AI 声明用途):\n"); allowWhitelist.forEachIndexed { i, ru -> ss.append("  ${i + 1}. ${ru.first} — ${ru.second.ifBlank { "未说明用途(应补具体用途)" }}\n") } }
    ss.append("\n批准后创建定时任务; 授权范围=本任务生命周期(删除任务自动回收)。")
    val ok = AtomicBoolean(false)
    // Only a true result counts as approval; false or null returns the rejection text. ok is set
    // only if every persistence step in the approved callback completes without throwing.
    if (SecurityUi.request(context, "timer_task_create", argRaw.take(200), SecurityConfig.RiskLevel.HIGH, name = "task_create", purpose = "创建定时任务", scope = ss.toString(), approveText = context.getString(R.string.req_allow_task), rejectText = context.getString(R.string.req_reject), onResult = { approved -> if (approved) { try { val owner = ModeConfig.modeValue(); val db = TimerTaskDb(context); val id = db.insert(name, goal, cron, owner, aw); val autoSession = MemoryDb(context).saveSession(name, emptyList(), owner, 1); db.bindSession(id, autoSession); TimerScheduler.schedule(context, id, cron); SecurityConfig.audit(context, "timer_task_register", "$name / $goal / $aw", "user", "bubble"); TimerKeepAliveService.ensure(context); ok.set(true) } catch (e: Exception) { Log.e("TimerTaskCreate", "创建失败: ${e.message}") } } }) != true) return "【安全确认】用户拒绝或未确认创建定时任务「$name」, 未产生任何数据残留。请停止创建, 直接向用户说明。"
    // Reached when approval was given but the callback failed or did not set ok.
    if (!ok.get()) return "定时任务创建失败(内部异常), 未产生残留。请检查日志后重试或改用普通轮次执行。"
    return "定时任务「$name」已创建并预授权(${if (allowWhitelist.isEmpty()) "无危险工具" else allowWhitelist.joinToString("、") { "${it.first}(${it.second})" }}), $cron 静默执行; 删除/停用任务时授权同步回收。"
}
