/*
 * Creates or edits one timer task, built in code: name, goal and a daily time picked from preset
 * chips or a time picker. The "task_id" extra selects the task, -1 asks for a new one. Saving a new
 * task inserts it, creates and binds its kind=1 chat session, arms its alarm, writes an audit
 * record and checks keep-alive, as the AI creation tool does. Saving an edit keeps the task's
 * pre-authorised tools and re-arms the alarm of an enabled task. Leaving with unsaved changes asks
 * first.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale

/** 新建 / 编辑定时任务: 名称、目标、每天触发时间。 */
class TimerTaskEditActivity : Activity() {

    private lateinit var db: TimerTaskDb
    private var task: TimerTaskDb.Task? = null
    private lateinit var nameEt: EditText
    private lateinit var goalEt: EditText
    private lateinit var timeTv: TextView
    /** Minute of the day picked, 9:00 for a new task. */
    private var minutes = 9 * 60
    private var initial = ""
    private val chips = ArrayList<Pair<Int, TextView>>()

    private fun dp(v: Int) = Ui.dp(this, v)

    private fun cron(): String = String.format(Locale.ROOT, "每天 %02d:%02d", minutes / 60, minutes % 60)

    private fun snapshot() = "${nameEt.text.trim()}\n${goalEt.text.trim()}\n${cron()}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        db = TimerTaskDb(this)
        val id = intent.getLongExtra("task_id", -1L)
        if (id > 0) {
            task = db.get(id) ?: run { finish(); return }
        }
        val t = task
        t?.let { TimerScheduler.parseCron(it.cronDesc) }?.let { (h, m) -> minutes = h * 60 + m }

        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this,
            getString(if (t == null) R.string.timer_edit_new else R.string.timer_edit_title),
            onBack = { leave() }))
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(4), dp(16), dp(16))
        }
        root.addView(ScrollView(this).apply { addView(content) }, LinearLayout.LayoutParams(-1, 0, 1f))

        content.addView(Ui.fieldLabel(this, getString(R.string.timer_field_name)))
        nameEt = Ui.input(this, getString(R.string.timer_name_hint)).apply {
            setSingleLine(true); setText(t?.name ?: "")
        }
        content.addView(nameEt)
        content.addView(Ui.fieldLabel(this, getString(R.string.timer_field_goal)))
        goalEt = Ui.input(this, getString(R.string.timer_goal_hint)).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4; gravity = Gravity.TOP or Gravity.START; setText(t?.goal ?: "")
        }
        content.addView(goalEt)

        content.addView(Ui.fieldLabel(this, getString(R.string.timer_field_time)))
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            timeTv = TextView(this@TimerTaskEditActivity).apply {
                textSize = 17f; setTextColor(Ui.TEXT); layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            addView(timeTv)
            addView(Ui.lightBtn(this@TimerTaskEditActivity, getString(R.string.timer_pick_time)) { pickTime() })
        })
        val presets = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(10), 0, 0) }
        for (m in PRESETS) {
            val chip = TextView(this).apply {
                text = String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60)
                textSize = 13f; setPadding(dp(12), dp(6), dp(12), dp(6))
                setOnClickListener(ActivityClickListener(this@TimerTaskEditActivity, m, 4))
            }
            chips.add(Pair(m, chip))
            presets.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        }
        content.addView(presets)
        content.addView(Ui.hint(this, getString(R.string.timer_daily)))

        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(10), dp(16), dp(12))
            addView(Ui.primaryBtn(this@TimerTaskEditActivity,
                getString(if (t == null) R.string.timer_create else R.string.menu_save)) { save() },
                LinearLayout.LayoutParams(-1, -2))
        })
        setContentView(root)
        showTime()
        initial = snapshot()
    }

    private fun showTime() {
        timeTv.text = getString(R.string.timer_daily_time,
            String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60))
        for ((m, chip) in chips) Ui.chip(chip, m == minutes, this)
    }

    private fun pickTime() {
        TimePickerDialog(this, { _, h, m -> minutes = h * 60 + m; showTime() },
            minutes / 60, minutes % 60, true).show()
    }

    private fun save() {
        val name = nameEt.text.toString().trim()
        val goal = goalEt.text.toString().trim()
        if (name.isEmpty()) { nameEt.error = getString(R.string.timer_name_hint); nameEt.requestFocus(); return }
        if (goal.isEmpty()) { goalEt.error = getString(R.string.timer_goal_hint); goalEt.requestFocus(); return }
        val cron = cron()
        val t = task
        if (t == null) {
            val mode = ModeConfig.modeValue()
            val id = db.insert(name, goal, cron, mode)
            if (id <= 0L) return
            db.bindSession(id, MemoryDb(this).saveSession(name, emptyList(), mode, 1))
            TimerScheduler.schedule(this, id, cron)
            SecurityConfig.audit(this, "timer_task_register", "$name / $goal / $cron", "ui_user", "timer_task")
            TimerKeepAliveService.ensure(this)
            Toast.makeText(this, getString(R.string.timer_created), Toast.LENGTH_SHORT).show()
        } else {
            // Passing the stored allowTools keeps the pre-authorisation, which update would reset.
            db.update(t.id, name, goal, cron, t.allowTools)
            if (t.enabled) TimerScheduler.schedule(this, t.id, cron)
            SecurityConfig.audit(this, "timer_task_edit", "$name(id=${t.id}) / $cron", "ui_user", "timer_task")
            Toast.makeText(this, getString(R.string.timer_saved), Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    /** 有未保存改动时先确认放弃。 */
    private fun leave() {
        if (snapshot() == initial) { finish(); return }
        val (dialog, panel) = Ui.dialog(this, getString(R.string.timer_discard_title))
        panel.addView(Ui.dialogText(this, getString(R.string.timer_discard_msg)))
        panel.addView(Ui.dangerBtn(this, getString(R.string.timer_discard)) { dialog.dismiss(); finish() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        panel.addView(Ui.dialogCancelBtn(this, getString(R.string.timer_keep_editing)) { dialog.dismiss() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        dialog.show()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { leave() }

    companion object {
        /** Preset times as minutes of the day: 08:00, 09:00, 12:00, 18:00, 21:00. */
        private val PRESETS = intArrayOf(8 * 60, 9 * 60, 12 * 60, 18 * 60, 21 * 60)

        /** 时间预设芯片点击 (ActivityClickListener 默认分支): [id] 为当天分钟数。 */
        @JvmStatic
        fun onTimePresetClick(act: TimerTaskEditActivity, id: Int, v: View) {
            act.minutes = id
            act.showTime()
        }
    }
}
