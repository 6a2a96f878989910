/*
 * Turns memory text into vectors through the OpenAI-compatible /embeddings endpoint that
 * MemoryApiConfig names, sending several texts in one request. Without a configured model it
 * returns empty vectors, which the memory store keeps and which search then matches by keyword
 * only. A configured endpoint that fails throws, so callers can keep the text queued and try
 * again. Reported token usage is counted in TokenStore as auxiliary use.
 */
package io.github.dalvatro.nyral

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** 记忆向量化(OpenAI 兼容 /embeddings)。 */
object MemoryEmbedder {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** Set by MemoryKeeper.init; used only to count token usage. */
    @Volatile
    internal var app: Context? = null

    fun available(): Boolean = MemoryApiConfig.configured()

    /** 单条文本的向量；未配置时为空数组，请求失败时抛 IOException。 */
    fun embed(text: String): FloatArray = embedAll(listOf(text)).first()

    /** 与 texts 一一对应的向量。 */
    fun embedAll(texts: List<String>): List<FloatArray> {
        if (texts.isEmpty()) return emptyList()
        if (!available()) return texts.map { FloatArray(0) }
        val body = JSONObject().put("model", MemoryApiConfig.model()).put("input", JSONArray(texts)).toString()
        val req = Request.Builder().url(MemoryApiConfig.embeddingsUrl())
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .apply { for ((k, v) in MemoryApiConfig.authHeaders()) header(k, v) }
            .build()
        val text = client.newCall(req).execute().use { r ->
            val s = r.body?.string() ?: ""
            if (!r.isSuccessful) throw IOException("embeddings HTTP ${r.code}: ${s.take(200)}")
            s
        }
        val json = try { JSONObject(text) } catch (e: Exception) { throw IOException("embeddings: 响应不是 JSON") }
        val data = json.optJSONArray("data") ?: throw IOException("embeddings: 响应缺少 data")
        val out = arrayOfNulls<FloatArray>(texts.size)
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val idx = item.optInt("index", i)
            val arr = item.optJSONArray("embedding") ?: continue
            if (idx in out.indices) out[idx] = FloatArray(arr.length()) { arr.optDouble(it).toFloat() }
        }
        if (out.any { it == null || it.isEmpty() }) throw IOException("embeddings: 返回条数不足")
        json.optJSONObject("usage")?.let { u ->
            app?.let { TokenStore.recordAux(it, u.optLong("prompt_tokens"), u.optLong("completion_tokens")) }
        }
        return out.map { it!! }
    }
}
