/*
 * The bulk actions of MemoryListActivity: the "⋯" menu under the title bar button (multi-select,
 * delete all), the confirmation before deleting the selected memories, and the confirmation
 * before deleting every memory. Menu items click through ClickRouter 11 (dismissMenuAndInvoke),
 * and the menu window's touches go through ActionTouchListener 1 (onListTouch), which closes it
 * on a touch outside. Deletions rebuild the summary through MemoryKeeper and refresh the list.
 */
package io.github.dalvatro.nyral

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

/** 打开或关闭右上角菜单。 */
fun toggleMemoryMenu(act: MemoryListActivity) {
    if (act.popup?.isShowing == true) { dismissMemoryMenu(act); return }
    val anchor = act.moreBtn ?: return
    val list = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(act.dp(6), act.dp(4), act.dp(6), act.dp(4))
        background = Ui.rounded(Ui.SURFACE, 14, act)
    }
    addMenuItem(act, list, act.getString(R.string.memory_multi)) { if (act.multiMode) act.exitMulti() else act.enterMulti() }
    addMenuItem(act, list, act.getString(R.string.memory_delete_all)) { confirmDeleteAllMems(act) }
    val pw = PopupWindow(list, -2, -2, false).apply {
        elevation = act.dp(10).toFloat()
        isTouchable = true
        isOutsideTouchable = true
        setBackgroundDrawable(GradientDrawable())
        setTouchInterceptor(ActionTouchListener(1, act))
    }
    act.popup = pw
    pw.showAsDropDown(anchor, 0, act.dp(6))
}

fun dismissMemoryMenu(act: MemoryListActivity) {
    val pw = act.popup ?: return
    act.popup = null
    pw.dismiss()
}

private fun addMenuItem(act: MemoryListActivity, list: LinearLayout, text: String, onClick: () -> Unit) {
    list.addView(TextView(act).apply {
        this.text = text
        textSize = 14f
        setTextColor(Ui.TEXT)
        setPadding(act.dp(18), act.dp(12), act.dp(18), act.dp(12))
        setOnClickListener(ClickRouter(act, onClick, 11))
    })
}

/** ClickRouter 11：先关菜单，再执行菜单项。 */
fun dismissMenuAndInvoke(act: MemoryListActivity, onClick: () -> Unit, v: View) {
    dismissMemoryMenu(act)
    onClick()
}

/** ActionTouchListener 1：菜单窗口外的触摸关闭菜单。 */
fun onListTouch(act: MemoryListActivity, v: View, e: MotionEvent): Boolean {
    if (e.action == MotionEvent.ACTION_OUTSIDE) {
        // A touch on the "⋯" button is left to its click, which closes the menu, so it does not reopen it.
        val btn = act.moreBtn ?: run { dismissMemoryMenu(act); return false }
        val loc = IntArray(2)
        btn.getLocationOnScreen(loc)
        val onBtn = e.rawX >= loc[0] && e.rawX <= loc[0] + btn.width && e.rawY >= loc[1] && e.rawY <= loc[1] + btn.height
        if (!onBtn) dismissMemoryMenu(act)
        return onBtn
    }
    return false
}

/** 多选栏「删除所选」：未选时提示，否则确认后批量删除。 */
fun confirmDeleteSelectedMems(act: MemoryListActivity) {
    val ids = act.selected.toList()
    if (ids.isEmpty()) {
        Toast.makeText(act, act.getString(R.string.memory_toast_select_first), Toast.LENGTH_SHORT).show()
        return
    }
    confirmMem(act, act.getString(R.string.memory_dialog_del_selected), act.getString(R.string.memory_confirm_del_selected, ids.size)) {
        act.db.deleteMany(ids)
        MemoryKeeper.rebuildSummary()
        Toast.makeText(act, act.getString(R.string.memory_toast_deleted_selected, ids.size), Toast.LENGTH_SHORT).show()
        act.exitMulti()
    }
}

/** 菜单「全部删除」：确认后清空记忆与摘要。 */
fun confirmDeleteAllMems(act: MemoryListActivity) {
    confirmMem(act, act.getString(R.string.memory_delete_all), act.getString(R.string.memory_confirm_delete_all)) {
        act.db.clearAll()
        Toast.makeText(act, act.getString(R.string.memory_toast_deleted_all), Toast.LENGTH_SHORT).show()
        if (act.multiMode) act.exitMulti() else act.refresh()
    }
}

private fun confirmMem(act: MemoryListActivity, title: String, msg: String, onOk: () -> Unit) {
    val (dlg, root) = Ui.dialog(act, title)
    root.addView(Ui.dialogText(act, msg))
    root.addView(LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
        addView(Ui.dialogCancelBtn(act, act.getString(R.string.dialog_cancel)) { dlg.dismiss() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = act.dp(8) })
        addView(Ui.dangerBtn(act, act.getString(R.string.memory_btn_delete)) { dlg.dismiss(); onOk() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = act.dp(8) })
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = act.dp(14) })
    dlg.show()
}
