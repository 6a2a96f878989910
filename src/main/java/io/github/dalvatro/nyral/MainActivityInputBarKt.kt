@file:JvmName("MainActivityInputBarKt")
/*
 * Keeps the input bar's buttons in step with the text, voice mode and the current model's
 * capabilities. applyInputMode picks which of micBtn, sendBtn and the two attach buttons show.
 * refreshAttachRowCapability dims attachment entries, and refreshGateButtons tints by security
 * mode.
 */
package io.github.dalvatro.nyral

import android.graphics.drawable.GradientDrawable
import android.view.View

internal fun MainActivity.applyInputMode() {
    // While the AI is busy or voice mode is on, visibility is left as it is.
    if (session.aiBusy || voiceMode) return
    val hasText = !input.text.isBlank()
    if (!currentModelSupportsVoice()) {
        micBtn.visibility = View.GONE
        attachBtn2.visibility = View.VISIBLE
        attachBtn.visibility = View.GONE
        sendBtn.visibility = View.VISIBLE
        return
    }
    if (hasText) {
        attachBtn2.visibility = View.VISIBLE
        attachBtn.visibility = View.GONE
        sendBtn.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the mic's space in the layout.
        micBtn.visibility = View.INVISIBLE
    } else {
        attachBtn2.visibility = View.GONE
        attachBtn.visibility = View.VISIBLE
        sendBtn.visibility = View.GONE
        micBtn.visibility = View.VISIBLE
    }
}

internal fun MainActivity.onSend() = doSend(pendingAttachments.toList())

internal fun MainActivity.refreshAttachRowCapability() {
    val pid = ApiConfig.providerId()
    val caps = ApiConfig.modelCapabilities(pid, ApiConfig.model())
    val hasVision = caps.contains("image") || caps.contains("video")
    val hasCamera = MainActivityPickersKt.hasUsableCamera(this)
    // Camera needs a usable device camera and image input; the album accepts image or video.
    // Unsupported entries dim to 0.4 rather than hide.
    attachCameraEntry?.alpha = if (hasCamera && caps.contains("image")) 1f else 0.4f
    attachAlbumEntry?.alpha = if (hasVision) 1f else 0.4f
}

internal fun MainActivity.refreshGateButtons() {
    val m = SecurityConfig.dangerMode(this)
    // Any mode other than strict or off gets the primary tint.
    val tint = when (m) {
        "strict" -> Ui.DANGER
        "off" -> Ui.SUB
        else -> Ui.PRIMARY
    }
    for (ib in listOf(attachBtn, attachBtn2)) {
        ib.setColorFilter(tint)
        ib.background = glass(dp(16), dp(1))
    }
    gateStatusTv?.text = SecurityConfig.modeText(this, m)
    gateDot?.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(tint) }
}

internal fun MainActivity.refreshVoiceButton() {
    val supports = currentModelSupportsVoice()
    // 当前模型不支持语音时退出语音模式，恢复输入框
    if (!supports && voiceMode) {
        voiceMode = false
        input.visibility = View.VISIBLE
        speakBar.visibility = View.GONE
        micBtn.background = micIconBg(voiceMode = false, density = resources.displayMetrics.density)
    }
    applyInputMode()
    refreshAttachRowCapability()
}

internal fun MainActivity.updateInputMode() { applyInputMode(); refreshStatusStrip() }
