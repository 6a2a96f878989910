/*
 * The timer run report, built in code: counts of the last seven days of runs, the keep-alive
 * switch, and a permission row for the timer group of PermCatalog (exact alarm, battery,
 * autostart...). Each resume re-reads the runs and re-checks the permissions on a worker thread
 * (TargetRunnable kind 12), which posts the row's subtitle back to the UI thread (ActivityRunnable
 * kind 19). A tap on the row (CallbackClickListener default kind) lists the group's entries; a tap
 * on an entry opens its system setting.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 定时任务运行报告: 近 7 天统计 · 保活开关 · 定时权限检查。 */
class TimerHealthActivity : Activity() {

    private lateinit var statsTv: TextView
    private lateinit var permSub: TextView

    private fun dp(v: Int) = Ui.dp(this, v)

    private fun row(title: String, sub: TextView?, end: View) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        addView(LinearLayout(this@TimerHealthActivity).apply {
            orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            addView(Ui.itemTitle(this@TimerHealthActivity, title))
            sub?.let { addView(it) }
        })
        addView(end)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.cd_run_report)))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(16))
        }
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))

        content.addView(Ui.groupLabel(this, getString(R.string.th_group_7d)))
        statsTv = TextView(this).apply {
            textSize = 14f; setTextColor(Ui.TEXT); setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        content.addView(Ui.card(this).apply { addView(statsTv) })

        content.addView(Ui.groupLabel(this, getString(R.string.th_keepalive)))
        val sw = Ui.switch(this).apply {
            isChecked = TimerKeepAliveService.keepAliveEnabled(this@TimerHealthActivity)
            setOnCheckedChangeListener { on -> TimerKeepAliveService.setKeepAlive(this@TimerHealthActivity, on) }
        }
        content.addView(Ui.card(this).apply { addView(row(getString(R.string.th_keepalive_service), null, sw)) })

        content.addView(Ui.groupLabel(this, PermCatalog.groupTitle(this, PermSpec.GROUP_TIMER)))
        permSub = Ui.itemSub(this, getString(R.string.timer_checking)).apply { maxLines = 3 }
        content.addView(Ui.card(this).apply {
            addView(row(getString(R.string.timer_perm_check), permSub, Ui.arrow(this@TimerHealthActivity)))
            isClickable = true; Ui.press(this)
            setOnClickListener(CallbackClickListener(this@TimerHealthActivity, 11))
        })
        setContentView(root)
    }

    override fun onResume() {
        super.onResume()
        val runs = TimerRunsDbKt.recentRuns(TimerTaskDb(this), 7)
        statsTv.text = if (runs.isEmpty()) getString(R.string.timer_7d_none)
        else getString(R.string.timer_7d_stats, runs.size, runs.count { it.ok },
            runs.count { !it.ok }, runs.count { it.catchUp })
        permSub.text = getString(R.string.timer_checking)
        Thread(TargetRunnable(12, this)).start()
    }

    companion object {
        /** The timer group's entries that can be checked and apply to this device. */
        private fun timerPerms(act: TimerHealthActivity): List<PermSpec> =
            PermCatalog.build(act, 0).filter { it.group == PermSpec.GROUP_TIMER && it.required() }

        /** 后台线程检查定时相关权限, 结果经 setPermSubtitle 回到 UI 线程。 */
        @JvmStatic
        fun runPermSubtitleCheck(act: TimerHealthActivity) {
            val text = try {
                val checkable = timerPerms(act).filter { !it.manual }
                val missing = checkable.filter { !it.granted() }
                if (missing.isEmpty()) act.getString(R.string.timer_perm_ok)
                else {
                    val parts = mutableListOf(act.getString(R.string.timer_perm_missing, missing.size))
                    // Without exact alarms TimerScheduler falls back to inexact ones.
                    if (!PermActions.INSTANCE.exactAlarmOk(act)) parts.add(act.getString(R.string.timer_perm_fallback))
                    parts.add(act.getString(R.string.timer_may_miss))
                    parts.joinToString(" · ")
                }
            } catch (e: Exception) {
                act.getString(R.string.timer_may_miss)
            }
            act.runOnUiThread(ActivityRunnable(act, text, 19))
        }

        @JvmStatic
        fun setPermSubtitle(act: TimerHealthActivity, text: String) {
            if (!act.isFinishing) act.permSub.text = text
        }

        /** 列出定时权限组, 点一项跳到对应系统设置。 */
        @JvmStatic
        fun openPermissions(act: TimerHealthActivity, v: View) {
            val (dialog, panel) = Ui.dialog(act, PermCatalog.groupTitle(act, PermSpec.GROUP_TIMER), 0.75)
            for (spec in timerPerms(act)) {
                val mark = TextView(act).apply {
                    val ok = !spec.manual && spec.granted()
                    text = if (ok) "✓" else "›"; textSize = 16f
                    setTextColor(if (ok) Ui.OK else Ui.SUB)
                }
                panel.addView(act.row(spec.name, Ui.itemSub(act, spec.desc).apply { maxLines = 3 }, mark).apply {
                    isClickable = true; Ui.press(this)
                    setOnClickListener { dialog.dismiss(); spec.request(act) }
                })
            }
            panel.addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel)) { dialog.dismiss() },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(10) })
            dialog.show()
        }
    }
}
