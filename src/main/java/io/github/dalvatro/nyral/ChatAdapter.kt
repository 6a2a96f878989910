/*
 * RecyclerView adapter over the activity's chatRows list, which it shares and mutates in place.
 * Every row sits in a full-width vertical wrapper, so the row views keep their LinearLayout
 * gravity and margins. Rows with a pool type (0 plain user text, 2 Sys, 4 Welcome, 5 AiRich) reuse
 * a view built for another row of that type through bind; pool type -1 rows are built fresh on
 * every bind. clearPool bumps a generation, so every view built before it is rebuilt on its next
 * bind. Commit callbacks run after the next layout pass.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class ChatAdapter(
    private val rows: ArrayList<ChatRow>,
    private val build: (ChatRow) -> View,
    private val poolType: (ChatRow) -> Int,
    private val bind: (View, ChatRow) -> Unit,
) : RecyclerView.Adapter<ChatAdapter.Holder>() {

    /**
     * The holder keeps the view it last built in content and the adapter generation it was built
     * under in gen; -1 never matches, because the adapter's gen starts at 0 and only grows, so
     * such a holder always rebuilds.
     */
    class Holder(val wrap: LinearLayout) : RecyclerView.ViewHolder(wrap) {
        var content: View? = null
        var gen = -1
    }

    private var rv: RecyclerView? = null
    private var gen = 0
    // 高亮请求：目标行尚未绑定时先记下，绑定时再闪一次
    private var pendingHighlight: ChatRow? = null

    val currentList: List<ChatRow> get() = rows

    fun setRecyclerView(recyclerView: RecyclerView) { rv = recyclerView }

    override fun getItemCount(): Int = rows.size

    /**
     * Negative pool types all collapse into the single ONE_OFF type, so those rows share one
     * holder type, and onBindViewHolder never reuses their content.
     */
    override fun getItemViewType(position: Int): Int {
        val t = poolType(rows[position])
        return if (t >= 0) t else ONE_OFF
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val wrap = LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return Holder(wrap)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = rows[position]
        val old = holder.content
        // Reuse needs all three conditions. For example, after clearPool moves gen from 3 to 4, a
        // holder still stamped 3 is rebuilt even though its row type matches.
        val reusable = holder.itemViewType != ONE_OFF && old != null && holder.gen == gen
        if (reusable) {
            bind(old!!, row)
        } else {
            // Rebuilding empties the wrapper first, so it only ever holds one content view.
            holder.wrap.removeAllViews()
            val v = build(row)
            // 流式行的气泡可能还挂在旧的包装层上
            (v.parent as? ViewGroup)?.removeView(v)
            holder.wrap.addView(v)
            holder.content = v
            holder.gen = gen
            // 要求撑满的行（欢迎卡片）让包装层也撑满列表高度
            holder.wrap.layoutParams?.let { lp ->
                val h = if (v.layoutParams?.height == ViewGroup.LayoutParams.MATCH_PARENT) ViewGroup.LayoutParams.MATCH_PARENT
                        else ViewGroup.LayoutParams.WRAP_CONTENT
                // Height is only reassigned when it changes, so an unchanged row doesn't request
                // another layout.
                if (lp.height != h) { lp.height = h; holder.wrap.layoutParams = lp }
            }
        }
        // Cleared on every bind, so a recycled wrapper doesn't keep the flash drawable of the row
        // it showed before.
        holder.wrap.background = null
        val want = pendingHighlight
        // Matching by id as well as identity lets a highlight survive the row object being
        // replaced by one with the same id.
        if (want != null && (want === row || want.id == row.id)) {
            pendingHighlight = null
            flash(holder.wrap)
        }
    }

    fun add(row: ChatRow, onCommitted: (() -> Unit)? = null) {
        rows.add(row)
        notifyItemInserted(rows.size - 1)
        afterLayout(onCommitted)
    }

    fun insert(index: Int, row: ChatRow, onCommitted: (() -> Unit)? = null) {
        // Out-of-range indexes are clamped rather than thrown on: with 5 rows, insert(-3) goes to
        // 0 and insert(99) appends at 5.
        val i = index.coerceIn(0, rows.size)
        rows.add(i, row)
        notifyItemInserted(i)
        afterLayout(onCommitted)
    }

    fun remove(row: ChatRow) {
        // A row not in the list is ignored.
        val i = rows.indexOf(row)
        if (i < 0) return
        rows.removeAt(i)
        notifyItemRemoved(i)
    }

    /** 整表替换；list 可以就是 rows 的快照。 */
    fun submit(list: List<ChatRow>, onCommitted: (() -> Unit)? = null) {
        // When list is rows itself, clearing would empty the source too, so that case skips the
        // copy. Any other list is copied before clear, so a snapshot taken from rows survives.
        if (list !== rows) {
            val copy = ArrayList(list)
            rows.clear()
            rows.addAll(copy)
        }
        notifyDataSetChanged()
        afterLayout(onCommitted)
    }

    /** 作废所有已建视图：下次绑定时按新样式重建。 */
    fun clearPool() {
        // Views already in holders rebuild on their next bind through the gen check; clearing the
        // pool drops the parked ones as well.
        gen++
        rv?.recycledViewPool?.clear()
    }

    /** 短暂高亮某一行（定位搜索结果用）。 */
    fun highlightRow(row: ChatRow?) {
        if (row == null) return
        val i = rows.indexOfFirst { it === row || it.id == row.id }
        if (i < 0) return
        // A visible row flashes at once; otherwise onBindViewHolder flashes it when bound. Only
        // one request is kept, so a newer one replaces an unbound older one.
        val vh = rv?.findViewHolderForAdapterPosition(i) as? Holder
        if (vh != null) flash(vh.wrap) else pendingHighlight = row
    }

    private fun flash(v: LinearLayout) {
        val bg = GradientDrawable().apply { cornerRadius = v.resources.displayMetrics.density * 12 }
        v.background = bg
        // Only the alpha byte animates, from 0x55 to 0, over the PRIMARY colour's RGB. The start
        // colour is set before start() so the highlight already shows during the 150 ms delay.
        val base = Ui.PRIMARY and 0x00FFFFFF
        ValueAnimator.ofInt(0x55, 0).apply {
            duration = 1600
            startDelay = 150
            bg.setColor((0x55 shl 24) or base)
            addUpdateListener { bg.setColor(((it.animatedValue as Int) shl 24) or base) }
            start()
        }
    }

    private fun afterLayout(cb: (() -> Unit)?) {
        // Without a callback nothing is scheduled at all.
        if (cb == null) return
        val r = rv
        when {
            // 还没接上列表：立即执行
            r == null -> runPending(cb)
            // 正在布局中：等下一帧
            r.isComputingLayout -> r.postOnAnimation(ChatAdapterTask(cb, 1))
            else -> r.post(ChatAdapterTask(cb, 2))
        }
    }

    companion object {
        private const val ONE_OFF = 1000

        @JvmStatic fun notifyRowAt(adapter: ChatAdapter, position: Int) {
            // Positions outside the list are ignored instead of reaching notifyItemChanged.
            if (position in 0 until adapter.rows.size) adapter.notifyItemChanged(position)
        }

        /** 强制重建该行视图（例如流式行的占位换成真气泡）。 */
        @JvmStatic fun refreshRowAt(adapter: ChatAdapter, position: Int) {
            if (position !in 0 until adapter.rows.size) return
            (adapter.rv?.findViewHolderForAdapterPosition(position) as? Holder)?.gen = -1
            // Setting gen to -1 before notifying makes onBindViewHolder take the rebuild path for
            // a holder that is currently attached.
            adapter.notifyItemChanged(position)
        }

        @JvmStatic fun runPending(cb: Function0<*>) { cb.invoke() }

        @JvmStatic fun runDeferred(cb: Function0<*>) { cb.invoke() }

        @JvmStatic fun runAfterLayout(cb: Function0<*>) { cb.invoke() }
    }
}
