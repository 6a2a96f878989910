/*
 * Saving on the model edit screen. The confirm button opens a small menu above itself: save and
 * make it the current provider, or only save (only add, for a new provider). Menu items click
 * through ClickRouter 14 (dismissSaveMenuAndInvoke), and the menu window's touches go through
 * ActionTouchListener 2 (onEditTouch), which closes it on a touch outside. saveEditedProvider
 * checks the fields, builds the ApiConfig.Provider from the screen's state and stores it with
 * ApiConfig.saveProvider, together with the chosen model and thinking effort. The "+" next to the
 * model field (addTypedModel) adds the typed name to the model list.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

private fun editToast(act: Activity, msg: String) = Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()

/** 打开或关闭保存菜单。 */
fun toggleSaveMenu(act: ModelEditActivity) {
    if (act.saveMenu?.isShowing == true) { dismissSaveMenu(act); return }
    val anchor = act.confirmBtn ?: return
    val list = LinearLayout(act).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(act.dp(6), act.dp(4), act.dp(6), act.dp(4))
        background = Ui.rounded(Ui.SURFACE, 14, act)
    }
    addSaveItem(act, list, act.getString(R.string.menu_save_apply)) { saveEditedProvider(act, true) }
    addSaveItem(act, list, act.getString(if (act.isNew) R.string.menu_add_only else R.string.menu_save_only)) { saveEditedProvider(act, false) }
    list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val pw = PopupWindow(list, -2, -2, false).apply {
        elevation = act.dp(10).toFloat()
        isTouchable = true
        isOutsideTouchable = true
        setBackgroundDrawable(GradientDrawable())
        setTouchInterceptor(ActionTouchListener(2, act))
    }
    act.saveMenu = pw
    // Opens above the button, right-aligned with it.
    pw.showAsDropDown(anchor, anchor.width - list.measuredWidth, -(anchor.height + list.measuredHeight + act.dp(6)))
}

fun dismissSaveMenu(act: ModelEditActivity) {
    val pw = act.saveMenu ?: return
    act.saveMenu = null
    pw.dismiss()
}

private fun addSaveItem(act: ModelEditActivity, list: LinearLayout, text: String, onClick: () -> Unit) {
    list.addView(TextView(act).apply {
        this.text = text
        textSize = 14f
        setTextColor(Ui.TEXT)
        setPadding(act.dp(18), act.dp(12), act.dp(18), act.dp(12))
        setOnClickListener(ClickRouter(act, onClick, 14))
    })
}

/** ClickRouter 14：先关菜单，再执行所选的保存方式。 */
fun dismissSaveMenuAndInvoke(act: ModelEditActivity, onClick: () -> Unit, v: View) {
    dismissSaveMenu(act)
    onClick()
}

/** ActionTouchListener 2：菜单外的触摸关闭菜单；落在确认按钮上的那次触摸不在这里关闭，由按钮的点击来关闭。 */
fun onEditTouch(act: ModelEditActivity, v: View, e: MotionEvent): Boolean {
    if (e.action != MotionEvent.ACTION_OUTSIDE) return false
    val btn = act.confirmBtn ?: run { dismissSaveMenu(act); return false }
    val loc = IntArray(2)
    btn.getLocationOnScreen(loc)
    val onBtn = e.rawX >= loc[0] && e.rawX <= loc[0] + btn.width && e.rawY >= loc[1] && e.rawY <= loc[1] + btn.height
    if (!onBtn) dismissSaveMenu(act)
    return onBtn
}

/** 把模型名输入框里的名字加入模型列表。 */
fun addTypedModel(act: ModelEditActivity) {
    val m = act.modelInput.text.toString().trim()
    if (m.isEmpty()) { editToast(act, act.getString(R.string.toast_fill_model_name)); return }
    if (m in act.selectedModels) { editToast(act, act.getString(R.string.toast_model_already_exists)); return }
    act.selectedModels += m
    ModelEditRenderKt.renderSelectedModels(act)
    editToast(act, act.getString(R.string.toast_model_added))
}

/** 校验并保存服务商；apply 时同时设为当前服务商。 */
fun saveEditedProvider(act: ModelEditActivity, apply: Boolean) {
    val old = act.providerId?.let { ApiConfig.providerById(it) }
    val isLocal = old?.type == "local"
    val base = act.baseInput.text.toString().trim()
    val key = act.keyInput.text.toString().trim()
    val typed = act.modelInput.text.toString().trim()
    act.selectedAuthHeader = act.headerInput.text.toString().trim()
    if (!isLocal && (base.isEmpty() || key.isEmpty())) { editToast(act, act.getString(R.string.toast_fill_base_and_key)); return }
    val models = (listOf(typed) + act.selectedModels).filter { it.isNotBlank() }.distinct()
    if (models.isEmpty()) { editToast(act, act.getString(R.string.toast_fill_model_name)); return }

    val locked = !act.isNew && old != null && old.isPreset
    val modelCaps: Map<String, Set<String>> =
        if (locked) old!!.modelCaps else models.associateWith { (act.selectedModelCaps[it] ?: setOf("text")).toSet() }
    val capabilities = if (locked) old!!.capabilities else modelCaps.values.flatten().toSet()
    val name = act.nameInput.text.toString().trim()
        .ifEmpty { old?.label ?: (Uri.parse(base).host ?: base) }
    val id = act.providerId ?: "custom_${System.currentTimeMillis()}"
    val p = (old ?: ApiConfig.Provider(id, name)).copy(
        label = if (locked) old!!.label else name,
        key = key,
        defaultBase = base,
        models = models,
        modelCaps = modelCaps,
        capabilities = capabilities,
        authType = act.selectedAuthType,
        authHeader = act.selectedAuthHeader,
    )
    try {
        ApiConfig.saveProvider(p)
    } catch (e: Exception) {
        editToast(act, e.message ?: e.javaClass.simpleName)
        return
    }
    ApiConfig.setThinkingEffort(id, act.selectedEffort)
    ApiConfig.setSelectedModel(id, typed.ifEmpty { models.first() })
    if (apply) ApiConfig.setCurrent(id)
    editToast(act, act.getString(if (apply) R.string.toast_saved_and_current else R.string.toast_saved))
    act.setResult(Activity.RESULT_OK)
    act.finish()
}
