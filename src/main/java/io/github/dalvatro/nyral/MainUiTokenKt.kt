/*
 * Builds the token usage popup, toggles and hides it with scale and fade animations, refreshes the
 * model status strip, and shortens model ids into compact labels. buildTokenPanel must run first,
 * because it stores the panel and its two value views in MainActivity fields that the refresh and
 * toggle functions read. Both token figures are read from TokenStore. shortModelLabel uses
 * modelTokenScore and the four word sets to choose which segments of a model id survive.
 */
@file:JvmName("MainUiTokenKt")

package io.github.dalvatro.nyral

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/** 模型名开头的供应商段，缩写时跳过 */
val MODEL_VENDOR_NOISE: Set<String> = setOf(
    "deepseek", "deepseek-ai", "qwen", "qwenlm", "tongyi", "anthropic", "openai", "google", "meta",
    "meta-llama", "mistralai", "moonshot", "moonshotai", "zhipu", "zhipuai", "thudm", "baidu", "xai",
    "nvidia", "minimax", "bytedance", "tencent", "stepfun", "01-ai", "01ai", "internlm", "baichuan",
    "microsoft", "cohere", "perplexity", "alibaba", "amazon"
)

/** 模型名开头的系列段，缩写时跳过 */
val MODEL_FAMILY_NOISE: Set<String> = setOf(
    "claude", "llama", "mistral", "mixtral", "kimi", "glm", "chatglm", "ernie", "grok", "gemini", "gemma",
    "phi", "nemotron", "hunyuan", "doubao", "sonar", "yi", "command"
)

/** 可丢弃的修饰后缀 */
val MODEL_SUFFIX_NOISE: Set<String> = setOf(
    "instruct", "chat", "preview", "thinking", "reasoning", "fast", "turbo", "exp", "experimental", "alpha",
    "beta", "vl", "vision", "omni", "coder", "expert", "it", "base", "hf"
)

/** 档位词，缩写时保留 */
val MODEL_TIER_WORDS: Set<String> = setOf(
    "pro", "max", "mini", "ultra", "flash", "lite", "plus", "large", "small", "nano", "air"
)

/** 构建 token 用量浮层：上下文用量 + 本会话用量 */
fun MainActivity.buildTokenPanel(): LinearLayout {
    fun row(text: String) = TextView(this).apply {
        this.text = text
        textSize = 13f
        setTextColor(Ui.SUB)
        gravity = Gravity.CENTER
        setPadding(0, dp(2), 0, dp(2))
    }

    // The panel starts GONE, so it stays hidden until toggleTokenPanel shows it.
    val panel = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        background = GradientDrawable().apply {
            setColor(Ui.BG)
            cornerRadius = dp(16).toFloat()
            setStroke(dp(1), Ui.STROKE)
        }
        elevation = dp(4).toFloat()
        minimumWidth = dp(160)
        visibility = View.GONE
    }
    panel.addView(row(getString(R.string.mui_row_ctx_usage)))
    tokenPanelCtx = TextView(this).apply {
        textSize = 20f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Ui.TEXT)
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, dp(12))
    }
    panel.addView(tokenPanelCtx)
    panel.addView(row(getString(R.string.mui_row_cur_usage)))
    tokenPanelSess = TextView(this).apply {
        textSize = 20f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(Ui.TEXT)
        gravity = Gravity.CENTER
    }
    panel.addView(tokenPanelSess)
    tokenPanel = panel
    return panel
}

fun MainActivity.closeDrawer() {
    // Returning early when the drawer is already closed stops a second close animation from
    // starting.
    if (!drawerOpen) return
    drawerOpen = false
    animateDrawerTo(false)
}

fun MainActivity.hideTokenPanel() {
    // The mask is hidden before any other check, so it goes away even when the panel was never
    // built or is already hidden.
    tokenMask.visibility = View.GONE
    val p = tokenPanel ?: return
    if (p.visibility != View.VISIBLE) return
    // Cancelling first stops a running open animation from fighting the shrink, so the end action
    // can set GONE cleanly.
    p.animate().cancel()
    p.animate().scaleX(0.45f).scaleY(0.45f).alpha(0f).setDuration(160)
        .withEndAction(LayoutRunnable(p, 1))
        .start()
}

/** 段落权重：含数字 2，档位词 1，修饰后缀 0，其余 -1 */
fun modelTokenScore(t: String): Int {
    val s = t.lowercase(Locale.ROOT)
    // The digit test runs on the raw segment, so "70B" or "3.1" scores 2 before any word-set
    // lookup.
    if (t.any { it.isDigit() }) return 2
    if (s in MODEL_TIER_WORDS) return 1
    if (s in MODEL_SUFFIX_NOISE) return 0
    return -1
}

fun MainActivity.refreshStatusStrip() {
    if (!statusStripReady) return
    val pid = ApiConfig.providerId()
    val provider = ApiConfig.providerById(pid)
    // The model counts as unconfigured only when both the API key and the local URI are blank.
    if (ApiConfig.apiKey().isBlank() && ApiConfig.localUri().isBlank()) {
        statusModel.text = getString(R.string.status_model_unconfigured)
        statusCtx.visibility = View.GONE
        statusDot.setBackgroundColor(Ui.SUB)
        modelBtn.text = getString(R.string.main_model_btn)
        return
    }
    val model = ApiConfig.currentModelOf(pid).ifBlank { getString(R.string.model_default) }
    val label = shortModelLabel(model, pid)
    statusModel.text = "${provider?.label ?: pid} \u00b7 $label"
    modelBtn.text = label
    val lastPrompt = TokenStore.lastPrompt(this)
    statusCtx.text = if (lastPrompt > 0L) getString(R.string.status_ctx, formatTokens(lastPrompt)) else ""
    // The context text is filled in, but the view is always left GONE here.
    statusCtx.visibility = View.GONE
    statusDot.setBackgroundColor(if (session.aiBusy) Ui.PRIMARY else Ui.SUB)
}

fun MainActivity.refreshTokenPanel() {
    tokenPanelCtx.text = formatTokens(TokenStore.lastPrompt(this)) + " tokens"
    val (prompt, completion) = TokenStore.sessionStats(this, currentSessionId)
    tokenPanelSess.text = formatTokens(prompt + completion) + " tokens"
}

/**
 * 把模型 id 缩成短标签：去掉路径前缀和日期后缀，跳过开头的供应商/系列段，
 * 超长时从尾部保留最多三个有意义的段，最后按 [maxLen] 截断。
 */
fun shortModelLabel(model: String, pid: String = "", maxLen: Int = 16): String {
    // Worked example: "anthropic/claude-3-5-sonnet-20241022" loses "anthropic/" and then
    // "-20241022". The leading "claude" is then skipped, which leaves "3-5-sonnet".
    var s = model.trim()
    val slash = s.indexOf('/')
    if (slash >= 1 && slash < s.length - 1) s = s.substring(slash + 1)
    val noDate = s.replace(Regex("[-_.]?(?:20\\d{6}|\\d{8})$"), "")
    if (noDate.isNotBlank()) s = noDate
    val parts = s.split(Regex("[-_\\s]+")).filter { it.isNotBlank() }
    if (parts.isEmpty()) return model.trim()

    val pidKey = pid.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
    var skip = 0
    // The bound parts.size - 1 means at least one segment always survives the skip.
    while (skip < parts.size - 1) {
        val low = parts[skip].lowercase(Locale.ROOT)
        val key = low.replace(Regex("[^a-z0-9]"), "")
        val isNoise = low in MODEL_VENDOR_NOISE || low in MODEL_FAMILY_NOISE ||
            (pidKey.isNotEmpty() && key.isNotEmpty() && (key == pidKey || key.startsWith(pidKey)))
        if (!isNoise) break
        skip++
    }

    var tokens = parts
    val trimmed = parts.drop(skip)
    var joined = trimmed.joinToString("-")
    // If skipping leaves fewer than four characters, the full id is used instead. For example,
    // "claude-3" would shrink to "3", so it becomes "claude-3".
    if (joined.length < 4) joined = parts.joinToString("-") else tokens = trimmed
    if (joined.length <= maxLen) return joined

    // 从尾部收集最多三个有意义的段
    val tail = ArrayList<String>()
    var idx = tokens.size - 1
    // The walk stops at the first segment that scores -1, such as a plain name word, and keeps at
    // most three segments.
    while (idx >= 0) {
        if (modelTokenScore(tokens[idx]) < 0) break
        tail.add(0, tokens[idx])
        if (tail.size >= 3) break
        idx--
    }
    // When the last segment is itself meaningless, the last two segments are used. The clear()
    // call has no effect because tail is already empty.
    if (tail.isEmpty()) {
        tail.clear()
        tail.addAll(tokens.takeLast(2))
    } else if (tail.size >= 3 && modelTokenScore(tail[0]) == 0 &&
        tail.drop(1).joinToString("-").length >= 8
    ) {
        // A leading suffix word is dropped from a full three-segment tail when the remaining two
        // still span at least eight characters.
        tail.removeAt(0)
    }

    var label = tail.joinToString("-")
    // Example: "3.1-70B-Instruct-Turbo" (22 characters) gives the tail "70B-Instruct-Turbo" (18).
    // Dropping from the front leaves "Instruct-Turbo".
    while (label.length > maxLen && tail.size > 1) {
        tail.removeAt(0)
        label = tail.joinToString("-")
    }
    if (label.length > maxLen) label = label.take(maxLen)
    // A label under four characters falls back to all the tokens, cut to maxLen.
    if (label.length < 4) {
        val all = tokens.joinToString("-")
        return if (all.length > maxLen) all.take(maxLen) else all
    }
    return label
}

fun MainActivity.toggleTokenPanel() {
    val p = tokenPanel ?: return
    if (p.visibility != View.VISIBLE) {
        refreshTokenPanel()
        tokenMask.visibility = View.VISIBLE
        val lp = p.layoutParams as FrameLayout.LayoutParams
        // The panel is placed just below the title bar. pivotY is 0, so it grows downward from its
        // top edge.
        lp.topMargin = titleBar.top + titleBar.height
        p.layoutParams = lp
        p.pivotY = 0f
        p.scaleX = 0.7f
        p.scaleY = 0.7f
        p.alpha = 0f
        p.visibility = View.VISIBLE
        // 宽度要等布局后才知道，所以在 post 里设置右侧缩放中心
        p.post(LayoutRunnable(p, 2))
        return
    }
    hideTokenPanel()
}

fun hideTokenPanelLayout(p: LinearLayout) {
    p.visibility = View.GONE
}

fun showTokenPanelLayout(p: LinearLayout) {
    // The width is known only after layout. Pivoting on it makes the panel expand from its
    // right edge.
    p.pivotX = p.width.toFloat()
    p.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(260)
        .setInterpolator(OvershootInterpolator(0.8f))
        .start()
}
