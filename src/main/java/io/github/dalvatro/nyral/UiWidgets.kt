/*
 * Builds the app's Android views in code as extension functions on Ui, styled with Ui's palette
 * (BG, SURFACE, TEXT, SUB, PRIMARY, DANGER and their light variants). Each builder creates a new
 * view for the given Activity, sets its color, text size and padding through dp, and returns it
 * for the caller to add to a layout. rounded is the shared drawable factory that cards, buttons
 * and inputs use. chip is different: it restyles an existing TextView, so it can be called again
 * whenever selection changes.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

// ── 容器 ─────────────────────────────────────────────────────────────────────

/** 整页根容器：背景 [Ui.BG]，Android 15+ 按系统栏边距设置内边距 */
fun Ui.pageRoot(activity: Activity): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(BG)
    // Only API 35 and above get the insets listener; on older versions the root keeps zero
    // padding.
    if (Build.VERSION.SDK_INT >= 35) {
        // Pads the top by the status-bar height and the bottom by the navigation-bar height, with
        // no side padding, so content stays clear of both bars.
        setOnApplyWindowInsetsListener(WindowInsetsListener(2))
    }
}

fun applyPageInsets(v: View, insets: WindowInsets): WindowInsets {
    v.setPadding(
        0,
        insets.getInsets(WindowInsets.Type.statusBars()).top,
        0,
        insets.getInsets(WindowInsets.Type.navigationBars()).bottom,
    )
    // The insets are returned rather than consumed, so they are still dispatched to child
    // views.
    return insets
}

/** 卡片容器：[Ui.SURFACE] 背景 + 圆角 [radius] */
fun Ui.card(activity: Activity, radius: Int = 16): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.VERTICAL
    setBackgroundColor(Ui.SURFACE)
    // This rounded drawable replaces the color set on the line above, so the card is painted by
    // the SURFACE drawable with corners.
    background = Ui.rounded(Ui.SURFACE, radius, activity)
}

// ── 圆角背景 ──────────────────────────────────────────────────────────────────

/** 纯色圆角背景。 */
fun Ui.rounded(color: Int, radius: Int, activity: Activity): GradientDrawable = GradientDrawable().apply {
    setColor(color)
    // The radius goes through dp, and cornerRadius needs a Float, so the Int result is converted.
    cornerRadius = dp(activity, radius).toFloat()
}

/** 透明底 + 描边的圆角背景。 */
fun Ui.roundedBorder(color: Int, radius: Int, strokeWidth: Int, activity: Activity): GradientDrawable =
    GradientDrawable().apply {
        // A color of 0 is fully transparent, so only the stroke is drawn.
        setColor(0)
        cornerRadius = dp(activity, radius).toFloat()
        // The stroke width also goes through dp, like the radius.
        setStroke(dp(activity, strokeWidth), color)
    }

// ── 标题栏 ───────────────────────────────────────────────────────────────────

/** 统一标题栏：左返回箭头 + 标题，右侧可通过 [onAction] 追加控件。 */
fun Ui.titleBar(
    activity: Activity,
    title: String,
    onBack: () -> Unit = { activity.finish() },
    onAction: ((LinearLayout) -> Unit)? = null,
): LinearLayout = LinearLayout(activity).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    // The left padding is small because the back arrow adds its own 12 on the left.
    setPadding(dp(activity, 4), dp(activity, 8), dp(activity, 12), dp(activity, 8))
    setBackgroundColor(Ui.BG)

    val backBtn = ImageView(activity).apply {
        setImageResource(R.drawable.lucide_arrow_left)
        setColorFilter(TEXT)
        setPadding(dp(activity, 12), dp(activity, 0), dp(activity, 14), dp(activity, 0))
        setOnClickListener(AiBubbleActionClickListener(onBack, 22))
    }
    addView(backBtn)

    val titleTv = TextView(activity).apply {
        text = title
        textSize = 16f
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(TEXT)
        // A width of 0 with weight 1 makes the title take all remaining width, which pushes any
        // views added by onAction to the right edge; -2 is WRAP_CONTENT.
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
    }
    addView(titleTv)

    // Runs after the arrow and title are added, so views it appends come after the title; when
    // onAction is null, the bar has only the arrow and the title.
    onAction?.invoke(this)
}

// ── 分组标签 ──────────────────────────────────────────────────────────────────

/** 分组小标题（[Ui.SUB] 色）。 */
fun Ui.groupLabel(activity: Activity, text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 13f
    setTextColor(SUB)
    setPadding(dp(activity, 4), dp(activity, 14), dp(activity, 4), dp(activity, 6))
}

// ── 按钮 ─────────────────────────────────────────────────────────────────────

/** 主按钮（[Ui.PRIMARY] 背景）。 */
fun Ui.primaryBtn(
    activity: Activity, text: String, onClick: () -> Unit,
): TextView = TextView(activity).apply {
    this.text = text
    textSize = 15f
    isClickable = true
    setTextColor(Color.WHITE)
    gravity = Gravity.CENTER
    background = rounded(PRIMARY, 14, activity)
    setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
    // Every button passes itself to press before its click listener is attached; lightBtn and
    // dangerBtn use the same order.
    press(this)
    setOnClickListener(AiBubbleActionClickListener(onClick, 20))
}

/** 浅色次按钮。 */
fun Ui.lightBtn(
    activity: Activity, text: String, onClick: () -> Unit,
): TextView = TextView(activity).apply {
    this.text = text
    textSize = 13f
    isClickable = true
    setTextColor(PRIMARY)
    gravity = Gravity.CENTER
    // Smaller than primaryBtn: radius 12 instead of 14, 13 instead of 15 text, and tighter
    // padding. It uses PRIMARY text on a PRIMARY_LIGHT fill.
    background = rounded(PRIMARY_LIGHT, 12, activity)
    setPadding(dp(activity, 10), dp(activity, 8), dp(activity, 10), dp(activity, 8))
    press(this)
    setOnClickListener(AiBubbleActionClickListener(onClick, 23))
}

/** 危险操作按钮（[Ui.DANGER] 色）。 */
fun Ui.dangerBtn(
    activity: Activity, text: String, onClick: () -> Unit,
): TextView = TextView(activity).apply {
    this.text = text
    textSize = 15f
    isClickable = true
    setTextColor(DANGER)
    gravity = Gravity.CENTER
    // Follows lightBtn's pattern of a strong text color on its light fill, but at primaryBtn's
    // size.
    background = rounded(DANGER_LIGHT, 14, activity)
    setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
    press(this)
    setOnClickListener(AiBubbleActionClickListener(onClick, 21))
}

// ── 文本框 ────────────────────────────────────────────────────────────────────

/** 标准输入框（带圆角背景）。 */
fun Ui.input(activity: Activity, hint: String): EditText = EditText(activity).apply {
    this.hint = hint
    textSize = 15f
    setPadding(dp(activity, 12), dp(activity, 10), dp(activity, 12), dp(activity, 10))
    // Setting the background replaces EditText's default underline drawable with the rounded
    // INPUT_BG fill.
    background = rounded(INPUT_BG, 12, activity)
    setTextColor(TEXT)
    setHintTextColor(Ui.SUB)
}

// ── 表单标签 & 提示 ──────────────────────────────────────────────────────────

fun Ui.fieldLabel(activity: Activity, text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 13f
    setTextColor(Ui.SUB)
    setPadding(dp(activity, 2), dp(activity, 10), 0, dp(activity, 4))
}

/** 小提示文本。 */
fun Ui.hint(activity: Activity, text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 11f
    setTextColor(Ui.SUB)
    setPadding(dp(activity, 2), dp(activity, 3), 0, 0)
}

// ── 分割线 ───────────────────────────────────────────────────────────────────

fun Ui.divider(activity: Activity, marginLeft: Int = 0): View = View(activity).apply {
    setBackgroundColor(DIVIDER)
    // -1 is MATCH_PARENT, so the line spans the full width at a height of dp(activity, 1).
    val lp = LinearLayout.LayoutParams(-1, dp(activity, 1))
    if (marginLeft > 0) lp.setMargins(dp(activity, marginLeft), 0, 0, 0)
    layoutParams = lp
}

// ── 列表元素 ──────────────────────────────────────────────────────────────────

fun Ui.itemTitle(activity: Activity, text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 16f
    setTextColor(TEXT)
}

fun Ui.itemSub(activity: Activity, text: String): TextView = TextView(activity).apply {
    this.text = text
    textSize = 13f
    setTextColor(SUB)
    setPadding(0, dp(activity, 3), 0, 0)
    // Long subtitles stay on one line and end in an ellipsis.
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
}

/** 箭头指示器（› ）。 */
fun Ui.arrow(activity: Activity): TextView = TextView(activity).apply {
    text = "\u203a"
    textSize = 26f
    setTextColor(Ui.SUB)
    setPadding(dp(activity, 10), 0, 0, 0)
}

// ── 开关 ────────────────────────────────────────────────────────────────────

/** 开关控件 [SwitchView]。 */
fun Ui.switch(activity: Activity): SwitchView = SwitchView(activity)

// ── 芯片 ─────────────────────────────────────────────────────────────────────

/** 芯片选中状态切换。 */
fun Ui.chip(tv: TextView, selected: Boolean, activity: Activity, radius: Int = 14) {
    // Selected gives PRIMARY text on PRIMARY_LIGHT with a 1-wide PRIMARY stroke. Unselected gives
    // TEXT on INPUT_BG with no stroke. A new drawable is built on every call, so deselecting
    // removes the stroke.
    tv.setTextColor(if (selected) PRIMARY else TEXT)
    tv.background = GradientDrawable().apply {
        setColor(if (selected) PRIMARY_LIGHT else INPUT_BG)
        cornerRadius = dp(activity, radius).toFloat()
        if (selected) setStroke(dp(activity, 1), PRIMARY)
    }
}

// ── 图标占位徽章 ──────────────────────────────────────────────────────────────

/** 文字图标徽章（如 "M"），只显示首个码点。 */
fun Ui.iconBadge(activity: Activity, ch: String): TextView = TextView(activity).apply {
    // Taking a code point rather than a char keeps a surrogate pair whole. For example, "Mail"
    // shows "M", and an empty string shows no text.
    text = if (ch.isEmpty()) "" else String(Character.toChars(ch.codePointAt(0)))
    textSize = 16f
    setTextColor(Ui.TEXT)
    gravity = Gravity.CENTER
    // The size is a fixed square of 24, so badges line up whatever glyph they show.
    layoutParams = LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24))
}

/** 资源 ID 图标徽章。 */
fun Ui.iconBadgeRes(activity: Activity, resId: Int): ImageView = ImageView(activity).apply {
    setImageResource(resId)
    // CENTER_INSIDE only scales the image down to fit the 22 square, never up, and TEXT tints it
    // to match iconBadge's text color.
    scaleType = ImageView.ScaleType.CENTER_INSIDE
    setColorFilter(Ui.TEXT)
    layoutParams = LinearLayout.LayoutParams(dp(activity, 22), dp(activity, 22))
}

fun primaryBtnClick(onClick: () -> Unit, v: View) = onClick()

fun dangerBtnClick(onClick: () -> Unit, v: View) = onClick()

fun lightBtnClick(onClick: () -> Unit, v: View) = onClick()

fun titleBarBackClick(onBack: () -> Unit, v: View) = onBack()
