/*
 * Stores a list of server entries (name, url, optional token) as one JSON array string under a
 * single SharedPreferences key, encrypted through Secrets. load decrypts and parses that string.
 * When decryption fails but the stored text is already a plain array, load parses it and rewrites
 * it encrypted through save. save serializes, encrypts and writes, logging any failure instead of
 * throwing. presets returns a fixed list of entries.
 */
package io.github.dalvatro.nyral

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * MCP server registry stored as an encrypted JSON array in SharedPreferences.
 * Each server: {name, url, token?}.
 */
object McpConfigStore {
    private const val PREFS = "mcp_configs"

    data class McpServer(val name: String, val url: String, val token: String? = null)

    fun load(context: Context): List<McpServer> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("servers_json", null) ?: return emptyList()
        /**
         * A null result from decrypt makes raw itself the candidate text, which the next check
         * accepts only if it looks like an array.
         */
        val decrypted = Secrets.decrypt(raw) ?: raw
        // Data that could not be decrypted is only used when it already is a plain JSON array
        if (decrypted == raw && !raw.trim().startsWith("[")) return emptyList()
        // Plain stored data is written back encrypted
        val plaintext = decrypted == raw
        /**
         * Any parse error, such as an element that is not an object, yields an empty list rather
         * than a partial one.
         */
        return try {
            val arr = JSONArray(decrypted)
            val list = ArrayList<McpServer>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list += McpServer(
                    o.optString("name", ""),
                    o.optString("url", ""),
                    o.optString("token", "").ifEmpty { null }
                )
            }
            // A failed rewrite is ignored, so the parsed list is still returned.
            if (plaintext) runCatching { save(context, list) }
            list
        } catch (_: Exception) { emptyList() }
    }

    fun save(context: Context, servers: List<McpServer>) {
        val arr = JSONArray()
        for (s in servers) {
            arr.put(JSONObject().apply {
                put("name", s.name)
                put("url", s.url)
                put("token", s.token ?: "")
            })
        }
        // If encryption or the preference write throws, the failure is logged under "SEC" and
        // nothing reaches disk.
        runCatching { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("servers_json", Secrets.encrypt(arr.toString())).apply() }
            .onFailure { LogStore.e("SEC", "McpConfigStore save failed, skip disk write: ${it.message ?: it.javaClass.simpleName}") }
    }

    data class McpPreset(val name: String, val url: String, val desc: String, val needToken: Boolean = false)

    /** Built-in MCP server presets; only GitHub needs a token. */
    fun presets(): List<McpPreset> = listOf(
        McpPreset("DeepWiki", "https://mcp.deepwiki.com/mcp", "GitHub 仓库文档问答 · 免鉴权 · 该域名仅 IPv6 解析"),
        McpPreset("Context7", "https://mcp.context7.com/mcp", "库/框架最新文档与示例 · 免鉴权"),
        McpPreset("Microsoft Learn", "https://learn.microsoft.com/api/mcp", "微软官方文档检索 · 免鉴权"),
        McpPreset("GitHub", "https://api.githubcopilot.com/mcp/", "仓库/Issue/PR · 需填 PAT", needToken = true),
    )
}
