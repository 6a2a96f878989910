/*
 * Stores image-generation provider entries as one JSON array string in a private SharedPreferences
 * file, next to a local monthly usage counter and cap. GenContract describes how to call a
 * provider: endpoints, auth header, sync or async polling paths, body field names, the response
 * image path and the price. Entry wraps a contract with an id, flags and an encrypted key. Reads
 * always parse the whole array through configs, and every write rebuilds and rewrites the whole
 * array. Contracts come from inferContractFromUrl, may be swapped by refineContractByModel, and
 * keys pass through Secrets when stored and read.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

/**
 * AI 生图配置: 多个生图厂商的契约、加密后的 API key 与月度配额, 存于 SharedPreferences。
 *
 * key 经 [Secrets] 加密后保存。
 */
object GenConfig {
    private const val PREFS = "nyral_gen"
    private const val K_CONFIGS = "gen_configs_json"
    /**
     * K_MONTH holds the "yyyy-MM" month that K_COUNT belongs to; if it differs from the current
     * month, the count is treated as zero.
     */
    private const val K_MONTH = "gen_month"
    private const val K_COUNT = "gen_month_count"
    private const val K_QUOTA = "gen_month_quota"

    /**
     * 一个生图厂商接入契约。
     */
    data class GenContract(
        val provider: String = "",
        val displayName: String = "",
        /** 同步调用端点 / 异步模式下的 base */
        val endpoint: String = "",
        /** auth 方式, 缺省 "bearer" */
        val authType: String = "bearer",
        val authHeaderName: String = "Authorization",
        /** bearer 前缀, 如 "Bearer " */
        val authPrefix: String = "Bearer ",
        /** sync | async; 异步时用 submitEndpoint/pollEndpoint/taskIdPath/statusPath/successValue */
        val mode: String = "sync",
        val submitEndpoint: String = "",
        val pollEndpoint: String = "",
        val taskIdPath: String = "output.task_id",
        val statusPath: String = "output.task_status",
        val successValue: String = "SUCCEEDED",
        /** 请求体模板: prompt | chat */
        val template: String = "prompt",
        /** 请求体内的模型字段名 */
        val modelField: String = "model",
        val promptField: String = "prompt",
        /** size 字段名(可空); 分隔符如 "*"(通义) | "x"(混元) */
        val sizeField: String = "size",
        val sizeSeparator: String = "*",
        val extraHeaders: Map<String, String> = emptyMap(),
        /** 响应中图片 URL 的点路径 */
        val imageUrlPath: String = "data[0].url",
        /** 模型 ID */
        val modelId: String = "",
        /** 单价(元/张), 填 0 视为未知 */
        val pricePerImage: Double = 0.0,
    ) {
        /**
         * Writes every field, with extraHeaders as a nested object, so fromJson can rebuild an
         * equal contract.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("provider", provider).put("displayName", displayName)
            .put("endpoint", endpoint).put("authType", authType)
            .put("authHeaderName", authHeaderName).put("authPrefix", authPrefix)
            .put("mode", mode).put("submitEndpoint", submitEndpoint).put("pollEndpoint", pollEndpoint)
            .put("taskIdPath", taskIdPath).put("statusPath", statusPath).put("successValue", successValue)
            .put("template", template).put("modelField", modelField).put("promptField", promptField)
            .put("sizeField", sizeField).put("sizeSeparator", sizeSeparator)
            .put("extraHeaders", JSONObject(extraHeaders))
            .put("imageUrlPath", imageUrlPath)
            .put("modelId", modelId).put("pricePerImage", pricePerImage)

        companion object {
            // Missing keys fall back to the same defaults as the constructor, and text fields with
            // no default become empty strings. A missing extraHeaders yields an empty map, and
            // each header value is read with optString. A missing price becomes 0.0, which means
            // unknown.
            fun fromJson(o: JSONObject) = GenContract(
                o.optString("provider"), o.optString("displayName"),
                o.optString("endpoint"), o.optString("authType", "bearer"),
                o.optString("authHeaderName", "Authorization"), o.optString("authPrefix", "Bearer "),
                o.optString("mode", "sync"), o.optString("submitEndpoint"), o.optString("pollEndpoint"),
                o.optString("taskIdPath", "output.task_id"), o.optString("statusPath", "output.task_status"),
                o.optString("successValue", "SUCCEEDED"), o.optString("template", "prompt"),
                o.optString("modelField", "model"), o.optString("promptField", "prompt"),
                o.optString("sizeField", "size"), o.optString("sizeSeparator", "*"),
                buildMap { o.optJSONObject("extraHeaders")?.keys()?.forEach { put(it, o.optJSONObject("extraHeaders").optString(it)) } },
                o.optString("imageUrlPath", "data[0].url"),
                o.optString("modelId"),
                o.optDouble("pricePerImage", 0.0),
            )
        }
    }

    /**
     * 按 URL 推断生图厂商契约 (用户后续可在 UI 微调)。
     *
     * - 匹配已知供应商的 URL 模式, 填默认端点 + provider/displayName;
     * - 不认识的 URL → 返 null。
     */
    fun inferContractFromUrl(url: String): GenContract? {
        // Lowercased only for matching; the OpenAI-compatible branch still stores the caller's
        // original url.
        val u = url.lowercase()
        // The first matching branch wins, so the known hosts are tested before the generic test.
        // Example: a URL whose path is "/v1/images/edits" on any other host falls through to the
        // OpenAI-compatible branch.
        return when {
            // Returns a fixed endpoint whatever path was pasted, and its size string uses "x"
            // between width and height.
            u.contains("tokenhub.tencentmaas.com") -> // 混元同步
                GenContract("hunyuan", "腾讯混元",
                    "https://tokenhub.tencentmaas.com/v1/wand/hunyuan-image/v3-generation",
                    "bearer", "Authorization", "Bearer ",
                    "sync", imageUrlPath = "data[0].url",
                    sizeSeparator = "x", pricePerImage = 0.14)
            // Async contract: endpoint holds only the base, requests go to submitEndpoint, and the
            // value read at taskIdPath fills the {task_id} placeholder of pollEndpoint until
            // statusPath equals successValue.
            u.contains("dashscope.aliyuncs.com") -> // 千问 异步
                GenContract("dashscope", "通义万相",
                    "https://dashscope.aliyuncs.com/api/v1",
                    "bearer", "Authorization", "Bearer ",
                    "async",
                    submitEndpoint = "https://dashscope.aliyuncs.com/api/v1/services/aigc/text2image/image-synthesis",
                    pollEndpoint = "https://dashscope.aliyuncs.com/api/v1/tasks/{task_id}",
                    taskIdPath = "output.task_id", statusPath = "output.task_status",
                    successValue = "SUCCEEDED", template = "prompt",
                    sizeSeparator = "*", extraHeaders = mapOf("X-DashScope-Async" to "enable"),
                    imageUrlPath = "output.results[0].url",
                    pricePerImage = 0.14)
            u.contains("bigmodel.cn") -> // 智谱 CogView, 同步
                GenContract("zhipu", "智谱 GLM-Image/CogView",
                    "https://open.bigmodel.cn/api/paas/v4/images/generations",
                    "bearer", "Authorization", "Bearer ",
                    "sync", imageUrlPath = "data[0].url",
                    sizeSeparator = "x", pricePerImage = 0.10)
            // sizeField is left empty and the price is 0.0, so describeForAI reports this
            // provider's price as unknown.
            u.contains("volces.com") -> // 火山方舟 Seedream
                GenContract("ark", "火山方舟 Seedream",
                    "https://ark.cn-beijing.volces.com/api/v3/images/generations",
                    "bearer", "Authorization", "Bearer ",
                    "sync", imageUrlPath = "data[0].url",
                    sizeField = "", sizeSeparator = "x", pricePerImage = 0.0)
            // The endpoint is the pasted url unchanged, not a built-in address.
            u.contains("/v1/images/generations") || (u.contains("/v1/") && u.contains("images")) -> // OpenAI 兼容
                GenContract("openai", "OpenAI 兼容",
                    url, "bearer", "Authorization", "Bearer ",
                    "sync", imageUrlPath = "data[0].url",
                    sizeSeparator = "x", pricePerImage = 0.0)
            else -> null
        }
    }

    /** 按模型名换用对应契约; 不匹配时原样返回。 */
    fun refineContractByModel(contract: GenContract, model: String): GenContract {
        val m = model.lowercase()
        // 混元 V3.5 单独标
        if (m.contains("v3.5") || m.contains("v35")) {
            return GenContract("hunyuan", "腾讯混元",
                "https://tokenhub.tencentmaas.com/v1/wand/hunyuan-image/v35-generation",
                "bearer", "Authorization", "Bearer ",
                "sync", template = "chat", sizeSeparator = "x",
                imageUrlPath = "choices[0].delta.image.url", modelId = model,
                pricePerImage = if (contract.pricePerImage > 0) contract.pricePerImage else 0.14)
        }
        // Every other model returns the input unchanged, including its modelId.
        return contract
    }

    /**
     * 从粘贴的示例代码里提取 model 与首个 URL, 未找到则为空串。
     *
     * 返回 (空串, model, url); 纯本地正则。
     */
    fun parseExample(example: String): Triple<String, String, String> {
        // Matches an optionally quoted model key, then ":" or "=", then a quoted value of letters,
        // digits, dot, underscore or hyphen. Example: `"model": "wanx-v1"` gives group 1
        // "wanx-v1". Only the first match is used.
        val uRe = Pattern.compile("""[\"']?model[\"']?\s*[:=]\s*[\"']([A-Za-z0-9._-]+)[\"']""").matcher(example)
        val model = if (uRe.find()) uRe.group(1) ?: "" else ""
        val urlRe = Pattern.compile("https?://[^\\s\"'\\)\\]]+").matcher(example)
        val url = if (urlRe.find()) urlRe.group(0) else ""
        // The first element is always an empty string.
        return Triple("", model, url)
    }

    // ===== 存储 =====
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 一个生图厂商入口: id + 显示名 + 启用/默认标记 + 契约 + 加密的 key。 */
    data class Entry(
        val id: String,
        val displayName: String,
        val enabled: Boolean = true,
        val isDefault: Boolean = false,
        val contract: GenContract,
        val apiKeyEnc: String = "", // Secrets.encrypt 持久
    ) {
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("displayName", displayName).put("enabled", enabled)
            .put("isDefault", isDefault).put("contract", contract.toJson())
            .put("apiKeyEnc", apiKeyEnc)

        companion object {
            // An entry stored without an id gets a new random UUID on every parse, so its id stays
            // the same only after it is written back. A missing contract becomes an all-default
            // contract.
            fun fromJson(o: JSONObject) = Entry(
                o.optString("id", UUID.randomUUID().toString()),
                o.optString("displayName"), o.optBoolean("enabled", true),
                o.optBoolean("isDefault", false), GenContract.fromJson(o.optJSONObject("contract") ?: JSONObject()),
                o.optString("apiKeyEnc"),
            )
        }
    }

    /**
     * A missing, blank or unparsable value reads as an empty list.
     */
    fun configs(c: Context): List<Entry> {
        val raw = prefs(c).getString(K_CONFIGS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(raw); (0 until arr.length()).map { Entry.fromJson(arr.getJSONObject(it)) }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Replaces the whole stored array; apply() updates the in-memory prefs at once and writes to
     * disk in the background.
     */
    private fun saveConfigs(c: Context, configs: List<Entry>) {
        val arr = JSONArray(); configs.forEach { arr.put(it.toJson()) }
        prefs(c).edit().putString(K_CONFIGS, arr.toString()).apply()
    }

    fun addOrUpdate(c: Context, e: Entry) {
        val list = configs(c).toMutableList()
        // Upsert by id: an existing entry keeps its position, and a new one is appended.
        val i = list.indexOfFirst { it.id == e.id }
        if (i >= 0) list[i] = e else list.add(e)
        // 设为默认 → 其它对齐为非默认
        if (e.isDefault) list.forEachIndexed { idx, k -> if (k.id != e.id && k.isDefault) list[idx] = k.copy(isDefault = false) }
        saveConfigs(c, list)
    }

    fun delete(c: Context, id: String) {
        // An unknown id leaves the list unchanged, but it is still rewritten.
        saveConfigs(c, configs(c).filter { it.id != id })
    }

    /** 优先返回启用的默认项, 否则第一个启用项。 */
    fun defaultEntry(c: Context): Entry? {
        val list = configs(c)
        // A disabled default is skipped, and the result is null when no entry is enabled.
        return list.firstOrNull { it.isDefault && it.enabled } ?: list.firstOrNull { it.enabled }
    }

    fun entryById(c: Context, id: String): Entry? {
        return configs(c).firstOrNull { it.id == id }
    }

    fun enabledEntries(c: Context): List<Entry> = configs(c).filter { it.enabled }

    // ===== api_key 加解密 =====
    fun entryWithKey(e: Entry, key: String): Entry {
        val k = key.trim()
        // Returns a copy only; the caller must pass it to addOrUpdate to persist it. A blank key
        // clears the stored ciphertext instead of encrypting an empty string.
        return e.copy(apiKeyEnc = if (k.isEmpty()) "" else Secrets.encrypt(k))
    }

    /**
     * Blank ciphertext returns "" without calling Secrets, and a null decrypt result also becomes
     * "".
     */
    fun keyOf(e: Entry): String = if (e.apiKeyEnc.isBlank()) "" else Secrets.decrypt(e.apiKeyEnc) ?: ""

    // ===== 月度配额 (本地计数) =====
    fun quotaMax(c: Context): Int = prefs(c).getInt(K_QUOTA, 100)
    /**
     * Stores values below 1 as 1, so 0 or -5 both become 1; quotaMax reads 100 until something is
     * stored.
     */
    fun setQuotaMax(c: Context, v: Int) { prefs(c).edit().putInt(K_QUOTA, if (v < 1) 1 else v).apply() }
    fun monthUsed(c: Context): Int {
        val p = prefs(c); val m = currentMonth()
        // The month resets lazily: nothing is cleared, and an old stored month just reads as 0
        // used.
        return if (p.getString(K_MONTH, "") == m) p.getInt(K_COUNT, 0) else 0
    }
    /**
     * consume never checks the cap itself, so callers must call canConsume before consume.
     */
    fun canConsume(c: Context): Boolean = monthUsed(c) < quotaMax(c)
    fun consume(c: Context) {
        val p = prefs(c); val m = currentMonth()
        // When the stored month is stale, cur is 0 and the write stores the current month with
        // count 1.
        val cur = if (p.getString(K_MONTH, "") == m) p.getInt(K_COUNT, 0) else 0
        p.edit().putString(K_MONTH, m).putInt(K_COUNT, cur + 1).apply()
    }
    /**
     * Locale.US keeps the digits ASCII so the string compares the same on every device; the month
     * follows the device's default time zone.
     */
    private fun currentMonth(): String = SimpleDateFormat("yyyy-MM", Locale.US).format(Date())

    /**
     * 给 AI 注入用的人读描述(不含 key)。
     */
    fun describeForAI(c: Context): String {
        val list = enabledEntries(c)
        if (list.isEmpty()) return "未配置任何生图厂商, 请先在 设置 → AI 生成 添加并测试。"
        val sb = StringBuilder()
        for (e in list) {
            // The key is decrypted only to test whether one is present; it never enters the text.
            val keyOk = keyOf(e).isNotBlank()
            // The counter and cap are global, so every line shows the same used/cap pair, not a
            // count per provider.
            val q = monthUsed(c); val m = quotaMax(c)
            // A price of 0 prints the unknown-price text instead of a number.
            val price = if (e.contract.pricePerImage > 0) "约 ${e.contract.pricePerImage} 元/张" else "价格未知"
            val defStar = if (e.isDefault) " [默认]" else ""
            sb.append("· ${e.displayName}$defStar: ${e.contract.modelId.ifBlank { "模型未填" }}, ${price}, 本月 $q/$m 张, ${if (keyOk) "Key已填" else "未填Key"}\n")
        }
        // This instruction line is appended once, after all entries.
        sb.append("用户不指定厂商时默认用 [默认] 厂商; 调用前需用户确认, 且受月度限额保护。")
        return sb.toString()
    }
}
