/*
 * Shows one timer task and lets the user toggle it, edit its pre-authorised tools, run it now or
 * delete it. onCreate builds the fixed frame once: the title bar, a scrolling content area and a
 * bottom action bar. render() then rebuilds everything inside contentBox from a fresh database
 * read. That read happens on every resume and after each change made on this screen. No Task
 * object is kept between renders; every handler looks the task up again by taskId, so edits made
 * on other screens show up once this screen resumes.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 定时任务详情：状态+下次执行(开关合一)/上次结果 · 说明(纯文本) · 预授权行 ·
 *  最近执行记录(手机本地) · 底部[立即执行]+删除入口。 */
class TimerTaskDetailActivity : Activity() {

    private lateinit var db: TimerTaskDb
    /**
     * Stays -1 when the launching intent has no "task_id" extra; it is set once in onCreate and
     * never changes afterwards.
     */
    private var taskId: Long = -1L
    private lateinit var contentBox: LinearLayout
    private lateinit var titleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        db = TimerTaskDb(this)
        taskId = intent.getLongExtra("task_id", -1L)

        val root = Ui.pageRoot(this)
        val bar = Ui.titleBar(this, "", onBack = { finish() })
        // The edit screen gets only the id; onResume re-renders on return, so saved edits appear
        // without any result callback.
        val editBtn = TextView(this).apply {
            text = getString(R.string.btn_edit); textSize = 15f; setTextColor(Ui.PRIMARY)
            setPadding(dp(10), dp(6), dp(6), dp(6)); isClickable = true; Ui.press(this)
            setOnClickListener {
                startActivity(Intent(this@TimerTaskDetailActivity, TimerTaskEditActivity::class.java)
                    .putExtra("task_id", taskId))
            }
        }
        bar.addView(editBtn)
        root.addView(bar)
        // 标题在 titleBar title 位（titleBar 内部 index1）；这里直接拿 bar 的 TextView
        titleView = (bar.getChildAt(1) as TextView).apply { text = getString(R.string.timer_detail_title) }

        contentBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        // Height 0 with weight 1 lets the scroll area take all the space left over, which keeps
        // the bottom bar pinned below it.
        root.addView(ScrollView(this).apply { addView(contentBox); isFillViewport = true },
            LinearLayout.LayoutParams(-1, 0, 1f))

        // 底部固定：主按钮【立即执行】+ 居中删除入口
        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(12)); setBackgroundColor(Ui.SURFACE)
        }
        // The task is read again at click time; if the lookup yields null, the click does nothing.
        bottom.addView(Ui.primaryBtn(this, getString(R.string.btn_run_now)) {
            db.get(taskId)?.let { TimerTaskUi.runNow(this, it) }
        }, LinearLayout.LayoutParams(-1, -2))
        bottom.addView(TextView(this).apply {
            text = getString(R.string.timer_delete_title); textSize = 13f; setTextColor(Ui.DANGER)
            gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(2)); isClickable = true; Ui.press(this)
            // The task is read again at click time; after deletion the callback closes this
            // screen.
            setOnClickListener { db.get(taskId)?.let { TimerTaskUi.deleteTask(this@TimerTaskDetailActivity, db, it) { finish() } } }
        })
        root.addView(bottom)
        setContentView(root)
        // onResume runs right after onCreate, so render runs twice on first display; this is
        // harmless because render clears contentBox before building.
        render()
    }

    override fun onResume() { super.onResume(); render() } // 返回时刷新最新状态

    /**
     * Scales by screen density and truncates toward zero, e.g. at density 2.75, dp(16) = 44 and
     * dp(10) = 27 (27.5 truncated).
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun render() {
        // A task that can no longer be found, for example one deleted from another screen, closes
        // this activity instead of drawing an empty page.
        val t = db.get(taskId) ?: run { finish(); return }
        titleView.text = t.name
        // Every view under contentBox is rebuilt from scratch, so no row keeps state from an
        // earlier render.
        contentBox.removeAllViews()

        // 1) 状态区：[启用/已停用] 开关（关→弹确认）/ 下次执行 / 上次结果
        contentBox.addView(Ui.card(this).apply {
            addView(LinearLayout(this@TimerTaskDetailActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(14), dp(16), dp(14))
                addView(LinearLayout(this@TimerTaskDetailActivity).apply {
                    orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    addView(Ui.itemTitle(this@TimerTaskDetailActivity,
                        getString(if (t.enabled) R.string.timer_enabled else R.string.timer_disabled)))
                    addView(Ui.itemSub(this@TimerTaskDetailActivity, getString(R.string.timer_disable_hint)))
                })
                addView(Ui.switch(this@TimerTaskDetailActivity).apply {
                    setChecked(t.enabled)
                    // Turning the switch on writes at once, while turning it off only opens a
                    // dialog. Both paths end in render(), which sets the switch from the stored
                    // enabled flag. That is how a cancelled disable flips the switch back on.
                    setOnCheckedChangeListener { on ->
                        if (on) { TimerTaskUi.setEnabled(this@TimerTaskDetailActivity, db, t, true); render() } // 开=直接开，不二次确认
                        else confirmDisable(t) { render() }   // 关=弹确认；取消后 render 复位开关
                    }
                })
            })
            // The value is the computed next run time when the task is enabled, and the disabled
            // label in the muted colour otherwise.
            addView(statusRow(getString(R.string.timer_next_run),
                if (t.enabled) nextRunText(t) else getString(R.string.timer_disabled),
                if (t.enabled) Ui.TEXT else Ui.SUB))
            // ok is only used when lastRunTs > 0. With no recorded run, the row shows the
            // never-ran text in the muted colour.
            val ok = TimerTaskUi.lastOk(t)
            // The colour follows the outcome: OK for success, DANGER for failure, SUB when the
            // task has never run.
            addView(statusRow(getString(R.string.timer_last_result),
                if (t.lastRunTs > 0)
                    getString(R.string.timer_last, TimerTaskUi.fmt(t.lastRunTs)) +
                        " · " + getString(if (ok) R.string.result_ok else R.string.result_fail)
                else getString(R.string.timer_never_ran),
                if (t.lastRunTs > 0) (if (ok) Ui.OK else Ui.DANGER) else Ui.SUB))
        })

        // 2) 目标 / [预授权 ›]
        contentBox.addView(Ui.groupLabel(this, getString(R.string.detail_group_goal)))
        contentBox.addView(Ui.card(this).apply {
            setPadding(dp(16), dp(14), dp(16), dp(14))
            addView(TextView(this@TimerTaskDetailActivity).apply {   // 说明=纯文本，不解析 MD
                text = t.goal; textSize = 14f; setTextColor(Ui.TEXT); setLineSpacing(dp(4).toFloat(), 1f)
            })
        })
        contentBox.addView(Ui.groupLabel(this, getString(R.string.allow_title)))
        contentBox.addView(Ui.card(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isClickable = true; Ui.press(this)
            // The dialog's callback saves the new tool set, writes an audit entry naming the task
            // and the new value, and then re-renders so the label below reflects it.
            setOnClickListener(ClickRouter(this@TimerTaskDetailActivity, t, 18))
            addView(LinearLayout(this@TimerTaskDetailActivity).apply {
                orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                addView(Ui.itemTitle(this@TimerTaskDetailActivity, getString(R.string.timer_preauth)))
                addView(TextView(this@TimerTaskDetailActivity).apply {
                    text = TimerTaskUi.allowLabel(this@TimerTaskDetailActivity, t.allowTools)
                    textSize = 12f; setTextColor(Ui.SUB); setPadding(0, dp(3), 0, 0)
                    maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END
                })
            })
            addView(Ui.arrow(this@TimerTaskDetailActivity))
        })

        // 3) 最近执行记录（手机本地；取最近 30 条中属于本任务的最多 5 条）
        contentBox.addView(Ui.groupLabel(this, getString(R.string.timer_recent_runs)))
        // Reads the 30 latest records for all tasks, newest first, keeps this task's and shows the
        // first five. For example, 8 matching records show the newest 5, and a task whose runs are
        // all older than those 30 shows none. Any exception is replaced by an empty list, so the
        // card falls back to the no-runs text.
        val recent = kotlin.runCatching { TimerRunsDbKt.recentRuns(db, 30).filter { it.taskId == t.id }.take(5) }.getOrElse { emptyList() }
        contentBox.addView(Ui.card(this).apply {
            if (recent.isEmpty()) {
                addView(TextView(this@TimerTaskDetailActivity).apply {
                    text = getString(R.string.timer_no_runs); textSize = 13f; setTextColor(Ui.SUB)
                    setPadding(dp(16), dp(14), dp(16), dp(14))
                })
            } else recent.forEach { addView(runRow(it)) }
        })
    }

    /**
     * Builds one history row: a ✓ or ! mark, the start time, an optional result line and an
     * optional catch-up tag.
     */
    private fun runRow(r: TimerTaskDb.RunRecord) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        addView(TextView(this@TimerTaskDetailActivity).apply {
            text = if (r.ok) "✓" else "!"; textSize = 15f
            setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
            setTextColor(if (r.ok) Ui.OK else Ui.DANGER)
            gravity = Gravity.CENTER; width = dp(24)
        })
        addView(LinearLayout(this@TimerTaskDetailActivity).apply {
            orientation = LinearLayout.VERTICAL; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            setPadding(dp(8), 0, 0, 0)
            addView(TextView(this@TimerTaskDetailActivity).apply {
                text = TimerTaskUi.fmt(r.startTs); textSize = 13f; setTextColor(Ui.TEXT)
            })
            // The result line is added only for a non-null, non-blank result. It is capped at two
            // lines with an ellipsis and turns red when the run failed.
            r.result?.takeIf { it.isNotBlank() }?.let {
                addView(TextView(this@TimerTaskDetailActivity).apply {
                    text = it; textSize = 12f; setTextColor(if (r.ok) Ui.SUB else Ui.DANGER)
                    setPadding(0, dp(3), 0, 0); maxLines = 2
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
            }
        })
        // Adds a capsule tag only for runs flagged as catch-up.
        if (r.catchUp) addView(TextView(this@TimerTaskDetailActivity).apply {
            text = getString(R.string.timer_catchup); textSize = 11f; setTextColor(Ui.SUB)
            background = TimerTaskUi.capsule(this@TimerTaskDetailActivity, TimerTaskUi.tint(Ui.SUB), 9); setPadding(dp(8), dp(2), dp(8), dp(2))
        })
    }

    /**
     * A label on the left takes the free width through weight 1, and a bold value in the given
     * colour sits on the right.
     */
    private fun statusRow(k: String, v: String, vColor: Int) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(16), dp(13), dp(16), dp(13))
        addView(Ui.itemTitle(this@TimerTaskDetailActivity, k).apply {
            textSize = 14f; layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
        })
        addView(TextView(this@TimerTaskDetailActivity).apply {
            text = v; textSize = 14f; setTextColor(vColor)
            setTypeface(android.graphics.Typeface.DEFAULT_BOLD)
        })
    }

    /**
     * A value of 0 or less from nextRunAt is shown as a dash. Otherwise the day prefix comes from
     * comparing yyyyMMdd strings: the same date as now uses the today prefix, and any other date
     * uses the tomorrow prefix. For example, at 23:50 a next run of 00:10 the following day shows
     * the tomorrow prefix with "00:10".
     */
    private fun nextRunText(t: TimerTaskDb.Task): String {
        val next = TimerScheduler.nextRunAt(t.cronDesc)
        if (next <= 0) return "—"
        val day = if (TimerTaskUi.fmt(next, "yyyyMMdd") == TimerTaskUi.fmt(System.currentTimeMillis(), "yyyyMMdd"))
            R.string.today_prefix else R.string.tomorrow_prefix
        return getString(day, TimerTaskUi.fmt(next, "HH:mm"))
    }

    /** 停用确认弹窗：列出当前预授权，【停用】后关闭任务；确认或取消都会回调 onDismiss。 */
    private fun confirmDisable(t: TimerTaskDb.Task, onDismiss: () -> Unit) {
        val keys = TimerTaskUi.allowKeys(t.allowTools)
        val msg = buildString {
            append(getString(R.string.timer_disable_confirm, t.name))
            if (keys.isNotEmpty()) {
                append(getString(R.string.timer_current_auth, keys.size))
                // The count covers every key, but keys with no entry in ALLOW_CATALOG are left out
                // of the name list. So 3 keys with one unknown show a count of 3 and two names.
                append(keys.mapNotNull { SecurityConfig.ALLOW_CATALOG[it] }.joinToString("、"))
            }
        }
        // Ui.dialog returns the dialog together with the panel that buttons and text are added to.
        val (dialog, panel) = Ui.dialog(this, getString(R.string.timer_disable_title))
        panel.addView(Ui.dialogText(this, msg))
        // The task is disabled only here, after the dialog closes. onDismiss then lets the caller
        // re-render with the stored state.
        panel.addView(Ui.dangerBtn(this, getString(R.string.btn_disable)) {
            dialog.dismiss()
            TimerTaskUi.setEnabled(this, db, t, false)
            onDismiss()
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        // Cancel writes nothing; calling onDismiss still matters because the caller's render
        // resets the switch that was already moved to off.
        panel.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) {
            dialog.dismiss(); onDismiss()   // 取消=不动
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        dialog.show()
    }

    companion object {
        /** ClickRouter 18：点预授权卡片，弹出工具选择框，保存后记审计并重绘。 */
        @JvmStatic
        fun onAllowCardClick(act: TimerTaskDetailActivity, t: TimerTaskDb.Task, v: View) {
            TimerTaskUi.allowDialog(act, act.getString(R.string.allow_title_name, t.name),
                TimerTaskUi.allowKeys(t.allowTools)) { s ->
                act.db.updateAllowTools(t.id, s)
                SecurityConfig.audit(act, "timer_task_allow",
                    "${t.name}(id=${t.id}) -> $s", "ui_user", "timer_task")
                act.render()
            }
        }
    }
}
