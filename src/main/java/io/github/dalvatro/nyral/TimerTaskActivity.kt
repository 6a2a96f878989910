/*
 * Shows every stored timer task as a compact card and links each one to its detail, editor, run
 * and health screens. onCreate builds the page once: a title bar with a report icon, a scrolling
 * list container, and a floating add button stacked over the page. The db and listBox fields are
 * set there before onResume first runs. Each onResume calls render, which rebuilds every card from
 * a fresh TimerTaskDb.all() read, so edits made on other screens show up when the user comes back.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 计时任务列表页：每条任务一张紧凑卡片；右下角 FAB 新建；点卡片进详情页、
 *  长按卡片立即执行；右上报告 -> 健康面板。新建走 [TimerTaskEditActivity]。 */
class TimerTaskActivity : Activity() {

    private lateinit var db: TimerTaskDb
    private lateinit var listBox: LinearLayout

    /**
     * Converts dp to pixels with the screen density and truncates; at density 2.75, dp(8) gives
     * 22.0 and so 22 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Sends the id under the "task_id" extra; the add button passes -1L to ask for a new task.
     */
    private fun openEditor(taskId: Long) {
        startActivity(
            Intent(this, TimerTaskEditActivity::class.java).putExtra("task_id", taskId),
        )
    }

    /**
     * Clears the list container first, so calling this on every resume never duplicates cards. An
     * empty database shows one centered hint and returns early.
     */
    private fun render() {
        listBox.removeAllViews()
        val tasks = db.all()
        if (tasks.isEmpty()) {
            listBox.addView(TextView(this).apply {
                text = getString(R.string.timer_empty_list)
                textSize = 14f
                setTextColor(Ui.SUB)
                gravity = Gravity.CENTER
                setLineSpacing(dp(4).toFloat(), 1f)
                setPadding(0, dp(48), 0, dp(48))
            })
            return
        }
        for (task in tasks) {
            listBox.addView(taskCard(task))
            // Adds an 8dp spacer after every card, including the last; -1 is MATCH_PARENT width.
            listBox.addView(View(this).apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(8))
            })
        }
    }

    private fun rounded(radius: Int, color: Int): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(radius).toFloat()
            setColor(color)
        }

    /**
     * A tap opens the detail page with the same "task_id" extra. A long press gives haptic
     * feedback and runs the task at once through TimerTaskUi.runNow.
     */
    private fun taskCard(task: TimerTaskDb.Task): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = rounded(8, Ui.SURFACE)
        isClickable = true
        setOnClickListener(ClickRouter(this@TimerTaskActivity, task, 17))
        setOnLongClickListener(LongClickDispatcher(this@TimerTaskActivity, task, 3))

        // 第一行：名称 + 右侧下次运行时间
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = task.name
                textSize = 16f
                // Disabled tasks get a dimmed name, matching the dimmed status label on the right.
                setTextColor(if (task.enabled) Ui.TEXT else Ui.SUB)
                setTypeface(typeface, Typeface.BOLD)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Zero width with weight 1 lets the name take the leftover width and ellipsize,
                // while the next-run label keeps its natural size.
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(TextView(context).apply {
                // Only enabled tasks show the next run time; disabled ones show a fixed disabled
                // label instead.
                if (task.enabled) {
                    text = getString(R.string.timer_next, TimerTaskUi.nextHhmm(this@TimerTaskActivity, task))
                    setTextColor(Ui.PRIMARY)
                    typeface = Typeface.DEFAULT_BOLD
                } else {
                    text = getString(R.string.timer_disabled)
                    setTextColor(Ui.SUB)
                }
                textSize = 12f
                setPadding(dp(8), 0, 0, 0)
            })
        })

        // 第二行：抬头 cron 描述 · 允许工具数
        val allowCount = TimerTaskUi.allowKeys(task.allowTools).size
        addView(TextView(context).apply {
            text = task.cronDesc + " · " + (if (allowCount > 0)
                getString(R.string.allow_count, allowCount) else getString(R.string.allow_none_short))
            textSize = 13f
            setTextColor(Ui.SUB)
            setPadding(0, dp(7), 0, 0)
        })

        // 第三行：上次执行 fmt · 结果
        addView(TextView(context).apply {
            // A lastRunTs of zero or less counts as never run, so no success or failure colour is
            // shown.
            if (task.lastRunTs > 0L) {
                val ok = TimerTaskUi.lastOk(task)
                text = getString(R.string.timer_last, TimerTaskUi.fmt(task.lastRunTs)) + " · " +
                    getString(if (ok) R.string.result_ok else R.string.result_fail)
                setTextColor(if (ok) Ui.OK else Ui.DANGER)
            } else {
                text = getString(R.string.timer_never_ran)
                setTextColor(Ui.SUB)
            }
            textSize = 12f
            setPadding(0, dp(6), 0, 0)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        // Initializes the config objects before any page content is built.
        ApiConfig.init(this); MemoryApiConfig.init(this); ModeConfig.init(this)
        db = TimerTaskDb(this)

        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.timer_title)) { bar ->
            bar.addView(ImageView(this).apply {
                setImageResource(R.drawable.ic_report)
                setColorFilter(Ui.TEXT)
                setPadding(dp(10), dp(6), dp(6), dp(6))
                contentDescription = getString(R.string.cd_run_report)
                isClickable = true
                Ui.press(this)
                setOnClickListener {
                    startActivity(Intent(this@TimerTaskActivity, TimerHealthActivity::class.java))
                }
            })
        })
        // Zero height with weight 1 makes the scroll area fill the space below the title bar. The
        // 92dp bottom padding covers the 56dp button, its 20dp margin and a 16dp gap.
        root.addView(ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
            setPadding(dp(12), dp(8), dp(12), dp(92))  // 底部留出 FAB 空间
            addView(listBox)
        })

        // 右下角 FAB：新建任务。悬在 root 之上（root 填满整屏，FAB 经外层 FrameLayout 叠放）。
        val fabContainer = android.widget.FrameLayout(this).apply { setBackgroundColor(Ui.BG) }
        // The page goes in first and the button second, so the button draws on top.
        fabContainer.addView(root, android.widget.FrameLayout.LayoutParams(-1, -1))
        val fabLp = android.widget.FrameLayout.LayoutParams(dp(56), dp(56), Gravity.END or Gravity.BOTTOM)
            .apply { setMargins(0, 0, dp(20), dp(20)) }
        val fab = android.widget.ImageButton(this).apply {
            setImageResource(R.drawable.ic_fab_add)
            setColorFilter(0xFFFFFFFF.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Ui.PRIMARY)
            }
            elevation = dp(6).toFloat()
            contentDescription = getString(R.string.cd_new_task)
            Ui.press(this)
            setOnClickListener { openEditor(-1L) }
        }
        fabContainer.addView(fab, fabLp)
        // On API 35 and above, adds the navigation bar's bottom inset to the button's bottom
        // margin. For example, a 63 px bar gives a margin of dp(20) + 63. The insets are passed on
        // unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            fab.setOnApplyWindowInsetsListener { v, insets ->
                val nav = insets.getInsets(android.view.WindowInsets.Type.navigationBars())
                fabLp.setMargins(0, 0, dp(20), dp(20) + nav.bottom)
                v.layoutParams = fabLp
                insets
            }
        }
        setContentView(fabContainer)
    }

    override fun onResume() {
        super.onResume()
        // Makes sure the keep-alive service is running before the list is rebuilt.
        TimerKeepAliveService.ensure(this)
        render()
    }

    companion object {
        /** ClickRouter 17：点任务卡片进详情页。 */
        @JvmStatic
        fun onTaskCardClick(act: TimerTaskActivity, task: TimerTaskDb.Task, v: View) {
            act.startActivity(
                Intent(act, TimerTaskDetailActivity::class.java)
                    .putExtra("task_id", task.id))
        }

        /** LongClickDispatcher 3：长按任务卡片立即执行。 */
        @JvmStatic
        fun onTaskCardLongClick(act: TimerTaskActivity, task: TimerTaskDb.Task, v: View): Boolean {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
            TimerTaskUi.runNow(act, task)
            // Returning true consumes the long press, so the tap listener does not also fire.
            return true
        }
    }
}
