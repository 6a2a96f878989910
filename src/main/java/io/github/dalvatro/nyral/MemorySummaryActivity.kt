/*
 * Builds a page that loads up to 200 memory index rows from MemoryDb, shows each as a card with
 * its status, time and title, and offers a button that copies every row as plain text. onCreate
 * does all the work in one pass. It reads the rows once and prebuilds the clipboard text from
 * them. It then fills a scrolling column with the cards. The copy button is made only when rows
 * exist, and it is added to the root after the scroll view, so it stays below the list rather than
 * scrolling with it.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup

// 记忆总结页：逐条列出 loadIndexPage 返回的索引条目（状态、时间、标题），并可一键复制全部。
class MemorySummaryActivity : Activity() {

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating; for example, 16
     * at density 2.75 gives 44.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Any status code other than 1 to 4 gives an empty string, which both callers filter out so no
     * stray separator appears.
     */
    private fun indexStatusLabel(s: Int): String = when (s) {
        2 -> "待办"
        3 -> "已完成"
        4 -> "已废弃"
        1 -> "进行中"
        else -> ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        root.addView(Ui.titleBar(this, getString(R.string.msum_02)))

        // Any exception while loading leaves an empty list, so the page shows the empty message
        // instead of failing.
        val rows = try { MemoryDb(this).loadIndexPage(200) } catch (_: Exception) { emptyList() }
        // 复制用全文：每条一行，非空的状态与时间作前缀，后接标题。
        val all = rows.joinToString("\n") { r ->
            val prefix = listOf(indexStatusLabel(r.status), MemoryDb.fmtTs(r.ts)).filter { it.isNotEmpty() }.joinToString(" ")
            // A row whose status label and formatted time are both empty is copied as its title
            // alone, with no leading space.
            if (prefix.isEmpty()) r.title else "$prefix ${r.title}"
        }

        val scroll = android.widget.ScrollView(this)
        val col = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        if (rows.isEmpty()) {
            col.addView(android.widget.TextView(this).apply {
                text = getString(R.string.msum_03)
                setTextColor(Ui.SUB); textSize = 14f; gravity = Gravity.CENTER_HORIZONTAL
                setLineSpacing(0f, 1.6f); setPadding(dp(20), dp(70), dp(20), dp(20))
            })
        } else {
            for (row in rows) {
                // The cards use a wider " · " separator, while the copied text joins the same
                // parts with a single space; if both parts are empty, the meta line is left blank.
                val meta = listOf(indexStatusLabel(row.status), MemoryDb.fmtTs(row.ts)).filter { it.isNotEmpty() }.joinToString("  ·  ")
                col.addView(Ui.card(this).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                    addView(android.widget.TextView(this@MemorySummaryActivity).apply {
                        text = meta; textSize = 12f; setTextColor(Ui.SUB)
                    })
                    addView(android.widget.TextView(this@MemorySummaryActivity).apply {
                        text = row.title
                        textSize = 14f; setTextColor(Ui.TEXT); setTypeface(typeface, android.graphics.Typeface.BOLD)
                        setLineSpacing(dp(3).toFloat(), 1f)
                        setTextIsSelectable(true); setPadding(0, dp(4), 0, 0)
                    })
                    layoutParams = android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { bottomMargin = dp(8) }
                })
            }
            // This is assigned only in the non-empty branch, so an empty page gets no copy button.
            copyBtn = android.widget.TextView(this).apply {
                text = getString(R.string.msum_01); gravity = Gravity.CENTER
                textSize = 14f; setTextColor(Color.WHITE)
                background = Ui.rounded(Ui.PRIMARY, 12, this@MemorySummaryActivity)
                setPadding(0, dp(11), 0, dp(11))
                layoutParams = android.widget.LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(dp(16), dp(8), dp(16), dp(12)) }
                isClickable = true
                // The click copies the text captured when the page was built, so later database
                // changes are not reflected.
                setOnClickListener { this@MemorySummaryActivity.copyToClipboard(all, it) }
                Ui.press(this)
            }
        }
        scroll.addView(col); scroll.isFillViewport = true
        // A height of 0 with weight 1 makes the scroll view fill the space left over, which keeps
        // the copy button visible below it.
        root.addView(scroll, android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        copyBtn?.let { root.addView(it) }
        setContentView(root)
    }

    /** 把全文复制到剪贴板并弹出提示。 */
    fun copyToClipboard(text: String, anchor: View) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager
        cm.setPrimaryClip(android.content.ClipData.newPlainText("summary", text))
        android.widget.Toast.makeText(this, getString(R.string.msum_04), android.widget.Toast.LENGTH_SHORT).show()
    }

    /**
     * This stays null until onCreate finds rows.
     */
    private var copyBtn: android.widget.TextView? = null
}
