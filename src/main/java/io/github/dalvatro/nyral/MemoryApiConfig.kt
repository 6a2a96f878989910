/*
 * Configures the embedding model that long-term memory uses: an OpenAI-compatible /embeddings
 * endpoint and a model name. With followMain on, the endpoint and credentials are those of the
 * current chat provider in ApiConfig; otherwise the memory model has its own base URL and key (the
 * key is stored through Secrets). With no model name set, memory is not configured and recall and
 * search rely on keyword matching alone.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences

/** 记忆向量模型配置(OpenAI 兼容 /embeddings)。 */
object MemoryApiConfig {
    private const val PREFS = "memory_api_config"

    @Volatile
    private var app: Context? = null

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    /** 跟随主模型：沿用当前聊天服务商的地址与密钥(默认开)。 */
    fun followMain(): Boolean = prefs()?.getBoolean("follow_main", true) ?: true

    /** 向量模型名；空 = 未配置。 */
    fun model(): String = prefs()?.getString("model", null)?.trim() ?: ""

    internal fun ownBase(): String = prefs()?.getString("base", null)?.trim() ?: ""

    /** A key that cannot be decrypted reads as "", which leaves memory unconfigured. */
    internal fun ownKey(): String = prefs()?.getString("key_enc", null)?.let { Secrets.decrypt(it) } ?: ""

    /** 例如 "https://api.example.com/v1" → "https://api.example.com/v1/embeddings"。 */
    fun embeddingsUrl(): String {
        val base = (if (followMain()) ApiConfig.providerById(ApiConfig.providerId())?.defaultBase ?: "" else ownBase())
            .trim().trimEnd('/')
        if (base.isEmpty()) return ""
        return if (base.endsWith("/embeddings")) base else "$base/embeddings"
    }

    fun authHeaders(): Map<String, String> =
        if (followMain()) ApiConfig.authHeaders() else mapOf("Authorization" to "Bearer ${ownKey()}")

    /** 模型名、地址与密钥齐全(跟随主模型时主模型须为已配置的 API 服务商)。 */
    fun configured(): Boolean {
        if (model().isEmpty() || embeddingsUrl().isEmpty()) return false
        return if (followMain()) !ApiConfig.isCurrentLocal() && ApiConfig.apiKey().isNotBlank() else ownKey().isNotBlank()
    }

    /** 保存配置；密钥先加密，密钥库失败时抛出且不写入。 */
    fun save(followMain: Boolean, base: String, key: String, model: String) {
        val sp = prefs() ?: return
        val enc = if (key.isEmpty()) null else Secrets.encrypt(key)
        val ed = sp.edit().putBoolean("follow_main", followMain).putString("base", base.trim()).putString("model", model.trim())
        if (enc == null) ed.remove("key_enc") else ed.putString("key_enc", enc)
        ed.apply()
    }
}
