/*
 * Renders a parsed GFM table into an existing TableLayout in place, so repeated calls while a
 * message streams update only what changed. fill walks the head and body rows of the block and
 * reuses row and cell views by position. A cell is re-rendered through Markwon only when its
 * source text, kept in the view tag, differs, and leftover cells and rows are then trimmed. Rows
 * and columns past the caps are dropped and a hint row is appended last. A posted pass then pins
 * each column's minWidth to the widest width seen so far, which is kept in the table's tag.
 */
package io.github.dalvatro.nyral.render

import android.content.Context
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import io.github.dalvatro.nyral.R
import io.github.dalvatro.nyral.Ui
import io.noties.markwon.Markwon
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead

/**
 * GFM 表格的就地填充（视图见 [TableSegmentView]）。
 */
internal object TableFiller {
    /**
     * Counts body rows only; header rows are always filled and never count toward this cap in
     * fill.
     */
    internal const val MAX_TABLE_ROWS = 100   // 单表渲染的数据行数上限
    /**
     * Passed to TableScanner.scan; the cell loop in fill stops at the colsToRender it returns.
     */
    internal const val MAX_TABLE_COLS = 10    // 单表渲染的列数上限

    /**
     * 流式渲染时的显示文本预处理（只作用于显示文本，不改变 tag 里记录的源文本）：模拟
     * commonmark 对 `*` 强调分隔符 run 的配对，每轮删掉一个未配对的 `*` run，
     * 避免半段 Markdown（如 `**ppp，512`）在表格单元格里渲染成字面 `*`。
     */
    private fun streamingDisplayText(s: String): String {
        // 流式增量边界可能落在 UTF-16 代理对中间：去掉末尾落单的高位代理。
        val trimmed = if (s.isNotEmpty() && s.last().isHighSurrogate()) s.dropLast(1) else s
        // 删掉一个 run 后配对可能随之变化，所以多轮重跑，最多 8 轮。
        var current = trimmed
        // Each round removes at most one run, so at most eight runs are dropped per call.
        val maxRounds = 8
        for (round in 0 until maxRounds) {
            // Entries are mutable: the third slot falls as later runs consume asterisks, and the
            // entry is popped when it reaches zero.
            val stack = ArrayList<IntArray>() // 未闭合的 run：[start, end, 剩余星号数]
            val lastRun = intArrayOf(-1, -1)  // 最后一个 run 的 [start, end]
            var lastRunSettled = false        // 最后一个 run 恰好配对完，或整段作为打开 run 入栈
            var v = 0
            while (v < current.length) {
                if (current[v] != '*') { v++; continue }
                var e = v
                while (e < current.length && current[e] == '*') e++
                val len = e - v
                lastRun[0] = v
                lastRun[1] = e
                // canOpen holds when a non-whitespace character precedes the run, and it gates
                // consuming open runs from the stack; canClose holds when a non-whitespace
                // character follows, and it gates pushing the remainder as a new open run.
                val canOpen = v > 0 && !current[v - 1].isWhitespace()
                val canClose = e < current.length && !current[e].isWhitespace()
                var matched = 0
                lastRunSettled = false
                if (canOpen) {
                    matched = 0
                    while (matched < len && stack.isNotEmpty()) {
                        val top = stack[stack.size - 1]
                        // Two asterisks are consumed at once when both this run's remainder and
                        // the top entry have at least two, otherwise one; e.g. a run of 3 against
                        // a top of 2 uses 2, pops it, then takes 1 from the next entry if there is
                        // one.
                        val use = if (len - matched >= 2 && top[2] >= 2) 2 else 1
                        matched += use
                        top[2] -= use
                        if (top[2] == 0) {
                            stack.removeAt(stack.size - 1)
                            // The run counts as settled only when its last asterisk empties a
                            // stack entry.
                            if (matched == len) lastRunSettled = true
                        }
                    }
                }
                if (matched < len && canClose) {
                    // Only the unconsumed remainder is pushed; a run that partly closed and partly
                    // opened counts as unsettled.
                    stack.add(intArrayOf(v, e, len - matched))
                    lastRunSettled = matched == 0
                }
                v = e
            }
            when {
                // e.g. "**ppp，512": the run at 0..2 has nothing before it, so it consumes nothing,
                // and since 'p' follows it [0,2,2] is pushed; it stays open and is cut, giving
                // "ppp，512", and the next round finds no run and returns.
                stack.isNotEmpty() -> {
                    // 仍有未闭合的 run：删掉最后一个。
                    val r = stack[stack.size - 1]
                    current = current.substring(0, r[0]) + current.substring(r[1])
                }
                // No runs, or a last run that closed exactly or opened whole, ends the loop.
                // Otherwise e.g. "abc**" has a run that finds an empty stack and nothing after it,
                // so it stays unsettled and is removed, giving "abc".
                lastRun[0] < 0 || lastRunSettled -> return current
                else -> {
                    // 最后一个 run 没有配对完：删掉它。
                    current = current.substring(0, lastRun[0]) + current.substring(lastRun[1])
                }
            }
        }
        // Reached only after eight rounds that each removed a run.
        return current
    }

    /** 截断提示文案。 */
    private fun truncationHint(shape: TableShape): String {
        // Both caps exceeded gives the combined message; otherwise the row message if data rows
        // were cut, else the column message.
        return if (shape.dataRows > shape.dataRowsToRender && shape.maxCols > shape.colsToRender)
            "… 表格过大，仅显示前 ${shape.dataRowsToRender} 行数据 × ${shape.colsToRender} 列（原表 ${shape.dataRows} 行 × ${shape.maxCols} 列）"
        else if (shape.dataRows > shape.dataRowsToRender)
            "… 仅显示前 ${shape.dataRowsToRender} 行数据（共 ${shape.dataRows} 行）"
        else
            "… 仅显示前 ${shape.colsToRender} 列（共 ${shape.maxCols} 列）"
    }

    /**
     * 把 [block] 就地填进 [hsv] 里的 TableLayout：复用已有的行和单元格，只在单元格源文本变化时
     * 用 Markwon 重新渲染。[fullText] 是整条消息的原始 Markdown，用来回查单元格源文本（见
     * [TableCellSource]）。数据行与列数按 [MAX_TABLE_ROWS]/[MAX_TABLE_COLS] 截断，截断时在最后
     * 追加一行提示。重新渲染过的单元格加入 [collection]（非 null 时）。
     */
    fun fill(
        context: Context,
        markwon: Markwon,
        renderLock: Any,
        hsv: HorizontalScrollView,
        block: TableBlock,
        fullText: String,
        collection: MutableCollection<View>? = null,
        streaming: Boolean = false,
    ) {
        // Returns without doing anything unless the scroll view's first child is a TableLayout, as
        // built by TableSegmentView.create.
        val table = hsv.getChildAt(0) as? TableLayout ?: return
        // Split once per call so every cell's source lookup shares the same line list.
        val allLines = fullText.split("\n")
        val shape = TableScanner.INSTANCE.scan(block, MAX_TABLE_ROWS, MAX_TABLE_COLS)
        // The row cutoff uses this constant directly; the column cutoff uses shape.colsToRender.
        val maxRows = MAX_TABLE_ROWS
        var dataRowsDone = 0
        var rowsDone = 0
        var section = block.firstChild
        while (section != null) {
            val isHead = section is TableHead
            // Header sections skip this check, so the head is always filled.
            if (!isHead && dataRowsDone >= maxRows) break
            var row = section.firstChild
            while (row != null) {
                if (!isHead && dataRowsDone >= maxRows) break
                // View rows match Markdown rows by position across head and body; a missing one is
                // appended.
                val tableRow = table.getChildAt(rowsDone) as? TableRow
                    ?: TableRow(context).also { table.addView(it) }
                var cell = row.firstChild
                var cellsDone = 0
                // Non-cell children are stepped over without advancing cellsDone, so view
                // positions line up with TableCell nodes only.
                while (cell != null && cellsDone < shape.colsToRender) {
                    if (cell is TableCell) {
                        // A blank source becomes a single space, which is then what both the tag
                        // and the rendered text hold.
                        val rawSource = TableCellSource.INSTANCE.of(cell, allLines).ifBlank { " " }
                        // 流式时显示文本先去掉未配对的 `*`；tag 里的源文本加 U+0001 前缀，与非流式的
                        // 同一源文本区分开，流式结束后的填充会再渲染一次。
                        val display = if (streaming) streamingDisplayText(rawSource) else rawSource
                        val source = if (streaming) "\u0001" + rawSource else rawSource
                        // 复用已有格子，没有则新建并标记 tag_cell_new。
                        // A cell left from an earlier hint row is replaced rather than reused.
                        val existing = (tableRow.getChildAt(cellsDone) as? TextView)
                            ?.takeUnless { (it.tag as? String)?.startsWith("HINT:") == true }
                        val cellView = existing
                            ?: TableSegmentView.newCell(context).also {
                                if (tableRow.childCount > cellsDone) tableRow.removeViewAt(cellsDone)
                                tableRow.addView(it, cellsDone)
                                it.setTag(R.id.tag_cell_new, true)
                            }
                        // View.tag holds the source last rendered into this cell; equal source
                        // keeps the existing rendering and leaves the cell out of collection. The
                        // tag_cell_new flag is a separate keyed tag and plays no part here.
                        if (cellView.tag != source) {
                            // Markwon rendering is serialized across every caller sharing
                            // renderLock; the tag is written only after rendering returns.
                            synchronized(renderLock) {
                                markwon.setMarkdown(cellView, CjkEmphasisFix.INSTANCE.fix(display))
                            }
                            cellView.tag = source
                            // Only cells re-rendered in this call are reported.
                            collection?.add(cellView)
                        }
                        cellsDone++
                    }
                    cell = cell.next
                }
                // 去掉上一次填充残留的多余格子。
                while (tableRow.childCount > cellsDone)
                    // e.g. a row that had 5 cells and now fills 3 loses its last 2 views.
                    tableRow.removeViewAt(tableRow.childCount - 1)
                rowsDone++
                if (!isHead) dataRowsDone++
                row = row.next
            }
            section = section.next
        }
        // 截断提示行固定放在表格最后（在数据行之后）。
        if (shape.truncated) {
            // The hint row takes the slot right after the last filled row, so it may reuse a view
            // row that held data in an earlier fill.
            val hintRow = table.getChildAt(rowsDone) as? TableRow
                ?: TableRow(context).also { table.addView(it) }
            // A reused data row supplies a data TextView here; the styling reset below turns it
            // into a hint cell.
            val hintCell = hintRow.getChildAt(0) as? TextView
                ?: TableSegmentView.newHintCell(context).also { hintRow.addView(it) }
            // 只留第一个格子显示提示文字，其余格子清掉。
            while (hintRow.childCount > 1) hintRow.removeViewAt(hintRow.childCount - 1)
            val hint = truncationHint(shape)
            // The HINT: prefix keeps this signature distinct from cell source tags, so a reused
            // data cell gets restyled.
            val hintSignature = "HINT:$hint"
            if (hintCell.tag != hintSignature) {
                hintCell.text = hint
                hintCell.tag = hintSignature
                // Clearing the background drops the border a reused data cell carried.
                hintCell.background = null
                hintCell.setTextColor(Ui.SUB)
                hintCell.textSize = 12f
            }
            rowsDone++
        }
        // 上一次填出来行数更多的旧行（新表格更矮）也要清掉。
        while (table.childCount > rowsDone) table.removeViewAt(table.childCount - 1)
        // 布局完成后按各列实测宽度设 minWidth：每列取本次与上次（存在 table 的 tag 里）的最大值，
        // 列宽只增不减。
        table.post {
            // The table's own tag carries the per-column widths from earlier fills; it is null on
            // the first pass.
            var widths = table.tag as? IntArray
            // When truncated, the hint row is the last child and is left out of width tracking.
            val rowCount = table.childCount - (if (shape.truncated) 1 else 0)
            // 本次各列的最大宽度、所在行与文本摘要
            var colMax = IntArray(8)
            var colMaxRow = IntArray(8) { -1 }
            var colMaxText = arrayOfNulls<String>(8)
            for (r in 0 until rowCount) {
                val tableRow = table.getChildAt(r) as? TableRow ?: continue
                for (c in 0 until tableRow.childCount) {
                    val child = tableRow.getChildAt(c) ?: continue
                    val width = child.width
                    if (c >= colMax.size) {
                        colMax += IntArray(c + 1 - colMax.size)
                        colMaxRow += IntArray(c + 1 - colMaxRow.size) { -1 }
                        colMaxText += arrayOfNulls<String>(c + 1 - colMaxText.size)
                    }
                    val cachedWidth = if (widths != null && c < widths.size) widths[c] else 0
                    if (width > colMax[c] && width > cachedWidth) {
                        colMax[c] = width
                        colMaxRow[c] = r
                        colMaxText[c] = (tableRow.getChildAt(c) as? TextView)?.text?.toString()
                            ?.replace("\n", "\u23ce")?.take(80)
                    }
                }
            }
            // Widths only grow: e.g. a column cached at 120 px that now measures 90 px keeps 120,
            // and one now at 150 px becomes 150.
            for (r in 0 until rowCount) {
                val tableRow = table.getChildAt(r) as? TableRow ?: continue
                for (c in 0 until tableRow.childCount) {
                    val child = tableRow.getChildAt(c) ?: continue
                    val width = child.width
                    // The first allocation has at least eight slots; copyOf pads new slots with
                    // zero.
                    if (widths == null) widths = IntArray(maxOf(c + 1, 8))
                    else if (c >= widths.size) widths = widths.copyOf(c + 1)
                    if (width > widths[c]) widths[c] = width
                }
            }
            // Null only when no counted row had any child.
            if (widths == null) return@post
            for (r in 0 until rowCount) {
                val tableRow = table.getChildAt(r) as? TableRow ?: continue
                for (c in 0 until tableRow.childCount) {
                    // Pinning minWidth stops a column from narrowing as cell text changes in later
                    // fills.
                    if (c < widths.size) (tableRow.getChildAt(c) as? TextView)?.minWidth = widths[c]
                }
            }
            table.tag = widths
        }
    }
}
