/*
 * Builds the view for one GFM table segment: a horizontal scroll view whose only child is a
 * TableLayout, filled by TableFiller.fill. create builds it and fills it once; newCell and
 * newHintCell supply the cell views that fill appends when no existing view can be reused, and
 * cellBg gives each data cell its border.
 */
package io.github.dalvatro.nyral.render

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TableLayout
import android.widget.TextView
import io.github.dalvatro.nyral.BUBBLE_AI_TEXT
import io.github.dalvatro.nyral.Ui
import io.noties.markwon.Markwon
import org.commonmark.ext.gfm.tables.TableBlock

/**
 * GFM 表格段视图：把 commonmark 的 [TableBlock] 显示为放在 [HorizontalScrollView] 里的
 * [TableLayout]，每个单元格是单独的 TextView（内容经 Markwon 渲染，见 [TableFiller.fill]）。
 */
internal object TableSegmentView {
    /** 表格根 View 的身份标记（写在根 View 的 tag 上）。 */
    val MARK: Any = Any()

    /** 单元格背景：透明填充加细边框（至少 1px）。 */
    internal fun cellBg(context: Context) = GradientDrawable().apply {
        setColor(Color.TRANSPARENT)
        // The stroke is half a dp with a 1 px floor: density 1.5 gives 0.75, truncated to 0, so 1
        // px; density 3 gives 1.5, truncated to 1 px.
        val px = (context.resources.displayMetrics.density * 0.5f).toInt()
        setStroke(if (px < 1) 1 else px, Ui.STROKE)
    }

    fun create(
        context: Context,
        markwon: Markwon,
        renderLock: Any,
        block: TableBlock,
        fullText: String,
        streaming: Boolean = false,
    ): View {
        // 外层 HorizontalScrollView：表格按内容宽度排布（不 stretch），超出屏宽时横向滚动。
        val hsv = HorizontalScrollView(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = Dimens.INSTANCE.dp(context, 12)
            }
            isHorizontalScrollBarEnabled = true
            // With the viewport not filled, a narrow table keeps its content width instead of
            // stretching to the screen.
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            // 表格根 View 的身份标记。
            tag = MARK
        }
        val table = TableLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            isStretchAllColumns = false
        }
        // The table must be the first child, since fill reads it through getChildAt(0).
        hsv.addView(table)
        // 初次创建时不收集渲染过的单元格（collection 为 null）。
        TableFiller.fill(context, markwon, renderLock, hsv, block, fullText, streaming = streaming)
        return hsv
    }

    /** 新建数据单元格：带边框背景。 */
    fun newCell(context: Context): TextView {
        val padH = Dimens.INSTANCE.dp(context, 9)
        val padV = Dimens.INSTANCE.dp(context, 6)
        return TextView(context).apply {
            setTextColor(BUBBLE_AI_TEXT)
            textSize = 14f
            setPadding(padH, padV, padH, padV)
            background = cellBg(context)
        }
    }

    /** 截断提示行首格："仅显示前 N 行数据（共 M 行）"提示文字格。 */
    fun newHintCell(context: Context): TextView {
        val padH = Dimens.INSTANCE.dp(context, 9)
        val padV = Dimens.INSTANCE.dp(context, 6)
        return TextView(context).apply {
            setTextColor(Ui.SUB)
            textSize = 12f
            setPadding(padH, padV, padH, padV)
        }
    }
}
