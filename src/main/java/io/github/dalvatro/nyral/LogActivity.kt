/*
 * The app log screen, built in code: two tabs (main log, memory log) read back from LogStore's
 * files, newest entries at the bottom, plus title-bar actions to refresh, copy, share and clear
 * the shown log. The actions share AiBubbleActionClickListener kind 12 (onActionClick); the clear
 * confirmation's button is ClickRouter kind 6 (b). Reading runs on a worker thread.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

class LogActivity : Activity() {

    /** true = the memory log ("mem" tag), false = the main log. */
    internal var memTab = false
    private lateinit var tabMain: TextView
    private lateinit var tabMem: TextView
    private lateinit var body: TextView
    private lateinit var scroll: ScrollView
    /** Text shown now, used by copy and share. */
    internal var shown: String = ""

    private fun dp(v: Int) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.log_01), onAction = { bar ->
            bar.addView(action(getString(R.string.log_04)) { load() })
            bar.addView(action(getString(R.string.log_05)) { copyShown() })
            bar.addView(action(getString(R.string.log_06)) { shareShown() })
            bar.addView(action(getString(R.string.log_07)) { confirmClear() })
        }))
        fun tab(res: Int, mem: Boolean) = TextView(this).apply {
            text = getString(res); textSize = 14f; gravity = Gravity.CENTER
            setPadding(0, dp(8), 0, dp(8))
            setOnClickListener(AiBubbleActionClickListener({ memTab = mem; load() }, 12))
        }
        tabMain = tab(R.string.log_02, false)
        tabMem = tab(R.string.log_03, true)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(4), dp(16), dp(8))
            addView(tabMain, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(6) })
            addView(tabMem, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(6) })
        })
        body = TextView(this).apply {
            textSize = 11f; setTextColor(Ui.TEXT); typeface = Typeface.MONOSPACE
            setTextIsSelectable(true)
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        scroll = ScrollView(this).apply { addView(body) }
        root.addView(Ui.card(this).apply { addView(scroll, LinearLayout.LayoutParams(-1, -1)) },
            LinearLayout.LayoutParams(-1, 0, 1f).apply { setMargins(dp(16), 0, dp(16), dp(16)) })
        setContentView(root)
        load()
    }

    private fun action(label: String, run: () -> Unit): TextView = TextView(this).apply {
        text = label; textSize = 13f; setTextColor(Ui.PRIMARY)
        setPadding(dp(8), dp(6), dp(8), dp(6))
        setOnClickListener(AiBubbleActionClickListener(run, 12))
    }

    /** Reads the chosen log off the UI thread and shows it scrolled to the end. */
    internal fun load() {
        Ui.chip(tabMain, !memTab, this)
        Ui.chip(tabMem, memTab, this)
        val mem = memTab
        Thread({
            val text = try {
                // The main tab shows every tag but "mem", which has its own log.
                val entries = if (mem) LogStore.history("mem") else LogStore.history(null).filter { it.tag != "mem" }
                entries.joinToString("\n") { it.line() }
            } catch (e: Exception) {
                getString(R.string.log_12, e.message ?: "null")
            }
            runOnUiThread {
                if (isFinishing || mem != memTab) return@runOnUiThread
                shown = text
                body.text = text.ifEmpty { getString(R.string.log_08) }
                scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
            }
        }, "nyral-log-read").start()
    }

    private fun copyShown() {
        if (shown.isEmpty()) return
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        // Large logs are cut to their last part, which is what matters when reporting a problem.
        cm.setPrimaryClip(ClipData.newPlainText("log", shown.takeLast(200_000)))
        Toast.makeText(this, getString(R.string.log_09), Toast.LENGTH_SHORT).show()
    }

    private fun shareShown() {
        if (shown.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, getString(if (memTab) R.string.log_export_mem else R.string.log_export_main))
            putExtra(Intent.EXTRA_TEXT, shown.takeLast(200_000))
        }
        try {
            startActivity(Intent.createChooser(send, getString(R.string.log_06)))
        } catch (_: Exception) {
            Toast.makeText(this, getString(R.string.log_13), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmClear() {
        val (dlg, inner) = Ui.dialog(this, getString(R.string.log_07))
        inner.addView(Ui.dialogText(this, getString(R.string.log_10)))
        inner.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(Ui.dialogCancelBtn(this@LogActivity, getString(R.string.dialog_cancel)) { dlg.dismiss() },
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
            addView(Ui.dangerBtn(this@LogActivity, getString(R.string.log_07)) {}.apply {
                setOnClickListener(ClickRouter(this@LogActivity, dlg, 6))
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        })
        dlg.show()
    }

    companion object {
        /** Title-bar action or tab (AiBubbleActionClickListener kind 12). */
        @JvmStatic
        fun onActionClick(action: Function0<*>, v: View) {
            action.invoke()
        }

        /**
         * Confirmed clear (ClickRouter kind 6): deletes the shown log's files under filesDir/logs,
         * where LogStore keeps them, and reloads.
         */
        @JvmStatic
        fun b(act: LogActivity, dialog: Dialog, v: View) {
            dialog.dismiss()
            val dir = File(act.filesDir, "logs")
            val name = if (act.memTab) "mem" else "main"
            File(dir, "$name.log").delete()
            File(dir, "$name.log.old").delete()
            Toast.makeText(act, act.getString(R.string.log_11), Toast.LENGTH_SHORT).show()
            act.load()
        }
    }
}
