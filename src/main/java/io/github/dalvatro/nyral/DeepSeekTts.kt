/*
 * Reads text aloud through DeepSeek's HTTP speech service, the "deepseek" engine of the voice
 * settings. The key comes from VoiceConfig (its encrypted copy, else the "deepseek" provider's key)
 * and the address from that provider's base URL, which the model settings can change. Texts are
 * fetched and played one after another on a single worker thread with MediaPlayer. Playback counts
 * in VoiceSpeaker's inflight and ends through its settle, so the speaking state and the audio focus
 * follow the same rules as the system engine. stop drops what is queued, cancels the request and
 * halts playback.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object DeepSeekTts {
    private const val TAG = "NyralVoice"
    private const val DEFAULT_BASE = "https://api.deepseek.com"
    private const val MODEL = "deepseek-tts"

    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "deepseek-tts").apply { isDaemon = true } }

    /** Bumped by stop; queued work from an older generation is dropped. */
    private val gen = AtomicInteger(0)
    @Volatile private var call: Call? = null
    @Volatile private var player: MediaPlayer? = null
    @Volatile private var done: CountDownLatch? = null

    /** 有可用的 DeepSeek Key。 */
    fun available(ctx: Context): Boolean = VoiceConfig.INSTANCE.deepseekKey(ctx).isNotEmpty()

    fun speak(ctx: Context, text: String, turn: Long) {
        if (text.isBlank()) return
        val app = ctx.applicationContext
        // VoiceSpeaker's DeepSeek branch returns before claiming, so the row is claimed here.
        VoiceState.INSTANCE.claim(turn)
        val g = gen.get()
        worker.execute { if (g == gen.get()) speakNow(app, text, g) }
    }

    fun stop() {
        gen.incrementAndGet()
        call?.cancel()
        player?.let { try { it.stop() } catch (_: Exception) {} }
        done?.countDown()
    }

    private fun speakNow(ctx: Context, text: String, g: Int) {
        val audio = try { fetch(ctx, text) } catch (e: Exception) { Log.w(TAG, "deepseek tts: ${e.message}"); null }
        // Nothing to play still goes through settle, which releases the focus VoiceSpeaker took.
        if (audio == null || g != gen.get()) { VoiceSpeaker.settle(); return }
        val f = File(ctx.cacheDir, "deepseek_tts.mp3")
        val latch = CountDownLatch(1)
        val mp = MediaPlayer()
        var started = false
        try {
            f.writeBytes(audio)
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            mp.setDataSource(f.absolutePath)
            mp.setOnCompletionListener { latch.countDown() }
            mp.setOnErrorListener { _, what, _ -> Log.w(TAG, "deepseek play error $what"); latch.countDown(); true }
            mp.prepare()
            if (g != gen.get()) return
            player = mp; done = latch
            VoiceSpeaker.inflight.incrementAndGet()
            VoiceState.INSTANCE.set(true)
            started = true
            mp.start()
            // Bounded by the clip length plus a margin, so a lost completion cannot block the queue.
            latch.await(mp.duration.coerceAtLeast(0) + 5_000L, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            Log.w(TAG, "deepseek play: ${e.message}")
        } finally {
            player = null; done = null
            try { mp.release() } catch (_: Exception) {}
            f.delete()
            if (started || g == gen.get()) VoiceSpeaker.settle()
        }
    }

    /** POST 文本，返回 mp3 字节；非 2xx 或空响应为 null。 */
    private fun fetch(ctx: Context, text: String): ByteArray? {
        val key = VoiceConfig.INSTANCE.deepseekKey(ctx)
        if (key.isEmpty()) return null
        val body = JSONObject()
            .put("model", MODEL)
            .put("input", text)
            .put("voice", VoiceConfig.INSTANCE.deepseekVoice(ctx))
            .put("response_format", "mp3")
            .put("speed", VoiceConfig.INSTANCE.rate(ctx).toDouble())
        val req = Request.Builder().url(speechUrl())
            .header("Authorization", "Bearer $key")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val c = client.newCall(req)
        call = c
        try {
            c.execute().use { r ->
                if (!r.isSuccessful) { Log.w(TAG, "deepseek tts HTTP ${r.code}"); return null }
                return r.body?.bytes()?.takeIf { it.isNotEmpty() }
            }
        } finally {
            call = null
        }
    }

    /** "deepseek" 服务商的 base（可在模型配置中修改）+ /audio/speech。 */
    private fun speechUrl(): String {
        val base = (ApiConfig.providerById("deepseek")?.defaultBase ?: "").trim().trimEnd('/')
            .removeSuffix("/chat/completions").ifEmpty { DEFAULT_BASE }
        return "$base/audio/speech"
    }
}
