/*
 * Shared helpers for the timer-task screens: dialogs for picking allowed tools and confirming
 * deletion, label and time formatting, and the enable, run-now and delete actions. Allowed tools
 * travel as one comma-separated string, which allowKeys parses and allowDialog writes back. Each
 * state-changing action follows the same order: update TimerTaskDb, then schedule or cancel with
 * TimerScheduler, write an audit record, and finally call TimerKeepAliveService.ensure.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** 定时任务界面共用的对话框与少量工具。 */
object TimerTaskUi {
    /**
     * Builds one checkbox per catalog key, preset from current; the checked array is the only
     * state, and the checkbox listeners update it. Saving joins the checked keys in catalog order,
     * so a key in current that is not in the catalog is dropped.
     */
    fun allowDialog(a: Activity, title: String, current: Set<String>, onSave: (String) -> Unit) {
        val keys = SecurityConfig.ALLOW_CATALOG.keys.toList()
        val checked = BooleanArray(keys.size) { current.contains(keys[it]) }
        val (dialog, container) = Ui.dialog(a, title, 0.75)
        container.addView(TextView(a).apply {
            text = a.getString(R.string.allow_dialog_hint)
            textSize = 13f
            setTextColor(Ui.SUB)
            setPadding(0, 0, 0, dp(a, 4))
        })
        keys.forEachIndexed { i, key ->
            container.addView(CheckBox(a).apply {
                text = "${SecurityConfig.ALLOW_CATALOG[key]}  ($key)"
                textSize = 14f
                setTextColor(Ui.TEXT)
                isChecked = checked[i]
                setOnCheckedChangeListener { _, value -> checked[i] = value }
            })
        }
        container.addView(Ui.primaryBtn(a, a.getString(R.string.menu_save)) {
            dialog.dismiss()
            // The dialog is dismissed before onSave runs; with nothing checked, onSave receives an
            // empty string.
            onSave(keys.filterIndexed { index, _ -> checked[index] }.joinToString(","))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
        container.addView(Ui.dialogCancelBtn(a, a.getString(R.string.dialog_cancel)) { dialog.dismiss() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
        dialog.show()
    }

    /**
     * Trims and normalizes each piece, drops empty results and removes duplicates, so " a, ,a"
     * yields at most one key.
     */
    fun allowKeys(raw: String): Set<String> = raw.split(",")
        .map { SecurityConfig.normalizeAllowKey(it.trim()) }
        .filter { it.isNotEmpty() }
        .toSet()

    /**
     * names.size equals keys.size only if every key is in the catalog. For example, {a, x} with x
     * unknown gives one name, so the count-only string is used.
     */
    fun allowLabel(ctx: Context, raw: String): String {
        val keys = allowKeys(raw)
        if (keys.isEmpty()) return ctx.getString(R.string.allow_none)
        val names = SecurityConfig.ALLOW_CATALOG.filterKeys { it in keys }.values
        return if (names.size == keys.size) ctx.getString(R.string.allow_all, keys.size, names.joinToString("、"))
        else ctx.getString(R.string.allow_count, keys.size)
    }

    fun fmt(l: Long, pattern: String = "MM-dd HH:mm"): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(l))

    /**
     * Prints "today at", "tomorrow at" or a full date; "—" is shown when nextRunAt returns zero or
     * less.
     */
    fun nextHhmm(ctx: Context, t: TimerTaskDb.Task): String {
        fun sameDay(a: Calendar, b: Calendar): Boolean =
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

        val next = TimerScheduler.nextRunAt(t.cronDesc)
        if (next <= 0) return "—"
        val nowCal = Calendar.getInstance()
        val nextCal = Calendar.getInstance().apply { timeInMillis = next }
        val hm = fmt(next, "HH:mm")
        return when {
            sameDay(nowCal, nextCal) -> ctx.getString(R.string.timer_today_at, hm)
            // Uses a clone so nowCal is not changed; DAY_OF_YEAR + 1 also handles month and year
            // rollover.
            sameDay((nowCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1) }, nextCal) ->
                ctx.getString(R.string.timer_tomorrow_at, hm)
            else -> fmt(next, "MM-dd HH:mm")
        }
    }

    /**
     * Counts as successful only if the task has run and its result text does not contain 失败; a
     * null result counts as success.
     */
    fun lastOk(t: TimerTaskDb.Task): Boolean =
        t.lastRunTs > 0 && t.lastResult?.contains("失败") != true

    /**
     * Keeps the RGB bits and sets alpha to 0x1a, so 0xFF3366CC becomes 0x1A3366CC.
     */
    fun tint(color: Int): Int = (color and 0x00ffffff) or 0x1a000000

    fun capsule(a: Activity, fill: Int, radiusDp: Int = 11): GradientDrawable =
        GradientDrawable().apply { cornerRadius = dp(a, radiusDp).toFloat(); setColor(fill) }

    fun runNow(a: Activity, t: TimerTaskDb.Task) {
        // 交由 TaskService 前台服务执行，manual 标记为手动触发。
        a.startForegroundService(Intent(a, TaskService::class.java)
            .setAction(TaskService.ACTION_TIMER_TASK)
            .putExtra("task_id", t.id)
            .putExtra("manual", true))
        Toast.makeText(a, a.getString(R.string.timer_submitted, t.name), Toast.LENGTH_SHORT).show()
    }

    /**
     * The database is updated before the alarm is changed, and keep-alive is checked again because
     * the set of enabled tasks may have changed.
     */
    fun setEnabled(a: Activity, db: TimerTaskDb, t: TimerTaskDb.Task, enabled: Boolean) {
        db.setEnabled(t.id, enabled)
        if (enabled) TimerScheduler.schedule(a, t.id, t.cronDesc) else TimerScheduler.cancel(a, t.id)
        SecurityConfig.audit(a, if (enabled) "timer_task_enable" else "timer_task_disable", "${t.name}(id=${t.id})", "ui_user", "timer_task")
        TimerKeepAliveService.ensure(a)
    }

    /**
     * The prompt lists the permissions being revoked, but only catalog names are shown; unknown
     * keys are counted and not named.
     */
    fun deleteTask(a: Activity, db: TimerTaskDb, t: TimerTaskDb.Task, onDone: () -> Unit) {
        val keys = allowKeys(t.allowTools)
        val msg = buildString {
            append(a.getString(R.string.timer_delete_confirm, t.name))
            if (keys.isNotEmpty()) {
                append(a.getString(R.string.timer_revoke_auth, keys.size))
                append(keys.mapNotNull { SecurityConfig.ALLOW_CATALOG[it] }.joinToString("、"))
                append(a.getString(R.string.timer_delete_scope))
            }
        }
        val (dialog, container) = Ui.dialog(a, a.getString(R.string.timer_delete_title))
        container.addView(Ui.dialogText(a, msg))
        container.addView(Ui.dangerBtn(a, a.getString(R.string.btn_delete)) {
            dialog.dismiss()
            // The row, the alarm and the linked memory session are all removed, so a later wake
            // finds no task.
            db.delete(t.id)
            TimerScheduler.cancel(a, t.id)
            SecurityConfig.audit(a, "timer_task_delete", "${t.name}(id=${t.id})", "ui_user", "timer_task")
            // A sessionId of zero or less means there is no linked session to clean up.
            if (t.sessionId > 0) {
                MemoryDbDiagKt.deleteSession(MemoryDb(a), t.sessionId)
                SecurityConfig.audit(a, "timer_task_session_cleanup", "${t.name}(session=${t.sessionId})", "ui_user", "timer_task")
            }
            TimerKeepAliveService.ensure(a)
            onDone()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 12) })
        container.addView(Ui.dialogCancelBtn(a, a.getString(R.string.dialog_cancel)) { dialog.dismiss() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(a, 10) })
        dialog.show()
    }

    /**
     * Converts dp to pixels and truncates: 11dp at density 2.75 gives 30.25, which becomes 30.
     */
    fun dp(a: Activity, value: Int): Int = (value * a.resources.displayMetrics.density).toInt()
}
