/*
 * Small text helpers shared by the knowledge-base screens: a relative time for a timestamp
 * (today or yesterday with the clock time, otherwise days ago, then the plain date after a month)
 * and the display label of an audit action as KnowledgeBaseDb writes it.
 */
package io.github.dalvatro.nyral

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object KnowledgeUi {

    /** 相对时间：今天 / 昨天 带时分，30 天内为 N 天前，更早为日期。 */
    fun rel(ctx: Context, ts: Long): String {
        // Days are counted between local midnights, so 23:50 yesterday is "yesterday" at 00:10.
        val days = Math.round((startOfDay(System.currentTimeMillis()) - startOfDay(ts)) / 86_400_000.0).toInt()
        val hm = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts))
        return when {
            days <= 0 -> ctx.getString(R.string.kb_time_today, hm)
            days == 1 -> ctx.getString(R.string.kb_time_yesterday, hm)
            days < 30 -> ctx.getString(R.string.kb_time_days_ago, days)
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(ts))
        }
    }

    /** 审计动作名；未知动作原样显示。 */
    fun actionLabel(ctx: Context, action: String): String = when (action) {
        "create" -> ctx.getString(R.string.kb_action_create)
        "update" -> ctx.getString(R.string.kb_action_update)
        "delete" -> ctx.getString(R.string.kb_action_delete)
        "restore" -> ctx.getString(R.string.kb_action_restore)
        "purge" -> ctx.getString(R.string.kb_action_purge)
        else -> action
    }

    private fun startOfDay(ts: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ts
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
