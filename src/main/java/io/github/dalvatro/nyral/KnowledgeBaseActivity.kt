/*
 * Shows one screen that lists books, the chapters of one book, or the entries of one chapter from
 * a KnowledgeBaseDb, chosen by the "mode" extra. onCreate builds the title bar, a search row in
 * book mode only, and a scrolling container. refresh empties that container and passes the
 * activity to renderBooks, renderChapters or renderEntries, which can then reach its internal
 * fields such as mode, bookId, chapterId and query. refresh runs on every onResume and on every
 * change to the search text, so the list is rebuilt each time. A non-empty query is kept across
 * recreation through the saved instance state.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView

/** Knowledge base page: shows books, chapters or entries depending on the "mode" extra.
 *  The book list also has a search box and a "⋯" button for the more popup. */
class KnowledgeBaseActivity : Activity() {

    /**
     * Assigned only when the title bar is built in book mode; it stays null in the other modes.
     */
    internal var moreBtn: TextView? = null
    internal var popup: PopupWindow? = null

    override fun onDestroy() {
        super.onDestroy()
        KbMorePopupKt.dismissMorePopup(this)
    }

    internal lateinit var db: KnowledgeBaseDb
    internal lateinit var container: LinearLayout
    internal var searchEt: EditText? = null

    /**
     * Any value other than "chapter" or "entry" falls through to the book list, both for the title
     * and in refresh.
     */
    internal var mode = "book"
    /**
     * Stays 0 when the intent has no such extra.
     */
    internal var bookId = 0L
    internal var chapterId = 0L
    /**
     * Holds the trimmed search text; it is empty when nothing but spaces has been typed.
     */
    internal var query = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = KnowledgeBaseDb(this)
        mode = intent.getStringExtra("mode") ?: "book"
        bookId = intent.getLongExtra("bookId", 0L)
        chapterId = intent.getLongExtra("chapterId", 0L)

        Ui.statusBar(this)
        // A null lookup, for example when the id extra was missing and is 0, falls back to the
        // generic string resource.
        val titleText = when (mode) {
            "chapter" -> db.getBook(bookId)?.title ?: getString(R.string.kb_chapters)
            "entry" -> db.getChapter(chapterId)?.title ?: getString(R.string.kb_entries)
            else -> getString(R.string.kb_title)
        }
        // The "⋯" more button is only added to the title bar on the book list.
        val root = Ui.pageRoot(this).apply {
            // The trailing lambda is given the bar to append the button to; other modes pass null,
            // so the bar gets nothing extra.
            addView(Ui.titleBar(this@KnowledgeBaseActivity, titleText, onAction = if (mode == "book") { bar: LinearLayout ->
                moreBtn = TextView(this@KnowledgeBaseActivity).apply {
                    text = "\u22ef"
                    textSize = 26f
                    setTextColor(Ui.TEXT)
                    setPadding(dp(12), dp(0), dp(6), dp(0))
                    setOnClickListener { KbMorePopupKt.toggleMorePopup(this@KnowledgeBaseActivity) }
                    Ui.press(this)
                }
                bar.addView(moreBtn)
            } else null))
        }

        // Search box filtering the list; only on the book list (mode book).
        if (mode == "book") {
            val searchRow = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(8), dp(16), dp(2))
            }
            val et = Ui.input(this, getString(R.string.kb_search_hint)).apply {
                isSingleLine = true
                inputType = InputType.TYPE_CLASS_TEXT
                imeOptions = EditorInfo.IME_ACTION_SEARCH
                // Width 0 with weight 1 lets the input take all the space the clear button leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            // A tappable ✕ beside the box that clears the search;
            // hidden until there's something to clear.
            val clearBtn = TextView(this@KnowledgeBaseActivity).apply {
                text = "×"
                textSize = 20f
                setTextColor(Ui.SUB)
                gravity = Gravity.CENTER
                setPadding(dp(12), 0, dp(2), dp(4))
                visibility = View.GONE
                setOnClickListener(ClickRouter(et, this@KnowledgeBaseActivity, 5))
                Ui.press(this)
            }
            et.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Because of the trim, typing only spaces keeps the clear button hidden, but
                    // refresh still runs.
                    query = s?.toString()?.trim() ?: ""
                    clearBtn.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                    // Each edit rebuilds the whole list from scratch.
                    refresh()
                }
            })
            // Dismiss the keyboard when the IME's search action is pressed, keeping the text.
            et.setOnEditorActionListener(EditorActionDispatchListener(this, 0))
            searchRow.addView(et)
            searchRow.addView(clearBtn)
            root.addView(searchRow)
            // Kept so hideKeyboard and the restore step can reach the box; it stays null outside
            // book mode.
            searchEt = et
        }

        container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(16))
        }
        // Height 0 with weight 1 makes the scroll view fill the height left below the title and
        // search rows, and isFillViewport stretches the container to at least that height.
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            addView(container, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
        (savedInstanceState?.getString(KEY_QUERY) ?: "").takeIf { it.isNotEmpty() }?.let {
            searchEt?.setText(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // An empty query is not written, so the key is missing and restore reads it as an empty
        // string.
        if (query.isNotEmpty()) outState.putString(KEY_QUERY, query)
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Returns early if refresh is reached before onCreate assigns container, which would make
        // the lateinit access throw.
        if (!::container.isInitialized) return
        container.removeAllViews()
        when (mode) {
            "chapter" -> renderChapters(this)
            "entry" -> renderEntries(this)
            else -> renderBooks(this)
        }
    }

    internal fun dp(v: Int) = Ui.dp(this, v)

    internal fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Without a search box the decor view's window token is used instead.
        val focused = searchEt ?: window.decorView
        imm.hideSoftInputFromWindow(focused.windowToken, 0)
        // Clearing focus as well stops the box from keeping the cursor after the keyboard closes.
        searchEt?.clearFocus()
    }

    companion object {
        private const val KEY_QUERY = "kb_query"

        /** Clear button (ClickRouter kind 5): empties the search box and hides the keyboard. */
        @JvmStatic
        fun onClearSearchClick(et: EditText, act: KnowledgeBaseActivity, v: View?) {
            et.setText("")
            act.hideKeyboard()
        }

        /** Search box IME action (EditorActionDispatchListener kind 0). */
        @JvmStatic
        fun handleEditorAction(act: KnowledgeBaseActivity, tv: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                act.hideKeyboard()
                return true
            }
            return false
        }
    }
}
