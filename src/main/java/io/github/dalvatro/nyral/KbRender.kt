/*
 * Fills KnowledgeBaseActivity's container for its three modes: the book list (or, while the search
 * box holds text, the matching entries), the chapters of one book and the entries of one chapter.
 * Each row is a card with an icon glyph, a title, a count or time line and an arrow; tapping it
 * opens the next level through AiBubbleActionClickListener case 11, which calls runRowClick.
 */
package io.github.dalvatro.nyral

import android.content.Intent
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** 书列表；有搜索词时改为显示匹配的条目。 */
fun renderBooks(a: KnowledgeBaseActivity) {
    if (a.query.isNotEmpty()) { renderSearch(a); return }
    val books = a.db.listBooks()
    if (books.isEmpty()) { a.container.addView(emptyText(a, a.getString(R.string.kb_empty_books))); return }
    for (b in books) {
        val sub = a.getString(R.string.kb_book_sub, a.db.chapterCount(b.id), a.db.entryCountOfBook(b.id))
        a.container.addView(row(a, a.getString(R.string.kb_icon_book_l), b.title, sub) {
            a.startActivity(Intent(a, KnowledgeBaseActivity::class.java).putExtra("mode", "chapter").putExtra("bookId", b.id))
        })
    }
}

/** 一本书的章列表。 */
fun renderChapters(a: KnowledgeBaseActivity) {
    val chapters = a.db.listChapters(a.bookId)
    if (chapters.isEmpty()) { a.container.addView(emptyText(a, a.getString(R.string.kb_empty_chapters))); return }
    for (c in chapters) {
        val sub = a.getString(R.string.kb_chapter_sub, a.db.entryCount(c.id), KnowledgeUi.rel(a, c.updatedTs))
        a.container.addView(row(a, a.getString(R.string.kb_icon_chapter_l), c.title, sub) {
            a.startActivity(Intent(a, KnowledgeBaseActivity::class.java).putExtra("mode", "entry").putExtra("chapterId", c.id))
        })
    }
}

/** 一章的条目列表，顶部标条数。 */
fun renderEntries(a: KnowledgeBaseActivity) {
    val entries = a.db.listEntries(a.chapterId)
    if (entries.isEmpty()) { a.container.addView(emptyText(a, a.getString(R.string.kb_empty_entries))); return }
    a.container.addView(Ui.hint(a, a.getString(R.string.kb_n_entries, entries.size)))
    for (e in entries) {
        val sub = a.getString(R.string.kb_entry_meta_short, e.version, KnowledgeUi.rel(a, e.updatedTs))
        a.container.addView(row(a, a.getString(R.string.kb_icon_entry), e.title, sub) { openEntry(a, e.id) })
    }
}

/** 搜索结果：条目标题 + 所在书 / 章。 */
private fun renderSearch(a: KnowledgeBaseActivity) {
    val hits = a.db.searchEntries(a.query)
    if (hits.isEmpty()) { a.container.addView(emptyText(a, a.getString(R.string.kb_search_empty))); return }
    a.container.addView(Ui.hint(a, a.getString(R.string.kb_search_count, hits.size)))
    for (h in hits) {
        a.container.addView(row(a, a.getString(R.string.kb_icon_entry), h.entry.title, "${h.bookTitle} / ${h.chapterTitle}") {
            // The keyboard would otherwise stay up over the entry page.
            a.hideKeyboard()
            openEntry(a, h.entry.id)
        })
    }
}

private fun openEntry(a: KnowledgeBaseActivity, id: Long) {
    a.startActivity(Intent(a, KnowledgeEntryActivity::class.java).putExtra("entryId", id))
}

/** AiBubbleActionClickListener 11：行点击。 */
fun runRowClick(onClick: () -> Unit, v: View) = onClick()

private fun row(a: KnowledgeBaseActivity, icon: String, title: String, sub: String, onClick: () -> Unit): View =
    Ui.card(a, 14).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(a.dp(14), a.dp(12), a.dp(10), a.dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = a.dp(10) }
        addView(Ui.iconBadge(a, icon))
        addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(12), 0, 0, 0)
            addView(Ui.itemTitle(a, title).apply { typeface = Typeface.DEFAULT_BOLD; maxLines = 2 })
            addView(Ui.itemSub(a, sub))
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(Ui.arrow(a))
        Ui.press(this)
        setOnClickListener(AiBubbleActionClickListener(onClick, 11))
    }

private fun emptyText(a: KnowledgeBaseActivity, text: String): View = TextView(a).apply {
    this.text = text
    textSize = 14f
    setTextColor(Ui.SUB)
    gravity = Gravity.CENTER
    setPadding(a.dp(16), a.dp(48), a.dp(16), a.dp(16))
}
