/*
 * Builds the app's styled dialogs for an Activity and the small views placed inside them. Both
 * builders create a title-less dialog whose window is transparent, centered and 86% of the screen
 * width, and which resizes when the keyboard opens. On show, each builder animates its rounded
 * content container and calls blurBehind. dialog returns one body container for the caller to
 * fill, while dialogFixed returns a scrolling form area and a separate footer. blurBehind keeps a
 * per-Activity counter in the weak map, so overlapping dialogs share one blur that lasts until the
 * last of them detaches.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

// ========================================================================
// UiDialog — 弹窗构建（普通弹窗、固定高度弹窗）+ 弹窗体验工具
// （背景模糊、选中标记、按钮、说明文字）。
// ========================================================================

// 背景模糊深度（per-Activity，多个对话框共用同一层模糊）
private val blurDepth = WeakHashMap<Activity, Int>()

/** 选中/未选中 视觉应用 */
internal fun Ui.applyCheck(v: TextView, on: Boolean) {
    // The glyph never changes; only its color shows the state, the same as check() builds it.
    v.text = "●"; v.setTextColor(if (on) GREEN else SUB)
}

/**
 * 给对话框背后的 Activity 内容加模糊（RenderEffect），并把 dim 设为 0.3。
 * 对话框窗口分离时清除。
 */
fun Ui.blurBehind(a: Activity, d: Dialog) {
    // Without a window or content view, nothing is changed, not even the dim amount.
    val content = a.window?.decorView?.findViewById<View>(android.R.id.content) ?: return
    val radius = dp(a, 16).toFloat()
    // per-Activity 模糊深度（避免多个对话框同时打开时第一个关闭把模糊清掉）
    d.window?.setDimAmount(0.3f)
    d.window?.decorView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The first dialog to attach (0 to 1) installs the blur; a second open dialog only
            // raises the count to 2.
            val n = (blurDepth[a] ?: 0) + 1; blurDepth[a] = n
            if (n == 1) content.setRenderEffect(
                RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP)
            )
        }
        override fun onViewDetachedFromWindow(v: View) {
            // A missing entry defaults to 1, so it falls to 0 and clears the blur. With two
            // dialogs open, closing one leaves a count of 1 and keeps the blur; closing the other
            // removes the entry and the effect.
            val n = (blurDepth[a] ?: 1) - 1
            if (n > 0) { blurDepth[a] = n; return }
            blurDepth.remove(a)
            content.setRenderEffect(null)
        }
    })
}

/** 选中/未开关标记（绿点=开/选中，灰点=关） */
internal fun Ui.check(a: Activity, on: Boolean): TextView = TextView(a).apply {
    gravity = Gravity.CENTER
    textSize = 9f
    includeFontPadding = false
    text = "●"; setTextColor(if (on) GREEN else SUB)
    // This is a fixed 12dp square, so the 9sp dot stays centered whatever the row height.
    layoutParams = LinearLayout.LayoutParams(dp(a, 12), dp(a, 12))
}

/**
 * A maxScreenFrac of 0 or less means no height cap. In both modes the returned container is the
 * holder under the title, so callers add rows the same way.
 */
fun Ui.dialog(a: Activity, title: String, maxScreenFrac: Double = 0.0): Pair<Dialog, LinearLayout> {
    val d = Dialog(a); d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    d.setCanceledOnTouchOutside(true)
    val screenW = a.resources.displayMetrics.widthPixels
    // 外层 holder：宽度固定，内容容器大小由内容决定
    val holder = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 16))
        background = rounded(Ui.SURFACE, 18, a)
    }
    // 打开动画作用的目标容器（有最大高度时换成外层滚动容器）
    val animTarget = Ref.ObjectRef<Any?>().apply { element = holder }
    holder.addView(TextView(a).apply {
        text = title; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
        setTextColor(TEXT); gravity = Gravity.CENTER_HORIZONTAL
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 12) })

    d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)  // 键盘弹出时窗口收缩，输入框不被遮挡
    if (maxScreenFrac > 0.0) {
        // For example, heightPixels 2400 and a fraction of 0.6 give a cap of 1440px.
        val maxPx = (a.resources.displayMetrics.heightPixels * maxScreenFrac).toInt()
        // 用 MaxHeightScrollView 作为 Dialog 内容：
        // - 内容矮时 setContentView 自动 wrap_content（窗口随之缩小，不留空白）
        // - 内容超 maxPx 时窗口高度封顶，内层滚动
        val msv = Ui.MaxHeightScrollView(a, maxPx)
        msv.background = rounded(Ui.SURFACE, 18, a)
        msv.clipToOutline = true
        // The rounded background moves to the scroll view, which clips to its outline, so scrolled
        // rows are cut at the rounded corners instead of drawing past them.
        holder.background = null
        animTarget.element = msv
        msv.addView(holder, FrameLayout.LayoutParams(-1, -2))
        d.setContentView(msv)
        d.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        // Only the width is fixed, here 1080 * 0.86 = 928px; the height wraps, so short content
        // gives a short window.
        d.window?.setLayout((screenW * 0.86).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        d.window?.setGravity(Gravity.CENTER)
    } else {
        d.setContentView(holder)
        d.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        d.window?.setLayout((screenW * 0.86).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
        d.window?.setGravity(Gravity.CENTER)
    }
    // 打开动画：作用到内容容器，Dialog 窗口背景保持透明
    d.setOnShowListener(DialogShowListener(this, animTarget, 0))
    // This runs after the content is set, because the listener is attached to the window's decor
    // view.
    blurBehind(a, d)
    return Pair(d, holder)
}

/** 弹窗取消按钮（浅底圆角） */
internal fun Ui.dialogCancelBtn(a: Activity, text: String, onClick: () -> Unit): TextView = TextView(a).apply {
    this.text = text; textSize = 15f; isClickable = true; setTextColor(TEXT)
    gravity = Gravity.CENTER; background = rounded(INPUT_BG, 14, a); setPadding(dp(a, 16), dp(a, 12), dp(a, 16), dp(a, 12))
    press(this); setOnClickListener(AiBubbleActionClickListener(onClick, 18))
}

/**
 * 创建固定/半屏高度的对话框：
 * 返回 Triple(dialog, content, footer)，其中 content 是可滚动的表单区，footer 是固定底部按钮区。
 * 表单内容超出时仅 content 内部滚动，底部按钮始终可见。
 */
fun Ui.dialogFixed(a: Activity, title: String, maxScreenFrac: Double): Triple<Dialog, LinearLayout, LinearLayout> {
    val d = Dialog(a); d.requestWindowFeature(Window.FEATURE_NO_TITLE)
    d.setCanceledOnTouchOutside(true)
    val screenW = a.resources.displayMetrics.widthPixels
    val screenH = a.resources.displayMetrics.heightPixels
    // Unlike dialog(), the window is always this tall: 2400 * 0.5 gives 1200px even for a short
    // form.
    val maxH = (screenH * maxScreenFrac).toInt()

    // 外层背景 + 标题
    val root = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 16))
        background = rounded(Ui.SURFACE, 18, a)
    }
    root.addView(TextView(a).apply {
        text = title; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
        setTextColor(TEXT); gravity = Gravity.CENTER_HORIZONTAL
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(a, 12) })

    // 表单区：用 ScrollView 包裹，超出滚动
    val scroll = ScrollView(a).apply { isFillViewport = true; setBackgroundColor(android.graphics.Color.TRANSPARENT) }
    val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
    // With height 0 and weight 1, the scroll view gets only what the title and footer leave, so
    // the footer is never pushed off-screen.
    root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))   // flex=1 占据剩余空间

    // 底部按钮区（固定）
    val footer = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
    }
    root.addView(footer)

    d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

    // 布局后给表单里的 EditText 注册获焦回调：获焦时把输入框滚动到可见
    root.post(ActivityRunnable(content, scroll, 20))

    d.setContentView(root)
    d.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    // The height is the fixed maxH and not wrap_content, which is what lets the weighted scroll
    // area and the footer split the space.
    d.window?.setLayout((screenW * 0.86).toInt(), maxH)
    d.window?.setGravity(Gravity.CENTER)

    // The whole root is animated, title and footer included.
    d.setOnShowListener(DialogShowListener(this, root, 1))
    blurBehind(a, d)
    return Triple(d, content, footer)
}

/** 弹窗说明文字 */
internal fun Ui.dialogText(a: Activity, text: String): TextView = TextView(a).apply {
    this.text = text; textSize = 14f; setTextColor(SUB)
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(0, dp(a, 14), 0, dp(a, 18))
    // The full-width, centered text with vertical padding spaces it between the title and the
    // buttons.
    layoutParams = LinearLayout.LayoutParams(-1, -2)
}

/** 弹窗次按钮（无边框） */
internal fun Ui.ghostBtn(a: Activity, text: String, onClick: () -> Unit): TextView = TextView(a).apply {
    this.text = text; textSize = 12f; isClickable = true; setTextColor(SUB)
    gravity = Gravity.CENTER; setPadding(dp(a, 10), dp(a, 4), dp(a, 10), dp(a, 4))
    // Unlike dialogCancelBtn, there is no background and no press() feedback, only the click
    // handler.
    setOnClickListener(AiBubbleActionClickListener(onClick, 19))
}

/** Opening animation of dialog(): runs on the content container, or its height-capped scroller. */
fun showFadeScaleTarget(ui: Ui, target: Ref.ObjectRef<Any?>, d: DialogInterface) {
    ui.fadeScaleShow(target.element as View)
}

/** Opening animation of dialogFixed(): runs on the whole root, title and footer included. */
fun showFadeScaleRoot(ui: Ui, root: LinearLayout, d: DialogInterface) {
    ui.fadeScaleShow(root)
}

/** Scrolls a focused form field fully into view. */
fun ensureVisible(f: View) {
    f.requestRectangleOnScreen(Rect(0, 0, f.width, f.height), true)
}

fun cancelClick(onClick: () -> Unit, v: View) {
    onClick()
}

fun ghostClick(onClick: () -> Unit, v: View) {
    onClick()
}

/** Gives every EditText under content a focus hook that scrolls the field into view. */
fun registerFocusScroll(content: LinearLayout, scroll: ScrollView) {
    fun reg(v: View) {
        if (v is EditText) {
            // This takes the place of any focus listener set earlier on the field.
            v.setOnFocusChangeListener { f, hasFocus ->
                if (hasFocus) scroll.post(ViewAnimTask(f, 2))
            }
        } else if (v is ViewGroup) {
            for (i in 0 until v.childCount) reg(v.getChildAt(i))
        }
    }
    reg(content)
}
