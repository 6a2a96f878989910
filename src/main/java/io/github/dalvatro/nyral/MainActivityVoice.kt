/*
 * Voice input and audio playback on the chat screen. Voice mode (for models that take audio)
 * swaps the input field for a hold-to-speak bar: pressing records 16 kHz mono PCM on a background
 * thread (BackgroundTask → recordAudio), sliding up past 60dp arms cancel, and releasing stores
 * the clip as a WAV attachment and sends it as an audio message. Recordings stop by themselves at
 * 60 s. togglePlayAudio plays or stops an audio attachment from an audio bubble; while it plays, a
 * repeating animator (AnimatorDispatchListener kind 2) moves the shared wave phase.
 */
package io.github.dalvatro.nyral

import android.Manifest
import android.animation.ValueAnimator
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * SAMPLE_RATE sets both the AudioRecord rate and the WAV header, and gives 32000 bytes per second
 * of 16-bit mono audio.
 */
private const val SAMPLE_RATE = 16000
private const val MAX_REC_MS = 60_000L
private const val MIN_REC_MS = 800L
private const val REQ_MIC = 46

// 录音状态：同一时刻只有一段录音
private object VoiceRec {
    @Volatile var seq = 0
    @Volatile var active = false
    @Volatile var send = false
    var buf: ByteArrayOutputStream? = null
    var startMs = 0L
    var downY = 0f
    var cancel = false
    var ticker: Runnable? = null
}

/**
 * A single playback animator is shared by all bubbles, because only one clip plays at a time.
 */
private var waveAnim: ValueAnimator? = null

internal fun MainActivity.currentModelSupportsVoice(): Boolean =
    ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "audio")

/** 麦克风按钮底图：圆底 + 麦克风图标；语音模式下为主色实底、白色图标。 */
internal fun MainActivity.micIconBg(voiceMode: Boolean, density: Float): Drawable {
    val circle = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (voiceMode) Ui.PRIMARY else Ui.INPUT_BG)
        // The stroke is at least 1 px even when the density is below 1.
        if (!voiceMode) setStroke((density).toInt().coerceAtLeast(1), Ui.STROKE)
    }
    val icon = resources.getDrawable(R.drawable.ic_perm_mic, theme).mutate().apply {
        setTint(if (voiceMode) 0xFFFFFFFF.toInt() else Ui.SUB)
    }
    // The icon is inset 9dp on every side of the circle.
    val inset = (9 * density).toInt()
    return LayerDrawable(arrayOf(circle, icon)).apply { setLayerInset(1, inset, inset, inset, inset) }
}

private fun MainActivity.hasMicPermission(): Boolean =
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

private fun MainActivity.askMicPermission() {
    Toast.makeText(this, R.string.toast_req_mic_perm, Toast.LENGTH_SHORT).show()
    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
}

/** 切换语音/文字输入。 */
internal fun MainActivity.toggleVoiceMode() {
    if (!voiceMode) {
        // Entering voice mode silently does nothing for a model without the audio capability.
        if (!currentModelSupportsVoice()) return
        // Only asks for the permission and stays in text mode. The user has to toggle again after
        // granting.
        if (!hasMicPermission()) { askMicPermission(); return }
        voiceMode = true
        (getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(input.windowToken, 0)
        input.clearFocus()
        input.visibility = View.INVISIBLE
        speakBar.visibility = View.VISIBLE
        micBtn.background = micIconBg(true, resources.displayMetrics.density)
        // The send and attach buttons are swapped only while no reply is running.
        if (!session.aiBusy) {
            sendBtn.visibility = View.GONE
            attachBtn2.visibility = View.GONE
            attachBtn.visibility = View.VISIBLE
        }
    } else {
        // A recording in progress is discarded, not sent.
        if (VoiceRec.active) stopVoiceRecording(false)
        voiceMode = false
        input.visibility = View.VISIBLE
        speakBar.visibility = View.GONE
        micBtn.background = micIconBg(false, resources.displayMetrics.density)
        applyInputMode()
    }
}

/** 按住说话条的触摸：按下开录，上滑取消，松开发送。 */
internal fun MainActivity.handleSpeakTouch(e: MotionEvent) {
    when (e.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
            // Without the permission, a press only asks for it and records nothing.
            if (!hasMicPermission()) { askMicPermission(); return }
            VoiceRec.downY = e.rawY
            startVoiceRecording()
        }
        MotionEvent.ACTION_MOVE -> {
            if (!VoiceRec.active) return
            // Cancel arms once the finger is more than 60dp above its press point (180 px at
            // density 3). Sliding back down disarms it.
            val cancel = VoiceRec.downY - e.rawY > dp(60)
            // The bar is redrawn only when the cancel state actually flips.
            if (cancel != VoiceRec.cancel) {
                VoiceRec.cancel = cancel
                showRecordingBar()
            }
        }
        MotionEvent.ACTION_UP -> if (VoiceRec.active) stopVoiceRecording(!VoiceRec.cancel)
        MotionEvent.ACTION_CANCEL -> if (VoiceRec.active) stopVoiceRecording(false)
    }
}

private fun MainActivity.startVoiceRecording() {
    if (VoiceRec.active) return
    // getMinBufferSize can return a negative error code. maxOf keeps the buffer at 4096 bytes or
    // more in that case.
    val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
    val rec = try {
        AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf, 4096))
    } catch (e: Exception) { null }
    // A failed constructor or an uninitialised recorder is released, and recording does not start.
    if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
        rec?.release()
        Toast.makeText(this, R.string.toast_rec_start_fail, Toast.LENGTH_SHORT).show()
        return
    }
    try { rec.startRecording() } catch (e: Exception) {
        rec.release()
        Toast.makeText(this, R.string.toast_rec_start_fail, Toast.LENGTH_SHORT).show()
        return
    }
    // Bumping seq before the new thread starts makes any older recording loop see a mismatch and
    // stop.
    VoiceRec.seq++
    VoiceRec.active = true
    VoiceRec.send = false
    VoiceRec.cancel = false
    VoiceRec.startMs = SystemClock.uptimeMillis()
    val out = ByteArrayOutputStream()
    VoiceRec.buf = out
    speakBar.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
    showRecordingBar()
    // Runs every second to update the elapsed time and enforce the 60 s cap.
    val tick = object : Runnable {
        override fun run() {
            if (!VoiceRec.active) return
            if (SystemClock.uptimeMillis() - VoiceRec.startMs >= MAX_REC_MS) {
                Toast.makeText(this@startVoiceRecording, R.string.toast_voice_60s, Toast.LENGTH_SHORT).show()
                // At the cap the clip is sent, unless the cancel gesture is armed.
                stopVoiceRecording(!VoiceRec.cancel)
                return
            }
            showRecordingBar()
            speakBar.postDelayed(this, 1000)
        }
    }
    VoiceRec.ticker = tick
    speakBar.postDelayed(tick, 1000)
    Thread(BackgroundTask(VoiceRec.seq, this, rec, out), "nyral-voice").start()
}

private fun MainActivity.showRecordingBar() {
    if (VoiceRec.cancel) {
        speakBar.text = getString(R.string.voice_cancel_hint)
        speakBar.background = rounded(dp(22), Ui.DANGER)
    } else {
        // Elapsed seconds are truncated, so 1999 ms shows as 1.
        val sec = ((SystemClock.uptimeMillis() - VoiceRec.startMs) / 1000).toInt()
        speakBar.text = getString(R.string.voice_send_elapsed, sec)
        speakBar.background = rounded(dp(22), Ui.PRIMARY)
    }
}

/**
 * Stopping only changes flags and the bar. The recording thread notices that active is false,
 * releases the recorder, and then posts the finishing step.
 */
private fun MainActivity.stopVoiceRecording(send: Boolean) {
    VoiceRec.send = send
    VoiceRec.active = false
    VoiceRec.ticker?.let { speakBar.removeCallbacks(it) }
    VoiceRec.ticker = null
    speakBar.text = getString(R.string.ma_hold_to_speak)
    speakBar.background = rounded(dp(22), Ui.SUB)
}

/** 录音线程：读到停止为止，随后回主线程收尾。index 为本段录音的序号。 */
fun recordAudio(index: Int, act: MainActivity, rec: AudioRecord, out: ByteArrayOutputStream) {
    // 3200 bytes is 1600 samples, or 100 ms at 16 kHz mono 16-bit.
    val chunk = ByteArray(3200)
    var first = true
    try {
        while (VoiceRec.active && VoiceRec.seq == index) {
            val n = rec.read(chunk, 0, chunk.size)
            if (n > 0) {
                // Uses the same lock as onVoiceFinished, which copies the buffer.
                synchronized(out) { out.write(chunk, 0, n) }
                if (first) {
                    first = false
                    // Restores the bar's alpha when the first audio arrives, but only if this
                    // recording is still the active one.
                    act.runOnUiThread(ChatAdapterTask({ if (VoiceRec.active && VoiceRec.seq == index) act.speakBar.alpha = 1f }, 3))
                }
            } else if (n < 0) break
        }
    } catch (e: Exception) {
        LogStore.w("main", "录音中断: ${e.message}")
    } finally {
        try { rec.stop() } catch (_: Exception) {}
        rec.release()
    }
    // The finishing step is posted only while no newer recording has started.
    if (VoiceRec.seq == index) act.runOnUiThread(MainActivityRunnable(act, 19))
}

fun runOnVoiceReady(fn: Function0<*>) { fn.invoke() }

/** 录音结束：够长且未取消时存为 WAV 附件并作为语音消息发出。 */
fun onVoiceFinished(act: MainActivity) {
    // 已经开始了新的一段录音：旧的这段不再处理
    if (VoiceRec.active) return
    // The buffer is taken and cleared before the send check, so a cancelled clip is simply
    // dropped.
    val out = VoiceRec.buf ?: return
    VoiceRec.buf = null
    if (!VoiceRec.send) return
    val pcm = synchronized(out) { out.toByteArray() }
    // Bytes to milliseconds: 48000 bytes × 1000 / 32000 = 1500 ms. The 800 ms minimum is 25600
    // bytes.
    val ms = pcm.size * 1000L / (SAMPLE_RATE * 2)
    if (ms < MIN_REC_MS) {
        Toast.makeText(act, R.string.toast_voice_too_short, Toast.LENGTH_SHORT).show()
        return
    }
    // A clip recorded while a reply is running is discarded, not queued.
    if (act.session.aiBusy) {
        Toast.makeText(act, R.string.toast_ai_busy, Toast.LENGTH_SHORT).show()
        return
    }
    try {
        val wav = wavOf(pcm)
        val name = "voice_${System.currentTimeMillis()}.wav"
        val meta = JSONObject().put("name", name).put("mime", "audio/wav").put("size", wav.size.toLong())
            .put("durationMs", ms).put("durationSec", (ms + 500) / 1000).put("createdAt", System.currentTimeMillis())
        val key = AttachmentStore.save(act, name, "audio/wav", wav, meta.toString())
        val att = LocalEngine.Attachment("audio/wav", Base64.encodeToString(wav, Base64.NO_WRAP), key, null, true, null)
        // Clearing the scrolled flag lets the list follow the new message to the bottom.
        act.scrollUserScrolled = false
        act.chatFlow.send("[音频](att://$key)", listOf(att))
    } catch (e: Exception) {
        LogStore.w("main", "语音发送失败: ${e.message}")
        Toast.makeText(act, R.string.toast_voice_send_fail, Toast.LENGTH_SHORT).show()
    }
}

// 16 位单声道 PCM 包成 WAV
private fun wavOf(pcm: ByteArray): ByteArray {
    // The standard 44-byte PCM WAV header in little-endian order: RIFF size 36 + data, a 16-byte
    // fmt chunk, format 1, 1 channel, sample rate, 32000 bytes/s, block align 2, 16 bits, then the
    // data size.
    val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()); h.putInt(36 + pcm.size); h.put("WAVE".toByteArray())
    h.put("fmt ".toByteArray()); h.putInt(16); h.putShort(1); h.putShort(1)
    h.putInt(SAMPLE_RATE); h.putInt(SAMPLE_RATE * 2); h.putShort(2); h.putShort(16)
    h.put("data".toByteArray()); h.putInt(pcm.size)
    return h.array() + pcm
}

/** 点音频气泡：同一条在播则停，否则停掉别的再播这一条。 */
internal fun MainActivity.togglePlayAudio(attId: String) {
    // Read before stopAudio clears the player state.
    val wasThis = audioPlayer != null && playingFileName == attId
    stopAudio()
    // Tapping the bubble that is playing only stops it.
    if (wasThis) return
    val f = AttachmentStore.fileOf(this, attId)
    if (f == null) {
        Toast.makeText(this, R.string.toast_play_fail, Toast.LENGTH_SHORT).show()
        return
    }
    val mp = MediaPlayer()
    try {
        mp.setDataSource(f.absolutePath)
        // prepare runs synchronously on the main thread before playback starts.
        mp.prepare()
        mp.start()
    } catch (e: Exception) {
        mp.release()
        Toast.makeText(this, R.string.toast_play_fail, Toast.LENGTH_SHORT).show()
        return
    }
    // The identity check keeps a finished old player from stopping a newer one.
    mp.setOnCompletionListener { if (audioPlayer === it) stopAudio() }
    audioPlayer = mp
    playingFileName = attId
    // The phase runs linearly from 0 to 1 every 1200 ms, without end, until stopAudio cancels it.
    waveAnim = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1200
        repeatCount = ValueAnimator.INFINITE
        interpolator = android.view.animation.LinearInterpolator()
        addUpdateListener(AnimatorDispatchListener(this@togglePlayAudio, 2))
        start()
    }
    refreshAudioBubbles()
}

private fun MainActivity.stopAudio() {
    waveAnim?.cancel()
    waveAnim = null
    // Errors from stop are ignored, and the player is released regardless.
    audioPlayer?.let { p -> try { p.stop() } catch (_: Exception) {}; p.release() }
    // Read before the field is cleared, so the bubbles are redrawn only when something was
    // actually playing.
    val had = audioPlayer != null
    audioPlayer = null
    playingFileName = null
    waveState.phase = 0f
    if (had) refreshAudioBubbles()
}

// 音频气泡按当前播放状态重绘（播放/暂停图标与波形）；消息按气泡所在的行取
// （列表行的 tag 已被换成复用标记，不再是消息正文）
private fun MainActivity.refreshAudioBubbles() {
    // Weak references whose bubbles have been collected are removed as the loop goes.
    val it = audioBubbles.iterator()
    while (it.hasNext()) {
        val tv = it.next().get()
        if (tv == null) { it.remove(); continue }
        // Bubbles outside a view holder are skipped, as are positions of -1, since getOrNull
        // returns null for them.
        val pos = chatRec.findContainingViewHolder(tv)?.bindingAdapterPosition ?: continue
        val content = (chatRows.getOrNull(pos) as? ChatRow.User)?.content ?: continue
        tv.text = MainActivityUserContentKt.renderUserContent(this, content)
    }
}

/**
 * The animated value 0–1 becomes the shared wave phase, and every live audio bubble is invalidated
 * so it redraws.
 */
fun onVoiceAnimUpdate(act: MainActivity, anim: ValueAnimator) {
    act.waveState.phase = anim.animatedValue as Float
    for (ref in act.audioBubbles) ref.get()?.invalidate()
}
