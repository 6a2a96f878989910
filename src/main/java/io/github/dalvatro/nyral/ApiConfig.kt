/*
 * The chat model configuration: the provider list (three presets plus providers the user adds
 * with their own base URL), the current provider, the model chosen per provider, the thinking
 * effort per provider, and each provider's API key. Everything lives in one private
 * SharedPreferences file; keys are stored only through Secrets. init loads the list once into a
 * cache that every reader uses, and every write rebuilds it. loadFailed is set when a stored key
 * could not be decrypted, so the chat can tell "no key" from "key lost with the keystore".
 * Capability questions are answered by the rules in ApiCapsKt.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/** 模型服务商配置：预置 mimo / deepseek / zhipu，另可添加自定义 base URL 的服务商。 */
object ApiConfig {
    private const val PREFS = "api_config"
    private const val K_PROVIDERS = "providers_json"
    private const val K_CURRENT = "current"

    /**
     * type is "local" for an on-device model (its defaultBase then holds the model's URI) and
     * "openai" for an OpenAI-compatible HTTP API. authType is "bearer", "x-api-key" or "header"
     * (authHeader names the header).
     */
    data class Provider(
        val id: String,
        val label: String,
        val type: String = "openai",
        val key: String = "",
        val defaultBase: String = "",
        val models: List<String> = emptyList(),
        val modelCaps: Map<String, Set<String>> = emptyMap(),
        val capabilities: Set<String> = emptySet(),
        val isPreset: Boolean = false,
        val authType: String = "bearer",
        val authHeader: String = "",
    )

    /** 非预置服务商可选的思考强度。 */
    val THINK_LEVEL_KEYS: List<String> = listOf("auto", "off", "low", "medium", "high")

    private val PRESETS = listOf(
        Provider("mimo", "小米 MiMo", defaultBase = "https://api.xiaomimimo.com/v1",
            models = listOf("mimo-v2-flash"), isPreset = true),
        Provider("deepseek", "DeepSeek", defaultBase = "https://api.deepseek.com",
            models = listOf("deepseek-chat", "deepseek-reasoner"), isPreset = true),
        Provider("zhipu", "智谱 GLM", defaultBase = "https://open.bigmodel.cn/api/paas/v4",
            models = listOf("glm-4.6", "glm-4.5-flash", "glm-4v-flash"), isPreset = true),
    )

    /** 读取已存密钥时密钥库解密失败。 */
    @Volatile
    var loadFailed = false
        private set

    @Volatile
    private var app: Context? = null

    /** Presets without keys until init has run. */
    @Volatile
    private var cache: List<Provider> = PRESETS

    private fun prefs(): SharedPreferences? = app?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun init(ctx: Context) {
        app = ctx.applicationContext
        reload()
    }

    fun providers(): List<Provider> = cache

    fun providerById(id: String): Provider? = cache.firstOrNull { it.id == id }

    /** 当前服务商 id；存的 id 已不存在时取列表第一个。 */
    fun providerId(): String {
        val id = prefs()?.getString(K_CURRENT, null)
        return if (id != null && providerById(id) != null) id else cache.firstOrNull()?.id ?: ""
    }

    fun setCurrent(pid: String) {
        prefs()?.edit()?.putString(K_CURRENT, pid)?.apply()
    }

    fun model(): String = currentModelOf(providerId())

    /** 该服务商选中的模型；未选或已被移出列表时取第一个模型。 */
    fun currentModelOf(pid: String): String {
        val models = providerById(pid)?.models ?: emptyList()
        val sel = prefs()?.getString("model_$pid", null).orEmpty()
        if (sel.isNotBlank() && (models.isEmpty() || sel in models)) return sel
        return models.firstOrNull() ?: ""
    }

    fun setSelectedModel(pid: String, model: String) {
        prefs()?.edit()?.putString("model_$pid", model)?.apply()
    }

    fun apiKey(): String = providerById(providerId())?.key ?: ""

    /** 当前为本地模型时返回模型 URI，否则 ""。 */
    fun localUri(): String = providerById(providerId())?.takeIf { it.type == "local" }?.defaultBase ?: ""

    fun isCurrentLocal(): Boolean = providerById(providerId())?.type == "local"

    /**
     * The current provider's chat-completions endpoint. A base that already names the endpoint is
     * used as is; otherwise "/chat/completions" is appended, e.g. "https://api.deepseek.com" gives
     * "https://api.deepseek.com/chat/completions". A local or base-less provider gives "".
     */
    fun chatUrl(): String {
        val p = providerById(providerId()) ?: return ""
        if (p.type == "local") return ""
        val base = p.defaultBase.trim().trimEnd('/')
        if (base.isEmpty()) return ""
        return if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
    }

    /** 当前服务商的鉴权请求头(按 authType)。 */
    fun authHeaders(): Map<String, String> {
        val p = providerById(providerId()) ?: return emptyMap()
        return when (p.authType) {
            "x-api-key" -> mapOf("x-api-key" to p.key)
            "header" -> mapOf(p.authHeader.ifBlank { "Authorization" } to p.key)
            else -> mapOf("Authorization" to "Bearer ${p.key}")
        }
    }

    fun modelCapabilities(pid: String, model: String): Set<String> = ApiCapsKt.apiConfigModelCapabilities(pid, model)

    fun modelHasCap(pid: String, model: String, cap: String): Boolean = ApiCapsKt.apiConfigModelHasCap(pid, model, cap)

    fun capLabel(ctx: Context, cap: String): String = ApiCapsKt.apiConfigCapLabel(ctx, cap)

    fun thinkLabel(ctx: Context, key: String): String = ApiCapsKt.apiConfigThinkLabel(ctx, key)

    /**
     * Presets offer a plain on/off switch, except reasoner models, which always think. Other
     * providers get THINK_LEVEL_KEYS.
     */
    fun thinkingLevelsOf(pid: String, model: String): List<String> {
        val p = providerById(pid)
        if (p == null || !p.isPreset) return THINK_LEVEL_KEYS
        return if ("reasoner" in model.lowercase(Locale.ROOT)) listOf("auto") else listOf("auto", "on", "off")
    }

    fun thinkingEffortOf(pid: String): String = prefs()?.getString("effort_$pid", null) ?: "auto"

    fun setThinkingEffort(pid: String, key: String) {
        prefs()?.edit()?.putString("effort_$pid", key)?.apply()
    }

    /**
     * Adds a provider or replaces the stored one with the same id (a preset keeps its id and
     * preset flag). The key is encrypted first, so a keystore failure throws before anything is
     * written; an empty key removes the stored one.
     */
    fun saveProvider(p: Provider) {
        val sp = prefs() ?: return
        val encKey = if (p.key.isEmpty()) null else Secrets.encrypt(p.key)
        val arr = JSONArray()
        for (o in savedProviders(sp)) if (o.optString("id") != p.id) arr.put(o)
        arr.put(toJson(p))
        val ed = sp.edit().putString(K_PROVIDERS, arr.toString())
        if (encKey == null) ed.remove("key_${p.id}") else ed.putString("key_${p.id}", encKey)
        ed.apply()
        reload()
    }

    /** Presets first (with any stored edits), then the user's own providers in saved order. */
    private fun reload() {
        val sp = prefs() ?: return
        val saved = savedProviders(sp).map { fromJson(it) }
        val list = PRESETS.map { pre -> saved.firstOrNull { it.id == pre.id }?.copy(isPreset = true) ?: pre } +
            saved.filter { s -> PRESETS.none { it.id == s.id } }
        var failed = false
        cache = list.map { p ->
            val raw = sp.getString("key_${p.id}", null) ?: return@map p
            val key = Secrets.decrypt(raw)
            if (key == null) { failed = true; p } else p.copy(key = key)
        }
        loadFailed = failed
    }

    private fun savedProviders(sp: SharedPreferences): List<JSONObject> {
        val arr = try { JSONArray(sp.getString(K_PROVIDERS, "[]")) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
    }

    private fun toJson(p: Provider): JSONObject {
        val caps = JSONObject()
        for ((m, set) in p.modelCaps) caps.put(m, JSONArray(set.toList()))
        return JSONObject()
            .put("id", p.id).put("label", p.label).put("type", p.type).put("base", p.defaultBase)
            .put("models", JSONArray(p.models)).put("modelCaps", caps)
            .put("capabilities", JSONArray(p.capabilities.toList()))
            .put("authType", p.authType).put("authHeader", p.authHeader)
    }

    private fun fromJson(o: JSONObject): Provider {
        fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }
        val capsObj = o.optJSONObject("modelCaps")
        val modelCaps = LinkedHashMap<String, Set<String>>()
        capsObj?.keys()?.forEach { m -> modelCaps[m] = strings(capsObj.optJSONArray(m)).toSet() }
        return Provider(
            id = o.optString("id"),
            label = o.optString("label").ifBlank { o.optString("id") },
            type = o.optString("type", "openai"),
            defaultBase = o.optString("base"),
            models = strings(o.optJSONArray("models")),
            modelCaps = modelCaps,
            capabilities = strings(o.optJSONArray("capabilities")).toSet(),
            authType = o.optString("authType", "bearer"),
            authHeader = o.optString("authHeader"),
        )
    }
}
