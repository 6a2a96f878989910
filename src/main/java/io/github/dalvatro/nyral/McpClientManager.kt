/*
 * Client for the MCP servers stored in McpConfigStore, over Streamable HTTP: JSON-RPC 2.0 POSTs
 * that the server answers with a JSON body or an SSE stream. ensureLoaded connects each server
 * (initialize, keeping its Mcp-Session-Id, then notifications/initialized and tools/list) whenever
 * the stored list changes, and retries a failed server after a minute. Tools are exposed as
 * "<server>_<tool>" with names reduced to the characters function calling accepts; call sends
 * tools/call to the owning server and turns the result content into text, re-initializing once
 * when the server has dropped the session.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object McpClientManager {
    private const val PROTOCOL = "2025-03-26"
    private const val RETRY_MS = 60_000L

    private class Tool(val name: String, val remote: String, val desc: String, val schema: String)

    private class Server(val cfg: McpConfigStore.McpServer) {
        val prefix = cleanName(cfg.name).ifEmpty { "mcp" }
        var sessionId: String? = null
        var tools: List<Tool> = emptyList()
        var error: String? = null
        var triedAt = 0L
    }

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    }

    @Volatile private var loadedFrom: List<McpConfigStore.McpServer>? = null
    @Volatile private var servers: List<Server> = emptyList()
    private var nextId = 1

    private fun cleanName(s: String): String = s.trim().replace(Regex("[^A-Za-z0-9_-]+"), "_").trim('_')

    /** 配置变化时重连全部服务; 连接失败的服务隔一分钟再试。 */
    @Synchronized
    fun ensureLoaded(context: Context) {
        val cfgs = McpConfigStore.load(context).filter { it.url.isNotBlank() }
        if (cfgs != loadedFrom) {
            loadedFrom = cfgs
            servers = cfgs.map { Server(it) }
        }
        val now = System.currentTimeMillis()
        for (s in servers) {
            if (s.sessionId != null || s.tools.isNotEmpty()) continue
            if (s.triedAt != 0L && now - s.triedAt < RETRY_MS) continue
            s.triedAt = now
            connect(s)
        }
    }

    fun hasTools(): Boolean = servers.any { it.tools.isNotEmpty() }

    /** 每个服务一行概况: 名称与工具数, 或失败原因。 */
    fun serverOverview(): List<String> = servers.map { s ->
        if (s.error != null) "${s.cfg.name}(连接失败: ${s.error})" else "${s.cfg.name}(${s.tools.size} 个工具)"
    }

    fun indexLines(): List<Pair<String, String>> =
        servers.flatMap { s -> s.tools.map { it.name to it.desc.lineSequence().firstOrNull().orEmpty().take(120) } }

    fun specEntries(): List<Triple<String, String, String>> =
        servers.flatMap { s -> s.tools.map { Triple(it.name, it.desc, it.schema) } }

    fun spec(name: String): Triple<String, String, String>? =
        specEntries().firstOrNull { it.first == name }

    /** tools/call: 参数为 JSON 对象文本, 返回结果文本。 */
    fun call(name: String, args: String): String {
        val (server, tool) = synchronized(this) {
            servers.firstNotNullOfOrNull { s -> s.tools.firstOrNull { it.name == name }?.let { s to it } }
        } ?: return "未知工具: $name(MCP 服务中不存在)"
        val arguments = try { JSONObject(args) } catch (_: Exception) { return "参数格式错误: $name 需要 JSON 对象参数" }
        val params = JSONObject().put("name", tool.remote).put("arguments", arguments)
        return try {
            val res = try {
                rpc(server, "tools/call", params)
            } catch (e: SessionGone) {
                // 服务端会话失效: 重新握手一次再调
                synchronized(this) { connect(server) }
                rpc(server, "tools/call", params)
            }
            resultText(name, res)
        } catch (e: Exception) {
            "错误: MCP 工具 $name 调用失败: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    private class SessionGone : Exception("session expired")

    private fun connect(s: Server) {
        s.sessionId = null
        try {
            rpc(s, "initialize", JSONObject()
                .put("protocolVersion", PROTOCOL)
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "Nyral").put("version", "1.0")))
            notify(s, "notifications/initialized")
            val list = ArrayList<Tool>()
            var cursor: String? = null
            var pages = 0
            do {
                val r = rpc(s, "tools/list", if (cursor == null) JSONObject() else JSONObject().put("cursor", cursor))
                val arr = r.optJSONArray("tools") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val t = arr.optJSONObject(i) ?: continue
                    val remote = t.optString("name")
                    if (remote.isBlank()) continue
                    val schema = t.optJSONObject("inputSchema") ?: JSONObject().put("type", "object").put("properties", JSONObject())
                    list += Tool((s.prefix + "_" + cleanName(remote)).take(64), remote, t.optString("description"), schema.toString())
                }
                cursor = r.optString("nextCursor").ifBlank { null }
            } while (cursor != null && ++pages < 10)
            s.tools = list
            s.error = null
            Log.i("Nyral", "MCP ${s.cfg.name}: ${list.size} tools")
        } catch (e: Exception) {
            s.tools = emptyList()
            s.error = (e.message ?: e.javaClass.simpleName).take(80)
            LogStore.w("main", "MCP ${s.cfg.name} 连接失败: ${s.error}")
        }
    }

    private fun request(s: Server, body: JSONObject): Request = Request.Builder()
        .url(s.cfg.url)
        .header("Accept", "application/json, text/event-stream")
        .apply {
            s.sessionId?.let { header("Mcp-Session-Id", it); header("MCP-Protocol-Version", PROTOCOL) }
            s.cfg.token?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        }
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()

    private fun notify(s: Server, method: String) {
        val body = JSONObject().put("jsonrpc", "2.0").put("method", method)
        client.newCall(request(s, body)).execute().use { }
    }

    /** 发一条 JSON-RPC 请求并返回 result; 响应可能是 JSON 或 SSE。 */
    private fun rpc(s: Server, method: String, params: JSONObject): JSONObject {
        val id = synchronized(this) { nextId++ }
        val body = JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)
        val call = client.newCall(request(s, body))
        LocalEngine.activeCalls.add(call)
        try {
            call.execute().use { resp ->
                if (resp.code == 404 && s.sessionId != null && method != "initialize") throw SessionGone()
                if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                resp.header("Mcp-Session-Id")?.let { s.sessionId = it }
                val text = resp.body?.string().orEmpty()
                val type = resp.header("Content-Type").orEmpty()
                val msg = if (type.contains("text/event-stream")) sseMessage(text, id) else JSONObject(text)
                msg.optJSONObject("error")?.let { throw Exception(it.optString("message").ifBlank { it.toString() }) }
                return msg.optJSONObject("result") ?: JSONObject()
            }
        } finally {
            LocalEngine.activeCalls.remove(call)
        }
    }

    // SSE 响应中取 id 匹配的那条消息
    private fun sseMessage(text: String, id: Int): JSONObject {
        val data = StringBuilder()
        fun take(): JSONObject? {
            if (data.isEmpty()) return null
            val o = try { JSONObject(data.toString()) } catch (_: Exception) { null }
            data.setLength(0)
            return o?.takeIf { it.optInt("id", -1) == id }
        }
        for (line in text.lineSequence()) {
            when {
                line.startsWith("data:") -> { if (data.isNotEmpty()) data.append('\n'); data.append(line.substring(5).trim()) }
                line.isBlank() -> take()?.let { return it }
            }
        }
        return take() ?: throw Exception("MCP 响应中没有结果")
    }

    private fun resultText(name: String, res: JSONObject): String {
        val sb = StringBuilder()
        val content = res.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val c = content.optJSONObject(i) ?: continue
            when (c.optString("type")) {
                "text" -> sb.append(c.optString("text"))
                "image" -> sb.append("[图片 ${c.optString("mimeType")}]")
                "audio" -> sb.append("[音频 ${c.optString("mimeType")}]")
                "resource" -> c.optJSONObject("resource")?.let { r ->
                    sb.append(r.optString("text").ifEmpty { "[资源 ${r.optString("uri")}]" })
                }
                "resource_link" -> sb.append("[资源 ${c.optString("uri")}]")
                else -> sb.append(c.toString())
            }
            sb.append('\n')
        }
        if (sb.isEmpty()) res.optJSONObject("structuredContent")?.let { sb.append(it.toString()) }
        val text = sb.toString().trim().ifEmpty { "(无输出)" }
        return if (res.optBoolean("isError")) "错误: MCP 工具 $name 返回失败: $text" else text
    }
}
