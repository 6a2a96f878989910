/*
 * Keeps a record of the last interrupted reply and turns it into a one-time prompt block for the
 * next turn. `record` stores a timestamp, the kind (optionally "kind|cause") and the output length
 * in private SharedPreferences. `take` reads the record, clears it, and builds the block if the
 * record is still fresh. `looksLikeNet` decides from the throwable's type or message whether an
 * error counts as a network failure.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.util.Locale

/**
 * 连接中断记忆: 记下上一回合的中断(时间/分类/已输出字数/原因), 下一回合取出后生成一段提示注入.
 *
 * ▌持久化
 *  存在 SharedPreferences 里, app 被关掉/杀掉后仍可取回.
 *
 * ▌时效/单用
 *  30min TTL, 过期即丢; take 即清, 只生效一次.
 */
object InterruptMemo {
    private const val PREF = "nyral_interrupt"
    private const val KEY_TS = "ts"
    private const val KEY_KIND = "kind"
    private const val KEY_LEN = "len"
    /**
     * 30 minutes, which is 1,800,000 ms.
     */
    private const val TTL_MS = 30 * 60 * 1000L

    /**
     * 宽匹配常见网络/连接/超时信号(消息小写后子串匹配), IOException 一律算网络异常.
     */
    fun looksLikeNet(e: Throwable): Boolean {
        if (e is IOException) return true
        // A null message becomes empty, so only the IOException check can match it.
        val m = (e.message ?: "").lowercase()
        return "timeout" in m || "timed out" in m || "network" in m || "connect" in m ||
                "socket" in m || "unreachable" in m || "reset" in m || "broken pipe" in m || "eof" in m
    }

    /**
     * 写入"上回合连接中断"事件: [kind] 为中断分类, [len] 为已输出字数, [cause] 非空时以 "kind|cause" 形式一并保存.
     */
    fun record(context: Context, kind: String, len: Int, cause: String = "") {
        try {
            // `apply` writes asynchronously, and `take` uses the timestamp to decide whether a
            // record exists.
            context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putLong(KEY_TS, System.currentTimeMillis())
                .putString(KEY_KIND, if (cause.isBlank()) kind else "$kind|$cause")
                .putInt(KEY_LEN, len).apply()
        } catch (_: Throwable) { /* 落盘 best-effort, 失败忽略 */ }
    }

    /**
     * 取走 + 清: 存在且未过期 → 返回注入块; 过期/无记录 → 返 null. take 即清(单用).
     */
    fun take(context: Context): String? {
        val sp = runCatching { context.getSharedPreferences(PREF, Context.MODE_PRIVATE) }.getOrNull() ?: return null
        val ts = sp.getLong(KEY_TS, 0L)
        // A timestamp of 0 is the default, meaning nothing was recorded.
        if (ts <= 0L) return null
        val kindRaw = sp.getString(KEY_KIND, "") ?: ""
        val len = sp.getInt(KEY_LEN, 0)
        // The record is cleared before the TTL check, so an expired record is also discarded.
        runCatching { sp.edit().clear().apply() }
        if (System.currentTimeMillis() - ts > TTL_MS) return null
        // The split happens at the first '|'. For example, "network|Socket closed" gives kind
        // "network" and cause "Socket closed", and a plain "stall" gives an empty cause.
        val kind = kindRaw.substringBefore('|'); val cause = kindRaw.substringAfter('|', "")
        val how = when (kind) {
            "network" -> "网络断链或请求失败"
            "connect" -> "请求没连上(网络不可达/连接超时)"
            "stall" -> "上游长时间不返回数据, 被超时收口"
            else -> "连接异常中断"
        }
        val causeTail = if (cause.isBlank()) "" else "(cause=$cause)"
        val tail = if (len > 0) "你上一次回复输出到第 $len 字时因${how}${causeTail}中断了, 用户只看到这段已输出的内容, 后半段没有送达。"
        else "你上一次回复一个字都没能输出就因${how}${causeTail}中断了, 用户没看到任何内容。"
        return "【上一回合中断记录】$tail" +
            "如果用户此刻是让你继续、追问同一件事，请直接从断点续写剩余部分，" +
            "不要重复已输出的内容，也不要表现得像上次已经讲完了；" +
            "如果用户说的是新话题，忽略本条，正常回答。"
    }
}
