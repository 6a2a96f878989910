/*
 * Walks the head and body sections of a table's AST once and returns a TableShape with full and
 * clipped sizes. Both limits come from the caller, and nothing here changes the table.
 */
package io.github.dalvatro.nyral.render;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.node.Node;

import kotlin.jvm.internal.Intrinsics;

/** 表格 AST 扫描：总规模 + 截断视口（maxRows/maxCols 由调用者给）。 */
public final class TableScanner {
    public static final TableScanner INSTANCE = new TableScanner();
    private TableScanner() {}

    public TableShape scan(TableBlock block, int maxRows, int maxCols) {
        Intrinsics.checkNotNullParameter(block, "block");
        int totalRows = 0, totalColumns = 0;
        for (Node section = block.getFirstChild(); section != null; section = section.getNext()) {
            // Header rows count toward the column total but not the row total.
            boolean isHead = section instanceof TableHead;
            for (Node row = section.getFirstChild(); row != null; row = row.getNext()) {
                int cells = 0;
                for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNext()) {
                    // Only TableCell children are counted, and the widest row sets totalColumns,
                    // so ragged rows do not lower it.
                    if (cell instanceof TableCell) cells++;
                }
                if (!isHead) totalRows++; // 数据行（不含表头）
                if (cells > totalColumns) totalColumns = cells;
            }
        }
        int shownRows = Math.min(totalRows, maxRows) /* 截断视口行数 */;
        int shownColumns = Math.min(totalColumns, maxCols) /* 截断视口列数 */;
        // True if either dimension was clipped. For example, 12 data rows and 5 columns with
        // limits 10 and 8 give shown 10 and 5, with truncated true.
        boolean truncated = totalRows > shownRows || totalColumns > shownColumns;
        return new TableShape(totalRows, totalColumns, shownRows, shownColumns, truncated);
    }
}
