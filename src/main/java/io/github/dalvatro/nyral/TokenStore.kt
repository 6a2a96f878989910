/*
 * Counts the tokens that model providers report: totals since install (or the last reset), the
 * totals of the current day, the prompt size of the latest request (how full the context was),
 * per-session totals, and separately the auxiliary calls made for memory embeddings. Everything
 * is kept in one private SharedPreferences file; the day counters start again when the date
 * changes. Writes are synchronised so concurrent turns do not lose counts.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Token 用量统计。 */
object TokenStore {
    private const val PREFS = "token_store"

    /** 主模型累计用量；day* 为当天，count 为请求次数。 */
    data class Stats(
        val totalPrompt: Long,
        val totalCompletion: Long,
        val count: Long,
        val dayPrompt: Long,
        val dayCompletion: Long,
    ) {
        val total: Long get() = totalPrompt + totalCompletion
    }

    /** 辅助调用(记忆向量)累计用量。 */
    data class AuxStats(val prompt: Long, val completion: Long, val count: Long) {
        val total: Long get() = prompt + completion
    }

    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * Records one main-model request. sessionId names the chat session it belongs to, or null when
     * it belongs to none (a conversation not saved yet, a background run).
     */
    @Synchronized
    fun record(ctx: Context, prompt: Long, completion: Long, sessionId: Long?) {
        val sp = sp(ctx)
        val day = today()
        val sameDay = sp.getString("day", "") == day
        val ed = sp.edit()
            .putLong("total_prompt", sp.getLong("total_prompt", 0L) + prompt)
            .putLong("total_completion", sp.getLong("total_completion", 0L) + completion)
            .putLong("count", sp.getLong("count", 0L) + 1)
            .putString("day", day)
            .putLong("day_prompt", (if (sameDay) sp.getLong("day_prompt", 0L) else 0L) + prompt)
            .putLong("day_completion", (if (sameDay) sp.getLong("day_completion", 0L) else 0L) + completion)
            .putLong("last_prompt", prompt)
        if (sessionId != null) {
            ed.putLong("s_${sessionId}_p", sp.getLong("s_${sessionId}_p", 0L) + prompt)
            ed.putLong("s_${sessionId}_c", sp.getLong("s_${sessionId}_c", 0L) + completion)
        }
        ed.apply()
    }

    /** 记录一次辅助调用(记忆向量)。 */
    @Synchronized
    fun recordAux(ctx: Context, prompt: Long, completion: Long) {
        val sp = sp(ctx)
        sp.edit()
            .putLong("aux_prompt", sp.getLong("aux_prompt", 0L) + prompt)
            .putLong("aux_completion", sp.getLong("aux_completion", 0L) + completion)
            .putLong("aux_count", sp.getLong("aux_count", 0L) + 1)
            .apply()
    }

    fun stats(ctx: Context): Stats {
        val sp = sp(ctx)
        val sameDay = sp.getString("day", "") == today()
        return Stats(
            sp.getLong("total_prompt", 0L), sp.getLong("total_completion", 0L), sp.getLong("count", 0L),
            if (sameDay) sp.getLong("day_prompt", 0L) else 0L,
            if (sameDay) sp.getLong("day_completion", 0L) else 0L,
        )
    }

    fun auxStats(ctx: Context): AuxStats {
        val sp = sp(ctx)
        return AuxStats(sp.getLong("aux_prompt", 0L), sp.getLong("aux_completion", 0L), sp.getLong("aux_count", 0L))
    }

    /** 最近一次请求的输入 token 数(上下文占用)；无记录为 0。 */
    fun lastPrompt(ctx: Context): Long = sp(ctx).getLong("last_prompt", 0L)

    /** 会话累计 (输入, 输出)；sessionId 为 null 时为 (0, 0)。 */
    fun sessionStats(ctx: Context, sessionId: Long?): Pair<Long, Long> {
        if (sessionId == null) return 0L to 0L
        val sp = sp(ctx)
        return sp.getLong("s_${sessionId}_p", 0L) to sp.getLong("s_${sessionId}_c", 0L)
    }

    /** 清空全部统计(设置页的"清空")。 */
    @Synchronized
    fun reset(ctx: Context) {
        sp(ctx).edit().clear().apply()
    }
}
