/*
 * Shows one knowledge-base entry, looked up by the "entryId" intent extra: its title, a metadata
 * line, Markdown-rendered content, and then either edit and delete buttons or a restore button,
 * depending on whether the entry is soft-deleted. render() rebuilds the scrolling body from the
 * database each time it runs. Saving an edit calls render() again on the same container, while
 * delete and restore write to the database and then close the activity. A history dialog lists the
 * entry's audit records. Every method reads from or writes to the db instance created in onCreate,
 * so onCreate must run first.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File

class KnowledgeEntryActivity : Activity() {
    private lateinit var db: KnowledgeBaseDb
    /**
     * Defaults to 0 when the extra is missing. render then depends on getEntry(0), and a null
     * result closes the activity.
     */
    private var entryId = 0L
    /** render() 的目标容器, 在 onCreate 中赋值。 */
    private var bodyContainer: LinearLayout? = null
    /**
     * Converts a dp value to pixels via Ui.dp for this activity.
     */
    private fun dp(v: Int) = Ui.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = KnowledgeBaseDb(this)
        entryId = intent.getLongExtra("entryId", 0L)

        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.kb_entry_detail)) { bar ->
            bar.addView(TextView(this).apply {
                text = getString(R.string.kb_history)
                textSize = 14f; setTextColor(Ui.PRIMARY)
                setPadding(dp(10), dp(0), dp(2), dp(0))
                // The history link in the title bar opens the audit dialog built by showHistory.
                setOnClickListener { showHistory() }
                Ui.press(this)
            })
        })
        // fillViewport stretches the body to at least the scroll view's height, even when the
        // content is short.
        val scroll = ScrollView(this).apply { setFillViewport(true); overScrollMode = View.OVER_SCROLL_NEVER }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(14), dp(18), dp(20))
        }
        bodyContainer = body
        scroll.addView(body)
        // A height of 0 with weight 1 makes the scroll view fill all the space left under the
        // title bar.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        render(body)
    }

    private fun render(body: LinearLayout) {
        // Clearing first makes render repeatable, so a re-render after saving replaces the views
        // instead of appending a second copy.
        body.removeAllViews()
        // A missing entry shows a toast and finishes the activity. The return stops the remaining
        // views from being built with no entry.
        val e = db.getEntry(entryId) ?: run {
            Toast.makeText(this, getString(R.string.kb_gone), Toast.LENGTH_SHORT).show(); finish(); return
        }
        body.addView(TextView(this).apply {
            text = e.title; textSize = 20f
            typeface = Typeface.DEFAULT_BOLD; setLineSpacing(dp(2).toFloat(), 1f); setTextColor(Ui.TEXT)
        })
        body.addView(TextView(this).apply {
            // The metadata line is built from parts joined by " · ". For version 3 from session 12
            // that is not deleted, it reads "v3 · <source> · <updated>". The source part appears
            // only when sourceSessionId is positive.
            val parts = mutableListOf("v${e.version}")
            if (e.sourceSessionId > 0) parts += getString(R.string.kb_source, e.sourceSessionId)
            if (e.deleted) parts += getString(R.string.kb_deleted_tag)
            text = "${parts.joinToString(" · ")} · ${getString(R.string.kb_updated_at, KnowledgeUi.rel(context, e.updatedTs))}"
            textSize = 12f; setTextColor(Ui.SUB); setPadding(0, dp(7), 0, dp(4))
        })
        body.addView(TextView(this).apply {
            textSize = 15f; setLineSpacing(dp(3).toFloat(), 1f); includeFontPadding = false; setTextColor(Ui.TEXT)
            setPadding(0, dp(12), 0, 0)
            renderMd(this, e.content)
        })

        // A live entry gets edit and delete side by side, each with weight 1 so they split the row
        // equally. A deleted entry only offers restore.
        if (!e.deleted) {
            body.addView(View(this), LinearLayout.LayoutParams(-1, dp(14)))
            body.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(Ui.primaryBtn(this@KnowledgeEntryActivity, getString(R.string.kb_edit)) { showEdit(e) },
                    LinearLayout.LayoutParams(0, dp(42), 1f).apply { marginEnd = dp(8) })
                addView(Ui.dangerBtn(this@KnowledgeEntryActivity, getString(R.string.kb_delete)) { confirmDelete() },
                    LinearLayout.LayoutParams(0, dp(42), 1f).apply { marginStart = dp(8) })
            })
        } else {
            body.addView(View(this), LinearLayout.LayoutParams(-1, dp(14)))
            body.addView(Ui.primaryBtn(this, getString(R.string.kb_restore)) { restore() },
                LinearLayout.LayoutParams(-1, dp(42)))
        }
    }

    /** Markdown 渲染 (表格 + 图片); 图片按 filesDir 下的相对路径解码, 容器宽度用 post 回填最大宽度。 */
    private fun renderMd(tv: TextView, raw: String) {
        // Blank content shows empty text and skips parsing entirely.
        if (raw.isBlank()) { tv.text = ""; return }
        // MdSpannable settings are shared static state, so the density and image loader are set
        // again before every parse.
        MdSpannable.density = resources.displayMetrics.density
        MdSpannable.kbImageLoader = { rel ->
            runCatching {
                // Image paths are resolved relative to filesDir. A missing file, a directory or
                // any thrown error yields null instead of failing the render.
                val f = File(filesDir, rel)
                if (f.exists() && f.isFile) BitmapFactory.decodeFile(f.absolutePath) else null
            }.getOrNull()
        }
        // The view's width is only known after layout, so the maximum widths are stored from a
        // posted task. That task runs after the text below is set, so the stored widths apply to
        // later renders.
        tv.post(ActivityRunnable(tv, this, 12))
        // If parsing or span building throws, the raw Markdown is shown as plain text.
        tv.text = try { MdSpannable.toSpannable(MdToSpans.parse(raw)) }
            catch (ex: Exception) { raw }
    }

    private fun restore() {
        // Restoring closes the screen rather than re-rendering it.
        db.restoreEntry(entryId)
        Toast.makeText(this, getString(R.string.kb_restored), Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun confirmDelete() {
        val (dlg, content) = Ui.dialog(this, getString(R.string.kb_delete))
        content.addView(Ui.dialogText(this, getString(R.string.kb_confirm_delete)))
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(Ui.dialogCancelBtn(this@KnowledgeEntryActivity, getString(R.string.kb_cancel)) { dlg.dismiss() },
                LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(8) })
            addView(Ui.dangerBtn(this@KnowledgeEntryActivity, getString(R.string.kb_delete)) {
                // The entry is only soft-deleted, which is why this screen can later show it with
                // a restore button.
                db.softDeleteEntry(entryId)
                dlg.dismiss()
                Toast.makeText(this@KnowledgeEntryActivity, getString(R.string.kb_deleted), Toast.LENGTH_SHORT).show()
                finish()
            }, LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginStart = dp(8) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        dlg.show()
    }

    private fun showEdit(e: KnowledgeBaseDb.Entry) {
        val (dlg, content) = Ui.dialog(this, getString(R.string.kb_edit))
        val title = EditText(this).apply {
            setText(e.title); textSize = 15f; setTextColor(Ui.TEXT)
            hint = getString(R.string.kb_title_hint); setHintTextColor(Ui.SUB)
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = Ui.roundedBorder(Ui.STROKE, 10, 1, this@KnowledgeEntryActivity)
        }
        content.addView(title, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
        val body = EditText(this).apply {
            setText(e.content); textSize = 14f; setTextColor(Ui.TEXT)
            hint = getString(R.string.kb_content_hint); setHintTextColor(Ui.SUB)
            // The multi-line flag lets Enter insert newlines in the content field.
            gravity = Gravity.TOP; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = Ui.roundedBorder(Ui.STROKE, 10, 1, this@KnowledgeEntryActivity)
            minLines = 6
        }
        content.addView(body, LinearLayout.LayoutParams(-1, dp(150)).apply { topMargin = dp(10) })
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(Ui.dialogCancelBtn(this@KnowledgeEntryActivity, getString(R.string.kb_cancel)) { dlg.dismiss() },
                LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginEnd = dp(8) })
            addView(Ui.primaryBtn(this@KnowledgeEntryActivity, getString(R.string.kb_save)) {
                // The title is trimmed, but the content is saved exactly as typed.
                val t = title.text.toString().trim(); val c = body.text.toString()
                // An empty or whitespace-only title shows a toast and keeps the dialog open, so
                // nothing is written.
                if (t.isEmpty()) { Toast.makeText(this@KnowledgeEntryActivity, getString(R.string.kb_title_empty), Toast.LENGTH_SHORT).show(); return@primaryBtn }
                // The body is rebuilt after the update so the screen shows the stored title,
                // content and metadata line.
                db.updateEntry(entryId, t, c)
                dlg.dismiss()
                Toast.makeText(this@KnowledgeEntryActivity, getString(R.string.kb_saved), Toast.LENGTH_SHORT).show()
                // bodyContainer 未赋值时跳过重绘
                bodyContainer?.let { render(it) }
            }, LinearLayout.LayoutParams(0, dp(40), 1f).apply { marginStart = dp(8) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        dlg.show()
    }

    fun showHistory() {
        // Fetches at most 200 audit records for kind "entry" and this id, and lists them in the
        // order the db returns.
        val audits = db.audits("entry", entryId, 200)
        val (dlg, content) = Ui.dialog(this, getString(R.string.kb_history), 0.6)
        if (audits.isEmpty()) {
            content.addView(Ui.dialogText(this, getString(R.string.kb_audit_empty)))
        } else {
            for (a in audits) {
                content.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(2))
                    addView(TextView(context).apply {
                        text = "${KnowledgeUi.rel(context, a.ts)}  ·  ${KnowledgeUi.actionLabel(context, a.action)}"
                        textSize = 12f; setTextColor(Ui.SUB)
                    })
                    addView(TextView(context).apply {
                        text = a.summary; textSize = 14f; setTextColor(Ui.TEXT)
                        setPadding(0, dp(2), 0, 0)
                    })
                })
                // A 10 dp spacer separates consecutive records.
                content.addView(View(this), LinearLayout.LayoutParams(-1, dp(10)))
            }
        }
        content.addView(Ui.primaryBtn(this, getString(R.string.kb_done)) { dlg.dismiss() },
            LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(12) })
        dlg.show()
    }

    companion object {
        /** Posted from renderMd (ActivityRunnable kind 12) once the view has its width. */
        @JvmStatic
        fun refreshMdWidths(tv: TextView, act: KnowledgeEntryActivity) {
            // Two dp are kept back from the width. For example, 1080 px at density 3 gives 1074. A
            // zero or negative result leaves the previous values in place.
            val px = tv.width - act.dp(2)
            if (px > 0) { MdSpannable.tableMaxWidth = px; MdSpannable.kbImageMaxWidth = px }
        }
    }
}
