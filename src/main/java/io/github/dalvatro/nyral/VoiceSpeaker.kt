/*
 * Turns streamed assistant text into speech on Android. feed cleans each delta and appends it to a
 * shared buffer. finishTurn drains that buffer, skipping fenced code, into speakText, which cleans
 * and shortens the text, takes transient audio focus and hands it either to an alternate speaker
 * object or to a lazily created TextToSpeech engine. Engine startup tries the default engine and
 * then every installed TTS service until one initializes with a usable locale, and text that
 * arrives before then is queued. Utterance callbacks keep a count of speech in progress, and once
 * it stays at zero briefly the speaking state is cleared and focus released. attach must run
 * first, because without a context feeding and speaking return without doing anything.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

object VoiceSpeaker {

    private const val TAG = "NyralVoice"

    /**
     * Match a note on a single line, opened and closed with either full-width or ASCII
     * parentheses, that begins with the quoted phrase; speakText deletes every such match after
     * OralSpeak has run.
     */
    private val sgNotStopped = Pattern.compile("[（(]已停止[^）)\n]*[）)]")
    private val sgUpstream = Pattern.compile("[（(]上游超时[^）)\n]*[）)]")

    private var appCtx: Context? = null
    private var tts: TextToSpeech? = null
    private var ready = false
    private var initFailed = false
    /**
     * Index into engineNames of the candidate currently being started; it only moves forward until
     * release resets it.
     */
    private var engineTry = 0
    /**
     * Candidate engine packages, with null first for the system default; built once and kept until
     * release.
     */
    private var engineNames: List<String?> = emptyList()

    /**
     * Number of utterances that have started but not yet reached a terminal callback; onStart
     * raises it, settle lowers it, and stop forces it to zero.
     */
    internal val inflight = AtomicInteger(0)
    private var seq = 0
    private val ui = Handler(Looper.getMainLooper())
    /**
     * -1 never equals a configured rate, so the first speak after an engine becomes ready or after
     * release always applies the rate.
     */
    private var rateApplied = -1f

    fun attach(ctx: Context) {
        appCtx = ctx.applicationContext
    }

    /**
     * Returns the engine as soon as it is constructed, even before initialization finishes, so
     * callers must still check ready. Once every candidate has failed, initFailed stays true and
     * this returns null until release.
     */
    private fun ensureEngine(): TextToSpeech? {
        tts?.let { return it }
        if (initFailed) return null
        val ctx = appCtx ?: return null
        if (engineNames.isEmpty()) {
            // null stands for the system default engine
            val list = mutableListOf<String?>(null)
            try {
                val pm = ctx.packageManager
                val flags = 0
                // Finds installed TTS services; duplicates are skipped, and if the query throws,
                // only the default engine is tried.
                val qi = pm.queryIntentServices(Intent("android.intent.action.TTS_SERVICE"), flags)
                for (ri in qi) {
                    val pkg = ri.serviceInfo?.packageName
                    if (pkg != null && !list.contains(pkg)) list += pkg
                }
            } catch (e: Exception) {
                Log.w(TAG, "enum engines: ${e.message}")
            }
            engineNames = list
            engineTry = 0
        }
        startEngine(engineTry)
        return tts
    }

    /**
     * Starts candidate i. When i is past the end of the list, every engine has failed and
     * initFailed is set. A failure, whether synchronous or in the init callback, recurses with i +
     * 1, so n candidates mean at most n attempts.
     */
    private fun startEngine(i: Int) {
        val ctx = appCtx ?: return
        if (i >= engineNames.size) {
            initFailed = true
            Log.w(TAG, "no usable tts engine, tried=$engineNames")
            return
        }
        val pkg = engineNames[i]
        var self: TextToSpeech? = null
        var failed = false
        val listener = TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS && pickChineseVoice(self ?: tts)) {
                ready = true
                rateApplied = -1f
                Log.i(TAG, "tts ready engine=${pkg ?: "default"}")
                if (pending.isNotEmpty()) {
                    // Queued texts are copied and the queue cleared before replay; the rate is
                    // applied once and each entry reclaims its own turn before being spoken in
                    // order.
                    val q = ArrayList(pending)
                    pending.clear()
                    val eng = self ?: tts
                    if (eng != null && appCtx != null) {
                        val r = VoiceConfig.INSTANCE.rate(appCtx!!)
                        eng.setSpeechRate(r)
                        rateApplied = r
                        for ((text, turn) in q) {
                            VoiceState.INSTANCE.claim(turn)
                            speakText(text, turn)
                        }
                    }
                }
                return@OnInitListener
            }
            Log.w(TAG, "engine ${pkg ?: "default"} failed status=$status")
            failed = true
            try { (self ?: tts)?.shutdown() } catch (_: Exception) {}
            // Clear tts only when it still points at this failed engine, so an engine started
            // later is not dropped.
            if (tts === self || self == null) tts = null
            ready = false
            engineTry = i + 1
            startEngine(engineTry)
        }
        try {
            self = if (pkg == null) TextToSpeech(ctx, listener)
                   else TextToSpeech(ctx, listener, pkg)
        } catch (e: Exception) {
            Log.w(TAG, "create ${pkg ?: "default"}: ${e.message}")
            self = null
        }
        // Publishing the engine before init completes stops ensureEngine from starting a second
        // one while this one initializes.
        if (failed) { try { self?.shutdown() } catch (_: Exception) {} } else tts = self
        try {
            val eng = self ?: tts
            // Every terminal callback (done, both error forms, stop) goes through settle, which
            // balances the increment made in onStart.
            eng?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(s: String?) {
                    Log.i(TAG, "speak start $s")
                    inflight.incrementAndGet()
                    VoiceState.INSTANCE.set(true)
                }
                override fun onDone(s: String?) {
                    Log.i(TAG, "speak done ")
                    settle()
                }
                @Suppress("DEPRECATION")
                override fun onError(s: String?) {
                    Log.w(TAG, "utterance error $s")
                    settle()
                }
                override fun onError(s: String?, errorCode: Int) {
                    Log.w(TAG, "utterance error $s code=$errorCode")
                    settle()
                }
                override fun onStop(s: String?, interrupted: Boolean) {
                    Log.w(TAG, "speak stopped  interrupted=$interrupted")
                    settle()
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "listener: ${e.message}")
        }
        // The constructor threw, so move on to the next candidate at once instead of waiting for a
        // callback.
        if (self == null) {
            engineTry = i + 1
            startEngine(engineTry)
        }
    }

    /**
     * Tries the locales in order; r starts at -2 so that a throwing setLanguage counts as
     * unavailable. The first accepted locale wins.
     */
    private fun pickChineseVoice(engine: TextToSpeech?): Boolean {
        if (engine == null) return false
        val candidates = listOf(Locale.SIMPLIFIED_CHINESE, Locale.CHINA, Locale.getDefault())
        for (loc in candidates) {
            var r = -2
            try { r = engine.setLanguage(loc) } catch (_: Exception) {}
            if (r == TextToSpeech.LANG_AVAILABLE ||
                r == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
                r == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                logAndPickVoice(engine)
                return true
            }
        }
        return false
    }

    /**
     * Logs the zh voices. When a voice name is configured, it searches zh voices first and then
     * all voices; if nothing matches, the voice chosen by setLanguage stays.
     */
    private fun logAndPickVoice(engine: TextToSpeech) {
        try {
            val voices = engine.voices ?: return
            val list = ArrayList<Voice>()
            for (v in voices) if (v.locale.language == "zh") list += v
            Log.i(TAG, "sys voices total=${voices.size} zh=${list.size}")
            for (v in list) {
                val net = if (v.isNetworkConnectionRequired) " net" else ""
                Log.i(TAG, "  voice ${v.name} [${v.locale.toLanguageTag()}]$net q=${v.quality}")
            }
            val want = appCtx?.let { VoiceConfig.INSTANCE.ttsVoice(it) } ?: ""
            if (want.isNotEmpty()) {
                val found = list.firstOrNull { v2 -> v2.name == want }
                    ?: voices.firstOrNull { v2 -> v2.name == want }
                if (found != null) {
                    val ok = engine.setVoice(found)
                    Log.i(TAG, "setVoice $want -> $ok")
                } else {
                    Log.w(TAG, "voice not found: $want")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "voices: ${e.message}")
        }
    }

    /**
     * Every kind of loss, including a transient loss where ducking is allowed, stops all speech
     * rather than lowering the volume.
     */
    fun onFocusChanged(change: Int) {
        if (change == AudioManager.AUDIOFOCUS_LOSS ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
            change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            Log.i(TAG, "audio focus loss=$change, stop")
            stop()
        }
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change -> onFocusChanged(change) }
    private var focusRequest: AudioFocusRequest? = null

    private fun requestFocus(): Boolean {
        val ctx = appCtx ?: return false
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            // The request is kept in focusRequest so abandonFocus releases the same object; each
            // speakText call replaces it with a new one.
            val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
            focusRequest = req
            am.requestAudioFocus(req) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (e: Exception) {
            Log.w(TAG, "requestFocus: ${e.message}")
            false
        }
    }

    private fun abandonFocus() {
        val ctx = appCtx ?: return
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
        try {
            focusRequest?.let { am.abandonAudioFocusRequest(it) }
        } catch (e: Exception) {
            Log.w(TAG, "abandonFocus: ${e.message}")
        }
        focusRequest = null
    }

    /**
     * A count that drops below zero, for example after stop has reset it, is clamped back to 0.
     * The idle check runs 260 ms later so the gap between queued pieces does not end the speaking
     * state. If piece A finishes (count 0) and piece B starts within 260 ms (count 1), settleIdle
     * does nothing.
     */
    internal fun settle() {
        if (inflight.decrementAndGet() <= 0) {
            inflight.set(0)
            ui.postDelayed({ settleIdle() }, 260)
        }
    }

    private fun settleIdle() {
        if (inflight.get() == 0) {
            VoiceState.INSTANCE.set(false)
            abandonFocus()
        }
    }

    private val buf = StringBuilder()
    private var inCode = false
    private const val MAX_BUFFER = 6000

    /**
     * Each fence toggles inCode and is removed together with everything before it; only text
     * before an opening fence is spoken. For "hi ```x``` ok", "hi " is spoken, then "x" is dropped
     * at the closing fence, leaving " ok" for drainText.
     */
    private fun drain(end: Boolean, turn: Long = 0L) {
        if (buf.isEmpty()) return
        while (true) {
            val s = buf.toString()
            val f = s.indexOf("```")
            if (f < 0) break
            if (!inCode) {
                speakText(s.substring(0, f), turn)
                inCode = true
            } else inCode = false
            buf.delete(0, f + 3)
        }
        // Hold back a possibly incomplete fence until the next delta arrives.
        if (!inCode && buf.length >= 2 && buf.endsWith("``")) {
            // The two trailing backticks are taken off while the rest is spoken, then put back so
            // a later delta can complete the fence.
            val keep = buf.substring(buf.length - 2)
            buf.setLength(buf.length - 2)
            drainText(end, turn)
            buf.append(keep)
            return
        }
        // Code blocks are not spoken; keep only a tail to find the closing fence.
        if (inCode) { if (buf.length > 16) buf.delete(0, buf.length - 16); return }
        drainText(end, turn)
    }

    /**
     * With end set, the whole remainder is spoken as one text. Otherwise the segmenter's chunks
     * are spoken and the buffer is trimmed up to the last chunk's endIndex, leaving an unfinished
     * tail for later.
     */
    private fun drainText(end: Boolean, turn: Long = 0L) {
        val s = buf.toString()
        if (s.isBlank()) { if (end) buf.setLength(0); return }
        if (end) { speakText(s, turn); buf.setLength(0); return }
        val packets = TtsTextNormalizer.segmentTextIntoChunks(s, false)
        if (packets.isEmpty()) return
        var consumed = 0
        for (p in packets) { speakText(p.cleanSpokenText, turn); consumed = p.endIndex }
        if (consumed in 1..buf.length) buf.delete(0, consumed)
        if (end) buf.setLength(0)
    }

    /**
     * Only buffers text; nothing is spoken until finishTurn. Lines containing '|' are dropped, so
     * "a\n|x|y|\nb" becomes "a\nb". Past 6000 characters, the oldest text is discarded.
     */
    fun feed(delta: String) {
        val ctx = appCtx ?: return
        if (delta.isEmpty() || !VoiceConfig.INSTANCE.enabled(ctx)) return
        var d = delta
        if (d.contains('|')) {
            d = d.split("\n").filter { !it.contains('|') }.joinToString("\n")
        }
        if (!d.isBlank()) {
            d = sanitizeDelta(d)
            buf.append(d)
            if (buf.length > MAX_BUFFER) buf.delete(0, buf.length - MAX_BUFFER)
        }
    }

    fun finishTurn(turn: Long = 0L) {
        val ctx = appCtx ?: return
        if (!VoiceConfig.INSTANCE.enabled(ctx)) return
        drain(true, turn)
    }

    /**
     * Reset by newTurn.
     */
    @Volatile private var tableAnnounced = false
    @Volatile private var noticePending = false

    /**
     * Text and turn held while the engine initializes; at most 8 entries, and any extra are
     * dropped.
     */
    private val pending = ArrayList<Pair<String, Long>>()

    /**
     * Silences both speech paths and discards buffered text and code-fence state; pending is not
     * cleared here.
     */
    fun stop() {
        try { tts?.stop() } catch (e: Exception) { Log.w(TAG, "stop: ${e.message}") }
        try { DeepSeekTts.stop() } catch (_: Exception) {}
        buf.setLength(0); inCode = false
        inflight.set(0)
        VoiceState.INSTANCE.set(false)
        abandonFocus()
    }

    fun newTurn() { tableAnnounced = false; noticePending = false; stop() }

    /**
     * After release the next speak enumerates engines again, even if every one had failed before.
     */
    fun release() {
        stop()
        try { tts?.shutdown() } catch (e: Exception) { Log.w(TAG, "shutdown: ${e.message}") }
        tts = null; ready = false; initFailed = false; rateApplied = -1f
        engineNames = emptyList(); engineTry = 0
    }

    fun replay(raw: String, turn: Long = 0L) {
        if (raw.isBlank()) return
        speakText(raw, turn)
    }

    /**
     * Text beyond the read limit (1500 when the configured value is 0 or less) is cut at the last
     * stop mark, but only when that mark lies past half the limit. With a limit of 1500, a stop at
     * index 1200 leaves 1200 characters; a stop at 500 keeps all 1500. Trailing commas and spaces
     * are then trimmed.
     */
    private fun speakText(raw: String, turn: Long = 0L) {
        var t = OralSpeak.INSTANCE.run(raw).trim()
        if (t.isEmpty()) return
        t = sgNotStopped.matcher(t).replaceAll("")
        t = sgUpstream.matcher(t).replaceAll("")
        t = t.trim()
        if (t.isEmpty()) return
        val ctx = appCtx ?: return
        var limit = VoiceConfig.INSTANCE.readLimit(ctx); if (limit <= 0) limit = 1500
        if (limit > 0 && t.length > limit) {
            var cut = t.substring(0, limit)
            val stops = charArrayOf('。','，','！','？','\n')
            val idx = cut.lastIndexOfAny(stops, cut.lastIndex)
            if (idx > limit / 2) cut = cut.substring(0, idx)
            t = cut.trimEnd('，', '、', ' ')
        }
        requestFocus()
        // The alternate speaker returns early and never touches the engine, the pending queue or
        // inflight here.
        if (VoiceConfig.INSTANCE.ttsEngine(ctx) == "deepseek" && DeepSeekTts.available(ctx)) {
            Log.i(TAG, "deepseek speak len=${t.length}")
            DeepSeekTts.speak(ctx, t, turn); return
        }
        val engine = ensureEngine() ?: run { abandonFocus(); return }
        VoiceState.INSTANCE.claim(turn)
        if (!ready) {
            Log.w(TAG, "engine not ready, queue: ${t.take(16)}")
            if (pending.size < 8) pending.add(Pair(t, turn))
            return
        }
        val rate = VoiceConfig.INSTANCE.rate(ctx)
        if (rate != rateApplied) { engine.setSpeechRate(rate); rateApplied = rate }
        speakPieces(engine, t)
    }

    /**
     * QUEUE_ADD plays the pieces in order after anything already queued; seq gives each utterance
     * a unique id.
     */
    private fun speakPieces(engine: TextToSpeech, text: String) {
        val eparams = Bundle()
        eparams.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, android.media.AudioManager.STREAM_MUSIC)
        val pieces = splitForEngine(text)
        Log.i(TAG, "speak len=${text.length} pieces=${pieces.size} head=${text.take(24).replace("\n", " ")}")
        for (piece in pieces) {
            val r = engine.speak(piece, TextToSpeech.QUEUE_ADD, eparams, "nyral-${++seq}")
            if (r != TextToSpeech.SUCCESS) Log.w(TAG, "speak failed code=$r")
        }
    }

    /**
     * Replaces tag-like runs with a space: '<', then a letter, underscore or slash, up to 40 more
     * characters with no '>' or newline, then '>'. "a<b>c" becomes "a c", while "x < y" is left
     * unchanged.
     */
    private fun sanitizeDelta(s: String): String {
        return java.util.regex.Pattern.compile("<[a-zA-Z_/][^>\\n]{0,40}>").matcher(s).replaceAll(" ")
    }

    /**
     * Text of 48 characters or fewer is returned whole. Longer text is cut after a sentence end,
     * semicolon or newline, or after a full-width comma once the piece reaches 32 characters.
     * Blank pieces are dropped, and if nothing remains the original text is returned.
     */
    private fun splitForEngine(t: String): List<String> {
        if (t.length <= 48) return listOf(t)
        val out = ArrayList<String>()
        val buf = StringBuilder()
        for (ch in t) {
            buf.append(ch)
            val cut = ch == '。' || ch == '！' || ch == '？' || ch == '；' || ch == '\n' ||
                (ch == '，' && buf.length >= 32)
            if (cut) { val s = buf.toString().trim(); if (s.length > 0) out.add(s); buf.setLength(0) }
        }
        val tail = buf.toString().trim(); if (tail.length > 0) out.add(tail)
        return if (out.isEmpty()) listOf(t) else out
    }
}
