/*
 * The long-term memory list, opened from settings. It shows how many memories there are and one
 * card per memory, newest first: the text (three lines at most), the time it was captured and the
 * chat it came from, with an edit and a delete icon. Tapping a card opens the detail dialog of
 * MemoryListDialogs.kt, which leads to edit (re-embedding through embedder) or delete. The "⋯"
 * menu of the title bar (MemoryMulti.kt) turns on multi-select, where taps select cards and a
 * bottom bar deletes the selection, or deletes every memory. refresh() rebuilds the list from the
 * database each time.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** 长期记忆列表：查看、编辑、删除，支持多选删除与全部删除。 */
class MemoryListActivity : Activity() {
    /**
     * Opened in onCreate as its own MemoryDb(this); refresh reads the list from it, and the bulk
     * deletes in MemoryMulti.kt write through it.
     */
    internal lateinit var db: MemoryDb
    /** Re-embeds edited text (MemoryListDialogs.saveEdit). */
    internal val embedder = MemoryEmbedder
    /**
     * A MainScope tied to this activity: onDestroy cancels it, so coroutines launched on it stop
     * when the page goes away.
     */
    internal val uiScope: CoroutineScope = MainScope()

    internal lateinit var listBox: LinearLayout
    internal lateinit var multiBar: LinearLayout
    internal lateinit var multiDelBtn: TextView
    /**
     * Null when the title bar's second child is not a TextView; refresh then leaves the title at
     * its initial count of 0.
     */
    private var titleTv: TextView? = null
    internal var moreBtn: TextView? = null
    /**
     * Set by toggleMemoryMenu and cleared by dismissMemoryMenu; onDestroy dismisses it so the menu
     * window does not outlive the activity.
     */
    internal var popup: PopupWindow? = null

    /** 多选模式与已选记忆 id。 */
    internal var multiMode = false
    /**
     * Insertion order is kept. The set is cleared on entering or leaving multi-select, and refresh
     * prunes it to the ids that still exist.
     */
    internal val selected = LinkedHashSet<Long>()

    internal fun dp(v: Int): Int = Ui.dp(this, v)

    internal fun formatTs(ts: Long): String = MemoryDb.fmtTs(ts)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = MemoryDb(this)
        Ui.statusBar(this)
        val root = Ui.pageRoot(this)
        // The title starts at a count of 0; the refresh at the end of onCreate puts in the real
        // count.
        root.addView(Ui.titleBar(this, getString(R.string.memory_count, 0),
            onBack = { if (multiMode) exitMulti() else finish() }) { bar ->
            titleTv = bar.getChildAt(1) as? TextView
            moreBtn = TextView(this).apply {
                text = "\u22ef"
                textSize = 26f
                setTextColor(Ui.TEXT)
                setPadding(dp(12), 0, dp(6), 0)
                // The same button both opens and closes the menu; onListTouch leaves outside
                // touches on this button to this click, so the menu is not reopened at once.
                setOnClickListener { toggleMemoryMenu(this@MemoryListActivity) }
                Ui.press(this)
            }
            bar.addView(moreBtn)
        })
        val scroll = ScrollView(this).apply { isFillViewport = true; overScrollMode = View.OVER_SCROLL_NEVER }
        listBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(6), dp(16), dp(16))
        }
        scroll.addView(listBox)
        // Height 0 with weight 1 lets the list fill the space left over, so the multi-select bar
        // below stays on screen.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        // Multi-select bar: shown only in multi-select mode, below the list.
        multiBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(16), dp(8), dp(16), dp(12))
            visibility = View.GONE
        }
        multiBar.addView(Ui.dialogCancelBtn(this, getString(R.string.dialog_cancel)) { exitMulti() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = dp(8) })
        multiDelBtn = Ui.dangerBtn(this, getString(R.string.memory_del_selected)) { confirmDeleteSelectedMems(this) }
        multiBar.addView(multiDelBtn, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(8) })
        root.addView(multiBar, LinearLayout.LayoutParams(-1, -2))
        setContentView(root)
        // Builds the first list and sets the multi-select bar's visibility.
        refresh()
    }

    override fun onDestroy() {
        dismissMemoryMenu(this)
        uiScope.cancel()
        super.onDestroy()
    }

    /**
     * Back behaves like the title bar's back arrow: in multi-select it only leaves the mode,
     * otherwise it closes the page.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (multiMode) exitMulti() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** 重新读库并重建列表。 */
    fun refresh() {
        // A failed read shows the empty-list text instead of crashing the page.
        val mems = try { db.allCached() } catch (e: Exception) { emptyList() }
        // Selected ids that are gone (deleted elsewhere) are dropped.
        selected.retainAll(mems.map { it.id }.toSet())
        titleTv?.text = getString(R.string.memory_count, mems.size)
        listBox.removeAllViews()
        if (mems.isEmpty()) {
            listBox.addView(TextView(this).apply {
                text = getString(R.string.memory_none)
                textSize = 14f; setTextColor(Ui.SUB); gravity = Gravity.CENTER
                setPadding(dp(16), dp(60), dp(16), dp(16))
            })
        }
        // Cards follow allCached's order; the whole list is rebuilt, so earlier row views and
        // their listeners are dropped.
        for (m in mems) listBox.addView(memRow(m))
        updateMultiBar()
    }

    private fun memRow(m: MemoryDb.Mem): LinearLayout {
        val row = Ui.card(this, 14)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(dp(12), dp(10), dp(6), dp(10))
        row.layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) }
        // Shared holder, so the row and icon listeners can reach the check box; it stays null
        // outside multi-select, and toggleSelect then skips applyCheck.
        val checkRef = Ref.ObjectRef<TextView?>()
        if (multiMode) {
            val check = Ui.check(this, m.id in selected)
            checkRef.element = check
            row.addView(check, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(10) })
        }
        row.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = m.content; textSize = 14f; setTextColor(Ui.TEXT)
                maxLines = 3; ellipsize = TextUtils.TruncateAt.END
            })
            // A null or blank chat title falls back to the unnamed-session string.
            val src = m.sessionTitle?.takeIf { it.isNotBlank() } ?: getString(R.string.memory_unnamed_session)
            addView(TextView(context).apply {
                // An empty timestamp is filtered out so the line does not start with a dangling
                // separator.
                text = listOf(formatTs(m.ts), src).filter { it.isNotEmpty() }.joinToString("  ·  ")
                textSize = 12f; setTextColor(Ui.SUB); setPadding(0, dp(4), 0, 0)
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(TextView(this).apply {
            text = getString(R.string.memory_edit); textSize = 13f; setTextColor(Ui.PRIMARY)
            setPadding(dp(10), dp(6), dp(6), dp(6))
            Ui.press(this)
            // Code 0 routes to onMemoryEditClick.
            setOnClickListener(MemoryClickListener(this@MemoryListActivity, m, row, checkRef, 0))
        })
        row.addView(ImageView(this).apply {
            setImageDrawable(UiLucideKt.lucideTrash(Ui, this@MemoryListActivity, Ui.DANGER, 16))
            setPadding(dp(8), dp(6), dp(8), dp(6))
            Ui.press(this)
            // Code 1 routes to onMemoryDeleteClick.
            setOnClickListener(MemoryClickListener(this@MemoryListActivity, m, row, checkRef, 1))
        })
        // A selected card gets a primary-coloured border; others get the plain rounded surface.
        styleRow(row, multiMode && m.id in selected)
        row.setOnClickListener { if (multiMode) toggleSelect(m, row, checkRef) else showDetail(m) }
        return row
    }

    private fun styleRow(row: LinearLayout, on: Boolean) {
        row.background = if (on) Ui.roundedBorder(Ui.PRIMARY, 14, 1, this).apply { setColor(Ui.SURFACE) }
        else Ui.rounded(Ui.SURFACE, 14, this)
    }

    /** 多选模式下切换一条的选中状态。 */
    internal fun toggleSelect(m: MemoryDb.Mem, row: LinearLayout, checkRef: Ref.ObjectRef<TextView?>) {
        // add returns false when the id is already there; the run block then removes it and yields
        // false. So on is true only for a new selection: a first tap on id 5 selects it, a second
        // tap clears it.
        val on = selected.add(m.id) || run { selected.remove(m.id); false }
        checkRef.element?.let { Ui.applyCheck(it, on) }
        // Only this card and the bar are updated; the list is not rebuilt.
        styleRow(row, on)
        updateMultiBar()
    }

    internal fun enterMulti() {
        multiMode = true
        selected.clear()
        // A rebuild is needed because memRow adds check boxes only when multiMode is set.
        refresh()
    }

    internal fun exitMulti() {
        multiMode = false
        selected.clear()
        refresh()
    }

    private fun updateMultiBar() {
        multiBar.visibility = if (multiMode) View.VISIBLE else View.GONE
        // The selection count is appended only when something is selected, for example "(2)".
        multiDelBtn.text = if (selected.isEmpty()) getString(R.string.memory_del_selected)
        else "${getString(R.string.memory_del_selected)} (${selected.size})"
    }

    companion object {
        /** MemoryClickListener 0：编辑（多选模式下改为切换选中）。 */
        @JvmStatic
        fun onMemoryEditClick(act: MemoryListActivity, mem: MemoryDb.Mem, row: LinearLayout, checkRef: Ref.ObjectRef<TextView?>, v: View) {
            // In multi-select the edit icon acts like a tap on the card and toggles selection.
            if (act.multiMode) act.toggleSelect(mem, row, checkRef) else act.showEdit(mem)
        }

        /** MemoryClickListener 1：删除单条（多选模式下改为切换选中）。 */
        @JvmStatic
        fun onMemoryDeleteClick(act: MemoryListActivity, mem: MemoryDb.Mem, row: LinearLayout, checkRef: Ref.ObjectRef<TextView?>, v: View) {
            // The delete icon likewise only toggles selection in multi-select, so a single delete
            // cannot happen mid-selection.
            if (act.multiMode) act.toggleSelect(mem, row, checkRef) else act.confirmDelete(mem)
        }
    }
}
