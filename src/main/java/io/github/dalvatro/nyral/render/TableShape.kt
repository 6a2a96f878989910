package io.github.dalvatro.nyral.render

/**
 * 单张表格的渲染形状：原表数据行数与最大列数、实际渲染的数据行数与列数，以及是否截断。
 * [truncated] 时由 [TableFiller] 在表格最后追加一行独立的截断提示行。
 */
internal data class TableShape(
    val dataRows: Int,
    val maxCols: Int,
    val dataRowsToRender: Int,
    val colsToRender: Int,
    val truncated: Boolean,
)
