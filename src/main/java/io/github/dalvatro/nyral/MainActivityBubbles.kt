/*
 * Builds the chat views for MainActivity: avatars, message bubbles, an optional row that puts
 * avatars beside a bubble, and helpers that search view trees for video players. bubble reads the
 * raw message string and the sender side to choose a rendering path. It tries a looping video
 * bubble first, then attachment-only layouts, a long-text card, plain text, or Markwon Markdown
 * for AI replies. chatWrap is then applied to the finished view, reusing its margins and size.
 * Each avatar calls bindAvatar when it is created, which falls back to a lettered oval when
 * AvatarConfig supplies no drawable.
 */
package io.github.dalvatro.nyral

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.lang.ref.WeakReference

/**
 * Creates a 30dp AI avatar with a 4dp bottom margin that opens PersonalityActivity when tapped;
 * chatWrap replaces these layout params with 40dp ones.
 */
fun MainActivity.aiAvatar() = TextView(this).apply {
    tag = AVATAR_AI_TAG
    android.util.Log.d("AVFIX", "aiAvatar NEW stamp=" + AvatarConfig.avatarStamp())
    bindAvatar(this, true); layoutParams = LinearLayout.LayoutParams(dp(30), dp(30)).apply { bottomMargin = dp(4) }
    setOnClickListener { startActivity(Intent(this@aiAvatar, PersonalityActivity::class.java)) }
}

/**
 * Creates a 30dp user avatar that opens UserProfileActivity when tapped; chatWrap also gives it
 * 40dp params.
 */
fun MainActivity.userAvatar() = TextView(this).apply {
    tag = AVATAR_USER_TAG
    android.util.Log.d("AVFIX", "userAvatar NEW stamp=" + AvatarConfig.avatarStamp())
    bindAvatar(this, false); layoutParams = LinearLayout.LayoutParams(dp(30), dp(30))
    setOnClickListener { startActivity(Intent(this@userAvatar, UserProfileActivity::class.java)) }
}

/**
 * Picks the AI or user file and asks AvatarConfig for a drawable of 30dp; a non-null result
 * becomes the background, otherwise a centred white letter is drawn on a coloured oval.
 */
fun MainActivity.bindAvatar(v: TextView, isAi: Boolean) {
    val size = dp(30)
    val file = if (isAi) AvatarConfig.aiAvatarFile() else AvatarConfig.userAvatarFile()
    val custom = AvatarConfig.avatarDrawable(file, size)
    android.util.Log.d("AVFIX", "bindAvatar isAi=" + isAi + " stamp=" + AvatarConfig.avatarStamp() + " custom=" + (custom != null) + " v=" + System.identityHashCode(v))
    if (custom != null) {
        v.background = custom
        // Clearing the text matters when an existing view is rebound, so the fallback letter does
        // not stay on top of a custom image.
        v.text = ""
    } else {
        v.text = if (isAi) "N" else "A"
        v.textSize = 15f
        v.setTextColor(Color.WHITE)
        v.gravity = Gravity.CENTER
        v.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isAi) Color.parseColor("#5A6478") else Ui.PRIMARY)
        }
    }
}

fun MainActivity.bubble(content: String, isUser: Boolean): View {
    // User bubbles outside chat mode are 24dp narrower than chatMaxW but never under 120dp: with
    // chatMaxW at 300dp they get 276dp, and at 130dp they get 120dp. AI bubbles always use
    // chatMaxW.
    val normalBubbleMaxW = if (ModeConfig.chatMode()) chatMaxW() else maxOf(chatMaxW() - dp(24), dp(120))
    val bubbleMaxW = if (isUser) normalBubbleMaxW else chatMaxW()
    // Any exception from the video bubble builder is swallowed, and the message falls through to
    // the normal text bubble.
    val videoBubble = try { videoLoopBubble(content, isUser, bubbleMaxW) } catch (_: Exception) { null }
    if (videoBubble != null) return videoBubble
    val imageOnly = isUser && content.replace("\\[.+?\\]\\(att://[^)]+\\)".toRegex(), "").trim().isEmpty() && content.contains("[图片]")
    val videoOnly = isUser && content.replace("\\[.+?\\]\\(att://[^)]+\\)".toRegex(), "").trim().isEmpty() && content.contains("[视频:")
    val audioOnly = isUser && content.replace("\\[.+?\\]\\(att://[^)]+\\)".toRegex(), "").trim().isEmpty() && content.contains("[音频]")
    val fileOnly = isUser && (content.contains("[文件:") || content.contains("[视频:")) && content.replace("\\[.+?\\]\\(att://[^)]+\\)".toRegex(), "").trim().isEmpty()
    val isLongText = isUser && !videoOnly && !imageOnly && !audioOnly && !fileOnly
        && MainActivityLongTextKt.isLongUserText(this, content, bubbleMaxW)
    return TextView(this).apply {
        if (isUser) {
            text = if (isLongText) MainActivityLongTextKt.longTextCard(this@bubble, content) else MainActivityUserContentKt.renderUserContent(this@bubble, content)
            movementMethod = LinkMovementMethod.getInstance()
            // Takes the attachment id of the first video link; if its thumbnail is still pending,
            // the text is rendered again when the refresh fires, and runCatching stops any failure
            // in that later render from propagating.
            val pendingMediaId = "\\[视频:.+?\\]\\(att://([^)]+)\\)".toRegex().find(content)?.groupValues?.getOrNull(1)
            if (pendingMediaId != null && pendingMediaId.isThumbPending()) registerThumbRefresh(pendingMediaId) {
                runCatching { text = MainActivityUserContentKt.renderUserContent(this@bubble, content) }
            }
        } else if (ModeConfig.chatPlainText()) setChatPlainText(content.trim())
        else {
            val mdSource = ModeConfig.stripChatProtocolPrefix(content.trim())
            // 加锁串行化 Markwon 渲染；渲染后再给产物卡片首/尾行补竖线边框。
            synchronized(markwonRenderLock) {
                markwon.setMarkdown(this, mdSource)
            }
            (text as? Spannable)?.let { attachArtifactCardBorders(it) }
            applyArtifactCardPadding()
        }
        // Image or video-only bubbles drop the extra line spacing, font padding, padding and
        // background, so the media fills the bubble edge to edge.
        textSize = 15f; val hasImg = imageOnly || videoOnly
        setLineSpacing(if (hasImg) 0f else dp(3).toFloat(), 1.45f); includeFontPadding = !hasImg; setTextColor(if (isUser) BUBBLE_USER_TEXT else BUBBLE_AI_TEXT)
        setPadding(if (audioOnly) dp(20) else if (hasImg) 0 else dp(16), if (audioOnly || !hasImg) dp(12) else 0, if (audioOnly) dp(20) else if (hasImg) 0 else dp(16), if (audioOnly || !hasImg) dp(12) else 0)
        // Audio bubbles keep their content in the tag and are held only through a WeakReference in
        // audioBubbles; a tap toggles playback of the first attachment id.
        if (audioOnly) minWidth = dp(132); if (audioOnly) { tag = content; audioBubbles.add(WeakReference(this)); val attId = "\\(att://([^)]+)\\)".toRegex().find(content)?.groupValues?.getOrNull(1); if (attId != null) setOnClickListener { togglePlayAudio(attId) } }
        if (fileOnly) tag = "nyral_no_float_alpha"
        // File bubbles use the plain bubble colour, while every other bubble passes its colour
        // through floatBubbleColor.
        background = if (hasImg) null else rounded(dp(8), if (fileOnly) (if (isUser) BUBBLE_USER else BUBBLE_AI) else floatBubbleColor(if (isUser) BUBBLE_USER else BUBBLE_AI))
        if (!hasImg) elevation = 0f; maxWidth = if (isUser) normalBubbleMaxW else chatMaxW()
        // User text longer than 60 characters that is not media, a file or a long card is
        // stretched to the full normalBubbleMaxW instead of wrapping its content.
        layoutParams = LinearLayout.LayoutParams(if (isUser && content.length > 60 && !fileOnly && !hasImg && !isLongText) normalBubbleMaxW else ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = if (isUser) Gravity.END else Gravity.START; topMargin = dp(8) }
        if (!isLongText && !content.contains("att://")) makeCopyable(this)
    }
}

fun MainActivity.chatWrap(content: View, isUser: Boolean): View {
    // Outside chat mode the view is returned unchanged. Otherwise the row takes the content's top
    // and bottom margins, and the content keeps its width and height. content must not already
    // have a parent, because addView would throw.
    if (!ModeConfig.chatMode()) return content
    return LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        clipChildren = false
        isBaselineAligned = false
        gravity = if (isUser) Gravity.TOP or Gravity.END else Gravity.TOP or Gravity.START
        val oldLp = content.layoutParams as? LinearLayout.LayoutParams
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = if (isUser) Gravity.END else Gravity.START
            topMargin = oldLp?.topMargin ?: dp(8)
            bottomMargin = oldLp?.bottomMargin ?: 0
        }
        val oldWidth = oldLp?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT
        val oldHeight = oldLp?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT
        if (isUser) {
            addView(content, LinearLayout.LayoutParams(oldWidth, oldHeight).apply { rightMargin = dp(8) })
            addView(userAvatar(), LinearLayout.LayoutParams(dp(40), dp(40)))
        } else {
            addView(aiAvatar(), LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(8) })
            addView(content, LinearLayout.LayoutParams(oldWidth, oldHeight))
        }
    }
}

/**
 * Searches the tree depth first and is true only if some PlayerView has a player attached.
 */
fun MainActivity.hasActivePlayerView(v: View): Boolean = when (v) {
    is PlayerView -> v.player != null; is ViewGroup -> (0 until v.childCount).any { hasActivePlayerView(v.getChildAt(it)) }; else -> false
}
/**
 * Returns the first attached player that is an ExoPlayer; a PlayerView holding another player type
 * yields null, and the search moves on to its siblings.
 */
fun MainActivity.activePlayerOf(v: View): ExoPlayer? = when (v) {
    is PlayerView -> v.player as? ExoPlayer; is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { activePlayerOf(v.getChildAt(it)) }; else -> null
}
fun MainActivity.isPureVideoMsg(content: String): Boolean {
    val re = "\\[.+?\\]\\(att://[^)]+\\)".toRegex(); val ms = re.findAll(content).toList()
    return ms.size == 1 && ms[0].value.startsWith("[视频:") && re.replace(content, "").trim().isEmpty()
}
