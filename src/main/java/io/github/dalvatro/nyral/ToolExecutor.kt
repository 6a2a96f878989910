/*
 * Runs the tools the model calls. execute normalizes the name and arguments, applies the session's
 * capability zone, asks the user through the security sheet before a risky tool runs (how risky
 * counts depends on SecurityConfig.dangerMode; a silent scheduled run may only use the tools its
 * task pre-authorised), then dispatches by name: web, download and site cookies to WebFetchKt /
 * WebDownload / WebTools, the in-app browser through LocalEngine's bridge callbacks, SSH to
 * SshTools, the local shell to ProcGuard, image generation to GenTools, ask_user and
 * timer_task_create to ToolInteractive, memory to MemoryTools, workdir files to WorkDir, and MCP
 * tools to McpClientManager. get_time, calc, tool_detail and the attachment readers are written
 * here. Every outcome is returned as text for the model.
 */
package io.github.dalvatro.nyral

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Base64
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Holds no per-call state of its own: the tool table, alias handling and risk mapping are fixed,
 * and execute's only write into caller-owned state is adding names to hotLoaded through
 * tool_detail.
 */
object ToolExecutor {

    /**
     * imageView and pdfPage end their result with this marker followed directly by the base64 JPEG
     * bytes, so the image data sits at the very end of the returned text.
     */
    private const val FRAME = " FRAME:data:image/jpeg;base64,"
    /**
     * audioRead appends the attachment's mime type and ";base64," after this marker, so the text
     * that follows it is a data URI.
     */
    private const val AUDIO = " AUDIO:data:"
    /**
     * Longest side an injected image may have after scaleDown; decoding first subsamples to within
     * twice this before the exact scale.
     */
    private const val IMAGE_MAX_SIDE = 1600
    /**
     * 20 MiB limit on audio, checked before the whole file is read and base64-encoded into the
     * result.
     */
    private const val AUDIO_MAX_BYTES = 20L * 1024 * 1024
    /**
     * Text-like attachments up to 8 MiB are read whole as UTF-8; larger ones fall through to
     * archive listing and document extraction in attText.
     */
    private const val TEXT_MAX_BYTES = 8L * 1024 * 1024
    /**
     * Upper bound for paths that load the whole file, which are PDF text extraction and
     * DocTextExtractor.
     */
    private const val DOC_MAX_BYTES = 64L * 1024 * 1024

    /**
     * Builds an object JSON Schema from "key to type|description" pairs, and adds a "required"
     * array only when one is given.
     */
    private fun spec(name: String, desc: String, vararg props: Pair<String, String>, required: List<String> = emptyList()): LocalEngine.ToolSpec {
        val p = JSONObject()
        for ((k, d) in props) {
            // The split uses limit 2, so only the first '|' separates type from description:
            // "integer|最多返回字符数" gives type "integer", and a value with no '|' gets an empty
            // description.
            val (type, text) = d.split('|', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            p.put(k, JSONObject().put("type", type).put("description", text))
        }
        val schema = JSONObject().put("type", "object").put("properties", p)
        if (required.isNotEmpty()) schema.put("required", JSONArray(required))
        return LocalEngine.ToolSpec(name, desc, schema.toString())
    }

    /** 内置工具表; desc 第一句为索引里的一行用途。 */
    internal val TOOLS: List<LocalEngine.ToolSpec> = listOf(
        spec("get_time", "获取当前日期、时间与时区。无参数。"),
        spec("calc", "计算数学表达式。支持 + - * / % ^、括号、sqrt/abs/ln/log/sin/cos/tan/exp 与常量 pi/e, 如 {\"expr\":\"(3+4)*2^3\"}。",
            "expr" to "string|数学表达式", required = listOf("expr")),
        spec("tool_detail", "查看某个工具的完整规格并激活它。激活后即可直接调用该工具。",
            "name" to "string|工具名", required = listOf("name")),
        spec("memory_search", "检索与此用户过去对话的长期记忆。",
            "query" to "string|检索关键词或问题", required = listOf("query")),
        spec("web", "抓取网页可见文本(只读)。仅限公网 http/https 地址; 可选 max_chars(默认 3000)与 headers。",
            "url" to "string|网页地址", "max_chars" to "integer|最多返回字符数", "headers" to "object|额外请求头",
            required = listOf("url")),
        spec("web_save", "下载 URL 内容保存到工作目录「下载」文件夹。支持断点续传, 上限 100MB。",
            "url" to "string|下载地址", "name" to "string|保存文件名(可选, 不含路径)", "headers" to "object|额外请求头",
            required = listOf("url")),
        spec("site_auth", "管理站点登录 Cookie。action=list 列出, set 保存(需 site 与 cookie), del 删除(需 site)。",
            "action" to "string|list/set/del", "site" to "string|站点域名", "cookie" to "string|Cookie 串",
            required = listOf("action")),
        spec("browser", "操作内置浏览器页面。action: open(url) 打开, scan 列出可交互元素, text 读页面文本, scroll(delta) 滚动, " +
            "click(index) 点击, type(index,text) 输入, upload(index,path) 上传, clear(yes) 清缓存, close 关闭, " +
            "takeover(on) 交给用户操作(验证码/登录), save_cookies(site) 保存该站点登录态。",
            "action" to "string|open/scan/text/scroll/click/type/upload/clear/close/takeover/save_cookies",
            "url" to "string|open 的网址", "index" to "integer|scan 结果中的元素序号", "text" to "string|type 输入的文字",
            "path" to "string|upload 的文件", "delta" to "integer|scroll 像素, 负数向上", "on" to "boolean|takeover 开关",
            "yes" to "boolean|clear 确认", "site" to "string|save_cookies 的站点域名",
            required = listOf("action")),
        spec("ssh_run", "在已配置的 SSH 连接上执行命令。command 格式「连接名: 命令」; 可选 grep(关键字)+context(上下文行数) 或 lines(\"起-止\") 取片。",
            "command" to "string|连接名: 命令", "grep" to "string|只返回匹配行", "context" to "integer|grep 上下文行数(默认 3)",
            "lines" to "string|行区间, 如 \"1-40\"", required = listOf("command")),
        spec("ssh_ls", "列出 SSH 远端目录。",
            "conn" to "string|连接名", "path" to "string|远端目录", required = listOf("conn")),
        spec("ssh_upload", "把工作目录文件或 att:// 附件上传到 SSH 远端。",
            "conn" to "string|连接名", "local" to "string|工作目录文件名或 att://附件", "remote" to "string|远端路径或目录",
            required = listOf("conn", "local", "remote")),
        spec("ssh_download", "把 SSH 远端文件下载到工作目录「下载」文件夹。",
            "conn" to "string|连接名", "remote" to "string|远端文件路径", "name" to "string|保存文件名(可选)",
            required = listOf("conn", "remote")),
        spec("ssh_add", "新增或覆盖一个 SSH 连接配置。必填 name/host/user, 可选 port、password、privateKey、passphrase 与跳板机 proxyHost/proxyPort/proxyUser/proxyPassword/proxyPrivateKey/proxyPassphrase。",
            "name" to "string|连接名", "host" to "string|主机", "port" to "integer|端口(默认 22)", "user" to "string|用户名",
            "password" to "string|密码", "privateKey" to "string|私钥文本", "passphrase" to "string|私钥口令",
            "proxyHost" to "string|跳板机主机", "proxyPort" to "integer|跳板机端口", "proxyUser" to "string|跳板机用户",
            "proxyPassword" to "string|跳板机密码", "proxyPrivateKey" to "string|跳板机私钥", "proxyPassphrase" to "string|跳板机私钥口令",
            required = listOf("name", "host", "user")),
        spec("security_set", "安全设置。{\"ssh_trust\":\"连接名\"} 信任该连接待确认的主机密钥(需用户当面确认)。",
            "ssh_trust" to "string|要信任主机密钥的连接名", required = listOf("ssh_trust")),
        spec("shell_run", "在本机执行 shell 脚本(sh), 返回输出与退出码。timeout_ms 默认 60000, 上限 120000。",
            "script" to "string|脚本内容", "timeout_ms" to "integer|超时毫秒", required = listOf("script")),
        spec("gen_image", "AI 生成图片并存为产物。prompt 必填, 可选 size(如 1024*1024)、n(1-4)、provider(厂商)。",
            "prompt" to "string|画面描述", "size" to "string|尺寸", "n" to "integer|张数", "provider" to "string|厂商",
            required = listOf("prompt")),
        spec("ask_user", "向用户提问澄清。给出问题与至少 2 个选项, 等待用户选择或输入。",
            "question" to "string|问题", "options" to "array|候选选项(字符串数组)", "allow_custom" to "boolean|是否允许自定义回答",
            required = listOf("question", "options")),
        spec("timer_task_create", "创建每日定时任务(需用户确认)。name、goal、cron(\"每天 HH:mm\"), allow_tools 为要预授权的危险工具 [{key,reason}]。",
            "name" to "string|任务名", "goal" to "string|任务目标", "cron" to "string|每天 HH:mm",
            "allow_tools" to "array|预授权工具, 元素为 {key,reason}", required = listOf("name", "goal", "cron")),
        spec("image_view", "查看 att:// 图片附件并注入画面。视频附件可用 ms 指定时间点抽帧。",
            "name" to "string|att://附件", "ms" to "integer|视频时间点(毫秒)", required = listOf("name")),
        spec("audio_read", "读取 att:// 音频附件并注入给你听。需模型支持音频输入。",
            "name" to "string|att://附件", required = listOf("name")),
        spec("pdf_page", "读取 att:// PDF 的一页。mode=image 渲染为图片注入, mode=text 提取文字。",
            "name" to "string|att://附件", "page" to "integer|页码(从 1 开始)", "mode" to "string|image 或 text",
            required = listOf("name")),
        spec("attach_read", "分块读取 att:// 文本类附件。offset/limit 按字符计, 压缩包返回目录摘要。",
            "name" to "string|att://附件", "offset" to "integer|起始字符", "limit" to "integer|读取字符数(默认 8000)",
            required = listOf("name")),
        spec("file_export", "把 att:// 附件导出到公共工作目录。可选 dstDir 子目录。",
            "name" to "string|att://附件", "dstDir" to "string|工作目录下的子目录", required = listOf("name")),
        spec("file_read", "读取工作目录文件或 nyral-exec:// 输出缓存。可选 offset(起始行, 从 1 开始)、lines(行数)、grep(关键字)。",
            "path" to "string|文件名或 nyral-exec:// 引用", "offset" to "integer|起始行", "lines" to "integer|行数(默认 200)",
            "grep" to "string|只返回匹配行及上下文", required = listOf("path")),
        spec("file_write", "把文本写入工作目录文件。同名覆盖。",
            "name" to "string|文件名", "content" to "string|文本内容", "subDir" to "string|工作目录下的子目录(可选)",
            required = listOf("name", "content")),
        spec("workdir_list", "列出公共工作目录中的文件。无参数。"),
    )

    /** 随请求常驻发送的工具; 其余需先 tool_detail 激活 */
    internal val RESIDENT = setOf(
        "get_time", "calc", "tool_detail", "memory_search", "web", "web_save", "browser", "ssh_run",
        "shell_run", "ask_user", "image_view", "attach_read", "file_export", "file_read", "file_write", "workdir_list",
    )

    // 参数为裸字符串时包成的主字段
    private val PRIMARY_KEY = mapOf(
        "web" to "url", "web_save" to "url", "memory_search" to "query", "ssh_run" to "command",
        "shell_run" to "script", "tool_detail" to "name", "calc" to "expr", "image_view" to "name",
        "audio_read" to "name", "attach_read" to "name", "pdf_page" to "name", "file_export" to "name",
        "file_read" to "path", "gen_image" to "prompt",
    )

    // 需要确认的工具与风险等级; 未列出的只读工具直接执行
    private fun riskOf(name: String): SecurityConfig.RiskLevel? = when (name) {
        "web_save", "web_download", "site_auth", "browser", "file_export", "file_write", "ssh_download", "gen_image" ->
            SecurityConfig.RiskLevel.MEDIUM
        "ssh_run", "ssh_upload", "ssh_add" -> SecurityConfig.RiskLevel.HIGH
        "shell_run" -> if (ScriptEngine.isRootAvailable()) SecurityConfig.RiskLevel.CRITICAL else SecurityConfig.RiskLevel.HIGH
        else -> if (McpClientManager.spec(name) != null) SecurityConfig.RiskLevel.MEDIUM else null
    }

    /**
     * Order matters here. The name is normalized and aliased, the arguments are repaired,
     * security_set is handled before the capability zone, a blocked tool returns before any
     * prompt, and only risky tools reach confirm before dispatch; exceptions thrown by dispatch
     * come back as error text.
     */
    fun execute(
        context: Context,
        name: String,
        args: String,
        hotLoaded: MutableSet<String>,
        silent: Boolean,
        allowTools: Set<String>,
    ): String {
        // 别名: open_browser / browser_save_cookies 归到 browser, web_download 归到 web_save
        val raw = LocalEngine.normalizeToolName(name.trim())
        // web_download is folded into web_save here, so riskOf and dispatch only ever see the
        // canonical name.
        val n = when (raw) {
            "open_browser", "browser_save_cookies" -> "browser"
            "web_download" -> "web_save"
            else -> raw
        }
        // The switch uses raw rather than n, so the two browser aliases get their action injected.
        // web_download is routed through normalizeArgs under web_save, which wraps a bare URL as
        // {"url": ...}.
        val a = when (raw) {
            "open_browser" -> actionArgs(args, "open", "url")
            "browser_save_cookies" -> actionArgs(args, "save_cookies", "site")
            else -> normalizeArgs(n, args)
        }
        // security_set 属特权区: 不走会话分区, 每次都要用户当面确认
        if (n == "security_set") return securitySet(context, a, silent)
        // The zone check runs after the security_set return, so security_set bypasses
        // CapabilityScope; a blocked tool is refused without any confirmation prompt.
        if (!CapabilityScope.allows(n)) {
            return "已拦截: 当前会话为只读模式, 不允许调用 $n。请仅用只读工具完成任务或向用户说明。"
        }
        // Tools with no risk level, such as get_time, file_read or memory_search, skip
        // confirmation entirely.
        val risk = riskOf(n)
        // Confirmation is asked only when the dangerMode threshold covers this risk level; confirm
        // returns null to let the call through, or the refusal text that becomes the tool result.
        if (risk != null && needsConfirm(context, risk)) {
            val denied = confirm(context, n, a, risk, silent, allowTools)
            if (denied != null) return denied
        }
        // The catch turns any Exception from a handler into text, using the exception's message
        // or, when there is none, its simple class name.
        return try {
            dispatch(context, n, a, hotLoaded, silent)
        } catch (e: Exception) {
            "错误: 工具 $n 执行失败: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    /**
     * Repairs common argument shapes: a fenced or double-encoded JSON object is unwrapped, blank
     * becomes "{}", and a bare value for a tool with one main field is wrapped as
     * {"field": value}. A valid object and anything else are passed on trimmed.
     */
    fun normalizeArgs(name: String, argRaw: String): String {
        var t = argRaw.trim()
        // Strips a leading "```json" or a bare "```" fence and a trailing "```".
        if (t.startsWith("```")) t = t.removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // Blank arguments become "{}", so handlers see an empty object and answer with their own
        // missing-parameter message.
        if (t.isEmpty()) return "{}"
        // 已是 JSON 对象: 原样返回, 不重排
        try { JSONObject(t); return t } catch (_: Exception) {}
        // 被二次编码成字符串的 JSON
        if (t.startsWith("\"")) {
            // Wrapping the text in [ ] lets JSONArray parse a quoted JSON string and unescape it.
            // For example "\"{\\\"expr\\\":\\\"1+2\\\"}\"" becomes {"expr":"1+2"}. On a parse
            // failure inner is null and t is left unchanged.
            val inner = try { JSONArray("[$t]").optString(0) } catch (_: Exception) { null }
            if (inner != null) {
                try { JSONObject(inner); return inner.trim() } catch (_: Exception) {}
                t = inner.trim()
            }
        }
        // Underscores are trimmed from the name before lookup. A tool without a primary field gets
        // t back unchanged even if it is not JSON, and objOf later reads such text as an empty
        // object.
        val key = PRIMARY_KEY[name.trim('_')] ?: return t
        // JSONObject.put escapes the value, so calc with bare 1+2 becomes {"expr":"1+2"}.
        return JSONObject().put(key, t).toString()
    }

    // ═══════════════ 确认 ═══════════════

    // off 不确认; strict 中风险起确认; 其余(auto)高风险起确认
    private fun needsConfirm(context: Context, risk: SecurityConfig.RiskLevel): Boolean = when (SecurityConfig.dangerMode(context)) {
        "off" -> false
        "strict" -> risk >= SecurityConfig.RiskLevel.MEDIUM
        else -> risk >= SecurityConfig.RiskLevel.HIGH
    }

    /** 返回 null 表示放行, 否则为拦截说明。 */
    private fun confirm(context: Context, n: String, a: String, risk: SecurityConfig.RiskLevel, silent: Boolean, allowTools: Set<String>): String? {
        // MCP 工具统一用授权目录里的 "mcp" 键
        val allowKey = if (McpClientManager.spec(n) != null) "mcp" else SecurityConfig.normalizeAllowKey(n)
        // A key listed in allowTools skips the dialog whether or not the run is silent, and the
        // pass is audited with timer_task as the source. Every MCP tool is matched by the single
        // key "mcp".
        if (allowKey in allowTools) {
            SecurityConfig.audit(context, "tool_exec", "$n ${a.take(120)}", "timer_task", "timer_task")
            return null
        }
        // A silent run has nobody to answer a dialog, so an unlisted risky tool is refused
        // outright and the refusal is audited.
        if (silent) {
            SecurityConfig.audit(context, "tool_reject", "$n 未预授权 ${a.take(120)}", "timer_task", "timer_task")
            return "【安全确认】后台静默任务未预授权工具 $n, 已拦截。请不用该工具完成任务, 或在结果中说明需要用户授权。"
        }
        // The comparison with true treats both a false and a null answer as a refusal. The dialog
        // shows 200 characters of the arguments, and its scope field shows 600.
        val ok = SecurityUi.request(
            context, n, a.take(200), risk,
            name = n, purpose = purposeOf(n), scope = a.take(600),
            approveText = context.getString(R.string.req_allow), rejectText = context.getString(R.string.req_reject),
        ) == true
        // Both outcomes are audited with the first 120 characters of the arguments and bubble as
        // the channel.
        SecurityConfig.audit(context, if (ok) "tool_exec" else "tool_reject", "$n ${a.take(120)}", "user", "bubble")
        return if (ok) null else "【安全确认】用户拒绝或未确认执行 $n, 未执行。请不要重复调用, 改用其他方式或向用户说明。"
    }

    /**
     * Uses the text before the first "。" of the built-in description, so get_time yields
     * "获取当前日期、时间与时区". An MCP description is cut the same way and capped at 80 characters, and the
     * tool name is the last fallback.
     */
    private fun purposeOf(n: String): String = TOOLS.firstOrNull { it.name == n }?.desc?.substringBefore("。")
        ?: McpClientManager.spec(n)?.second?.substringBefore("。")?.take(80) ?: n

    /**
     * Skips dangerMode and allowTools: unless the run is silent or an input is missing, it always
     * shows a CRITICAL dialog before anything is written.
     */
    private fun securitySet(context: Context, a: String, silent: Boolean): String {
        if (silent) return "【安全确认】后台静默任务不允许修改安全设置, 已拦截。"
        // security_set has no primary field, so a bare connection name stays non-JSON. objOf then
        // reads it as an empty object and the call ends with the missing-ssh_trust message.
        val conn = objOf(a).optString("ssh_trust").trim()
        if (conn.isEmpty()) return "请指定 ssh_trust(要信任主机密钥的连接名)"
        // A fingerprint must already be pending from an earlier SSH connection; it is shown in the
        // dialog scope so the user sees which key they approve.
        val fp = SshTools.INSTANCE.pendingFingerprint()
            ?: return "当前没有待确认的主机密钥(需先触发一次 SSH 连接产生安全告警)"
        val ok = SecurityUi.request(
            context, "security_set", a.take(200), SecurityConfig.RiskLevel.CRITICAL,
            name = "ssh_trust", purpose = "信任 SSH 主机密钥", scope = "连接: $conn\n主机密钥指纹: $fp",
            approveText = context.getString(R.string.req_allow), rejectText = context.getString(R.string.req_reject),
        ) == true
        // The audit records both the connection name and the fingerprint, whether the answer was
        // approval or refusal.
        SecurityConfig.audit(context, if (ok) "ssh_trust" else "ssh_trust_reject", "$conn $fp", "user", "bubble")
        if (!ok) return "【安全确认】用户拒绝信任该主机密钥, 未写入信任列表。"
        return SshTools.INSTANCE.trustHost(context, conn)
    }

    // ═══════════════ 分发 ═══════════════

    private fun dispatch(context: Context, n: String, a: String, hotLoaded: MutableSet<String>, silent: Boolean): String {
        // Parsed once here for the handlers that read fields. Handlers such as web, web_save,
        // site_auth and the SSH file tools receive the raw string a instead.
        val o = objOf(a)
        return when (n) {
            "get_time" -> getTime()
            "calc" -> calc(o.optString("expr").ifBlank { o.optString("expression") })
            "tool_detail" -> toolDetail(context, o.optString("name").trim(), hotLoaded)
            "memory_search" -> MemoryTools.search(context, o.optString("query").trim())
            "web" -> WebFetchKt.webFetch(context, a)
            "web_save" -> webSave(context, a)
            "site_auth" -> WebTools.siteAuth(context, a)
            "browser" -> browser(context, a)
            "ssh_run" -> SshTools.INSTANCE.runQuery(
                context, o.optString("command").trim(), o.optString("grep").trim().ifEmpty { null },
                o.optInt("context", 3), o.optString("lines").trim().ifEmpty { null },
            )
            "ssh_ls" -> SshTools.INSTANCE.ls(context, a)
            "ssh_upload" -> SshTools.INSTANCE.upload(context, a)
            "ssh_download" -> SshTools.INSTANCE.download(context, a)
            "ssh_add" -> SshTools.INSTANCE.addConfig(context, a)
            "shell_run" -> {
                // Accepts "command" as a fallback key, so {"command":"ls"} also runs; timeout_ms
                // defaults to 60000 when absent.
                val script = o.optString("script").ifBlank { o.optString("command") }
                if (script.isBlank()) "请指定 script(要执行的脚本)" else ProcGuard.runSh(context, script, o.optLong("timeout_ms", 60000L))
            }
            "gen_image" -> GenTools.INSTANCE.genImage(context, a)
            "ask_user" -> if (silent) "[ask_user] 后台静默任务无法向用户提问, 请基于已有信息自行判断继续, 不要再次调用 ask_user"
                else askUser(context, a)
            "timer_task_create" -> timerTaskCreate(context, a, silent)
            "image_view" -> imageView(context, o)
            "audio_read" -> audioRead(context, o)
            "pdf_page" -> pdfPage(context, o)
            "attach_read" -> attachRead(context, o)
            "file_export" -> fileExport(context, o)
            "file_read" -> fileRead(context, o)
            "file_write" -> fileWrite(context, o)
            "workdir_list" -> WorkDir.list(context)
            else -> if (McpClientManager.spec(n) != null) McpClientManager.call(n, a)
                else "未知工具: $n。请只调用系统提示工具清单中列出的工具。"
        }
    }

    /**
     * Invalid JSON yields an empty object rather than an exception, so each handler reports its
     * own missing parameter.
     */
    private fun objOf(a: String): JSONObject = try { JSONObject(a) } catch (_: Exception) { JSONObject() }

    // 别名工具的参数可能是裸值(网址/站点), 补上 action
    private fun actionArgs(args: String, action: String, key: String): String {
        val t = args.trim()
        // An object that already has an "action" field is still overwritten by put on the next
        // line, so the alias always decides the action.
        val o = try { JSONObject(t) } catch (_: Exception) { if (t.isEmpty()) JSONObject() else JSONObject().put(key, t) }
        return o.put("action", action).toString()
    }

    /**
     * Returns local time with a Chinese weekday name, the zone id, and a UTC offset that includes
     * daylight saving for the current instant.
     */
    private fun getTime(): String {
        val now = Date()
        val tz = TimeZone.getDefault()
        // The offset is in milliseconds and integer division turns it into minutes. For example
        // 480 gives "UTC+08:00", and -330 gives "UTC-05:30" because abs is taken before splitting
        // into hours and minutes.
        val offMin = tz.getOffset(now.time) / 60000
        val off = String.format(Locale.US, "UTC%s%02d:%02d", if (offMin < 0) "-" else "+", Math.abs(offMin) / 60, Math.abs(offMin) % 60)
        val text = SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEEE", Locale.CHINA).format(now)
        return "当前时间: $text (时区 ${tz.id}, $off)"
    }

    /**
     * Division by zero or sqrt(-1) does not throw. It yields Infinity or NaN, which the next lines
     * turn into an error message instead of printing the value.
     */
    private fun calc(expr: String): String {
        if (expr.isBlank()) return "请指定 expr(数学表达式)"
        return try {
            val v = Calc(expr).parse()
            if (v.isNaN() || v.isInfinite()) "计算错误: 结果无效($v)" else "$expr = ${fmtNumber(v)}"
        } catch (e: Exception) {
            "计算错误: ${e.message}"
        }
    }

    private fun fmtNumber(v: Double): String {
        // Integral values below 1e15 print without ".0", so (3+4)*2^3 gives "56".
        if (v == Math.rint(v) && Math.abs(v) < 1e15) return v.toLong().toString()
        // BigDecimal(v) holds the exact binary value, and rounding to 12 significant digits
        // removes float noise, so 0.1+0.2 prints 0.3. toPlainString avoids exponent form, so 1e20
        // prints in full.
        return java.math.BigDecimal(v).round(java.math.MathContext(12)).stripTrailingZeros().toPlainString()
    }

    /** 递归下降的四则运算求值 */
    private class Calc(private val s: String) {
        /**
         * Read cursor shared by every parsing method; each Calc instance parses its string once
         * from position 0.
         */
        private var i = 0

        /**
         * Precedence from loosest to tightest is expr (+ -), term (* / %), unary sign, power,
         * atom. Leftover text is an error, so "2 3" fails at "3".
         */
        fun parse(): Double {
            val v = expr()
            skip()
            if (i < s.length) throw IllegalArgumentException("无法解析: ${s.substring(i).take(20)}")
            return v
        }

        /**
         * Every token read goes through eat or atom, and both call skip first, so spaces may
         * appear between any tokens.
         */
        private fun skip() { while (i < s.length && s[i].isWhitespace()) i++ }

        /**
         * Consumes the character only on a match, so a failed eat leaves the cursor where it was
         * for the next alternative.
         */
        private fun eat(c: Char): Boolean { skip(); if (i < s.length && s[i] == c) { i++; return true }; return false }

        /**
         * The loop makes + and - left-associative: 8-3-2 is (8-3)-2 = 3.
         */
        private fun expr(): Double {
            var v = term()
            while (true) v = when {
                eat('+') -> v + term()
                eat('-') -> v - term()
                else -> return v
            }
        }

        /**
         * Also accepts × and ÷. The % operator is Double remainder with the sign of the dividend,
         * so -7%3 = -1.
         */
        private fun term(): Double {
            var v = unary()
            while (true) v = when {
                eat('*') || eat('×') -> v * unary()
                eat('/') || eat('÷') -> v / unary()
                eat('%') -> v % unary()
                else -> return v
            }
        }

        /**
         * Unary minus sits above power, so -2^2 = -(2^2) = -4.
         */
        private fun unary(): Double = when {
            eat('-') -> -unary()
            eat('+') -> unary()
            else -> power()
        }

        // 幂右结合: 2^3^2 = 2^9
        private fun power(): Double {
            // The exponent is parsed through unary, which recurses into power. This gives right
            // associativity and allows signed exponents, so 2^-1 = 0.5.
            val base = atom()
            return if (eat('^')) Math.pow(base, unary()) else base
        }

        /**
         * Handles, in this order, a parenthesised subexpression, a number, a constant, and a
         * one-argument function call.
         */
        private fun atom(): Double {
            skip()
            if (eat('(')) { val v = expr(); if (!eat(')')) throw IllegalArgumentException("缺少右括号"); return v }
            val start = i
            if (i < s.length && (s[i].isDigit() || s[i] == '.')) {
                while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
                if (i < s.length && (s[i] == 'e' || s[i] == 'E') && i + 1 < s.length && (s[i + 1].isDigit() || s[i + 1] == '-' || s[i + 1] == '+')) {
                    // An exponent is consumed only when a digit or sign follows the e, so "1e-3"
                    // gives 0.001. In "2e" the e is left unread and parse reports it as
                    // unparsable.
                    i += 2
                    while (i < s.length && s[i].isDigit()) i++
                }
                return s.substring(start, i).toDoubleOrNull() ?: throw IllegalArgumentException("数字格式错误: ${s.substring(start, i)}")
            }
            // Identifiers are letters only, so "log10(100)" reads "log", finds '1' instead of '('
            // and fails as an unknown symbol.
            while (i < s.length && s[i].isLetter()) i++
            val id = s.substring(start, i).lowercase()
            // An empty identifier means the character is none of digit, dot, letter or '(', as in
            // "*3". If the input has already run out, as in "2+", the message says the expression
            // is incomplete.
            if (id.isEmpty()) throw IllegalArgumentException(if (i < s.length) "无法识别的字符: ${s[i]}" else "表达式不完整")
            // Constants are matched case-insensitively and take no parentheses, so "PI*2" works.
            when (id) {
                "pi" -> return Math.PI
                "e" -> return Math.E
            }
            // Every other identifier must be followed by exactly one parenthesised argument.
            if (!eat('(')) throw IllegalArgumentException("未知符号: $id")
            val x = expr()
            if (!eat(')')) throw IllegalArgumentException("缺少右括号")
            // ln is the natural log and log is base 10, so log(1000) = 3.
            return when (id) {
                "sqrt" -> Math.sqrt(x)
                "abs" -> Math.abs(x)
                "ln" -> Math.log(x)
                "log" -> Math.log10(x)
                "sin" -> Math.sin(x)
                "cos" -> Math.cos(x)
                "tan" -> Math.tan(x)
                "exp" -> Math.exp(x)
                else -> throw IllegalArgumentException("未知函数: $id")
            }
        }
    }

    /**
     * Built-in names are matched before MCP tools. A match adds the name to the caller's hotLoaded
     * set, and gen_image also gets the provider list from GenConfig.
     */
    private fun toolDetail(context: Context, name: String, hotLoaded: MutableSet<String>): String {
        if (name.isEmpty()) return "请指定 name(工具名)"
        val n = LocalEngine.normalizeToolName(name)
        val builtin = TOOLS.firstOrNull { it.name == n }
        if (builtin != null) {
            hotLoaded.add(n)
            val extra = if (n == "gen_image") "\n可用厂商:\n" + GenConfig.describeForAI(context) else ""
            return "[工具规格] $n\n用途: ${builtin.desc}\n参数(JSON Schema): ${builtin.params}$extra\n已激活, 可直接调用。"
        }
        val mcp = McpClientManager.spec(n) ?: return "未找到工具 $n。请核对工具清单中的名称。"
        // The name activated and shown is the first element returned by McpClientManager.spec, not
        // the normalized input.
        hotLoaded.add(mcp.first)
        return "[工具规格] ${mcp.first}\n用途: ${mcp.second}\n参数(JSON Schema): ${mcp.third}\n已激活, 可直接调用。"
    }

    /**
     * Each action calls one of LocalEngine's nullable browser callbacks; a null callback means
     * there is no chat screen, and the call returns miss.
     */
    private fun browser(context: Context, a: String): String {
        val o = objOf(a)
        val miss = "浏览器桥接未初始化(当前没有聊天界面), 无法使用 browser"
        val e = LocalEngine
        val action = o.optString("action").trim().lowercase().ifEmpty { if (o.has("url")) "open" else "" }
        // The default of -1 makes click, type and upload ask for an index from scan instead of
        // calling the callback.
        val index = o.optInt("index", -1)
        return when (action) {
            "open" -> {
                val url = o.optString("url").trim()
                // Only http and https URLs are passed to the browser.
                if (!url.startsWith("http://") && !url.startsWith("https://")) "请指定 url(以 http:// 或 https:// 开头)"
                else e.onOpenBrowser?.invoke(url) ?: miss
            }
            "scan" -> e.onBrowserScan?.invoke() ?: miss
            "text" -> e.onBrowserText?.invoke() ?: miss
            "scroll" -> e.onBrowserScroll?.invoke(o.optInt("delta", 600)) ?: miss
            "click" -> if (index < 0) "请指定 index(先 scan 获取元素序号)" else e.onBrowserClick?.invoke(index) ?: miss
            "type" -> if (index < 0) "请指定 index(先 scan 获取元素序号)" else e.onBrowserType?.invoke(index, o.optString("text")) ?: miss
            "upload" -> if (index < 0) "请指定 index(先 scan 获取元素序号)" else e.onBrowserUpload?.invoke(index, o.optString("path")) ?: miss
            "clear" -> e.onBrowserClear?.invoke(o.optBoolean("yes", true)) ?: miss
            "close" -> e.onBrowserClose?.invoke() ?: miss
            "takeover" -> e.onBrowserTakeover?.invoke(o.optBoolean("on", true)) ?: miss
            "save_cookies" -> {
                val site = o.optString("site").trim().removePrefix("https://").removePrefix("http://").substringBefore('/')
                // This return leaves browser itself, not only the when branch.
                if (site.isEmpty()) return "请指定 site(站点域名)"
                val save = e.onBrowserSaveCookies ?: return miss
                val cookie = save(site)
                // A blank cookie means the page has no login for the site. Otherwise the cookie is
                // stored through the same siteAuth set action the site_auth tool uses.
                if (cookie.isNullOrBlank()) "未获取到有效站点信息: 浏览器中没有 $site 的 Cookie(请先在浏览器里登录该站点)"
                else WebTools.siteAuth(context, JSONObject().put("action", "set").put("site", site).put("cookie", cookie).toString())
            }
            else -> "请指定 action: open/scan/text/scroll/click/type/upload/clear/close/takeover/save_cookies"
        }
    }

    // ═══════════════ 附件 ═══════════════

    private class Att(val key: String, val file: File, val mime: String, val display: String)

    // 解析 att:// 参数; 失败时返回说明文字
    private fun att(context: Context, o: JSONObject): Any {
        /**
         * Returns an Att on success or a String message on failure; callers match on the type and
         * return the message unchanged.
         */
        val raw = o.optString("name").trim()
        if (raw.isEmpty()) return "请指定 name(att:// 附件)"
        val key = raw.removePrefix("att://").trim()
        val f = AttachmentStore.fileOf(context, key) ?: return "未找到附件 $raw(私有附件库中不存在)"
        /**
         * Missing or invalid metadata is tolerated, and the display name then falls back to the
         * key.
         */
        val meta = try { AttachmentStore.metaOf(context, key)?.let { JSONObject(it) } } catch (_: Exception) { null }
        val display = meta?.optString("name")?.takeIf { it.isNotBlank() } ?: key
        return Att(key, f, AttachmentStore.mimeOf(context, key), display)
    }

    /**
     * Quality 85, and NO_WRAP keeps line breaks out of the base64 embedded in the result text.
     */
    private fun jpegB64(bmp: Bitmap): String {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun imageView(context: Context, o: JSONObject): String {
        val at = when (val r = att(context, o)) { is Att -> r; else -> return r.toString() }
        val bmp: Bitmap? = when {
            at.mime.startsWith("image/") -> {
                // A bounds-only decode reads the dimensions without allocating pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(at.file.path, bounds)
                var sample = 1
                // The sample size doubles while the longest side divided by it still exceeds 3200.
                // For 8000 px: 8000 gives 2, 4000 gives 4, and decoding at 2000 is then scaled to
                // 1600. If the bounds could not be read, sample stays 1.
                while (maxOf(bounds.outWidth, bounds.outHeight) / sample > IMAGE_MAX_SIDE * 2) sample *= 2
                BitmapFactory.decodeFile(at.file.path, BitmapFactory.Options().apply { inSampleSize = sample })?.let { scaleDown(it) }
            }
            at.mime.startsWith("video/") -> {
                // Negative times are clamped to 0, and the millisecond value is multiplied by 1000
                // because getFrameAtTime takes microseconds. OPTION_CLOSEST_SYNC returns the
                // nearest sync frame, which may differ from the exact time.
                val ms = o.optLong("ms", 0L).coerceAtLeast(0L)
                val mmr = MediaMetadataRetriever()
                // The retriever is released in finally even when setDataSource fails. A failure
                // yields null, and videoFrameMc is then tried.
                val f = try {
                    mmr.setDataSource(at.file.path)
                    mmr.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                } catch (_: Exception) { null } finally { try { mmr.release() } catch (_: Exception) {} }
                (f ?: videoFrameMc(at.file, ms))?.let { scaleDown(it) }
            }
            else -> return "错误: ${at.display} 不是图片或视频附件(${at.mime}), 文本类请用 attach_read"
        }
        // Reached when a decode returned null, either for the image or for both video frame
        // attempts.
        bmp ?: return "错误: 无法解码附件 ${at.display}"
        return "[画面 ${at.display} ${bmp.width}x${bmp.height}] 已注入$FRAME${jpegB64(bmp)}"
    }

    /**
     * Keeps the aspect ratio: 4000x3000 gives s = 0.4 and a 1600x1200 bitmap.
     */
    private fun scaleDown(b: Bitmap): Bitmap {
        val side = maxOf(b.width, b.height)
        if (side <= IMAGE_MAX_SIDE) return b
        val s = IMAGE_MAX_SIDE.toFloat() / side
        // coerceAtLeast(1) keeps an extreme ratio from producing a zero dimension, so 10000x3
        // becomes 1600x1 rather than 1600x0.
        return Bitmap.createScaledBitmap(b, (b.width * s).toInt().coerceAtLeast(1), (b.height * s).toInt().coerceAtLeast(1), true)
    }

    private fun audioRead(context: Context, o: JSONObject): String {
        val at = when (val r = att(context, o)) { is Att -> r; else -> return r.toString() }
        if (!at.mime.startsWith("audio/")) return "错误: ${at.display} 不是音频附件(${at.mime})"
        // The size is checked before readBytes, so an oversized file is never loaded into memory.
        if (at.file.length() > AUDIO_MAX_BYTES) return "错误: 音频过大(${at.file.length()} 字节), 请用 file_export 导出后处理"
        val b64 = Base64.encodeToString(at.file.readBytes(), Base64.NO_WRAP)
        return "[音频 ${at.display} | ${at.mime} | ${at.file.length()} 字节] 已注入$AUDIO${at.mime};base64,$b64"
    }

    private fun pdfPage(context: Context, o: JSONObject): String {
        val at = when (val r = att(context, o)) { is Att -> r; else -> return r.toString() }
        // Accepted by mime type or by a .pdf display name, so a misreported mime still works when
        // the name ends in .pdf.
        if (at.mime != "application/pdf" && !at.display.lowercase().endsWith(".pdf")) return "错误: ${at.display} 不是 PDF 附件"
        val page = o.optInt("page", 1)
        // Only mode "text" extracts text; any other value, including a missing mode, renders an
        // image.
        if (o.optString("mode", "image").trim().lowercase() == "text") {
            if (at.file.length() > DOC_MAX_BYTES) return "错误: PDF 过大, 无法提取文字"
            // 文字层按页取 (与 DocTextExtractor 同一个 pdfbox-android)
            val (text, count) = try {
                // use closes the document on every path, including the early return for an
                // out-of-range page.
                PDDocument.load(at.file).use { d ->
                    if (page !in 1..d.numberOfPages) return "错误: 页码 $page 超出范围(共 ${d.numberOfPages} 页)"
                    // Setting the start and end page to the same value strips exactly one page,
                    // and the total page count is returned with it.
                    PDFTextStripper().apply { startPage = page; endPage = page }.getText(d).trim() to d.numberOfPages
                }
            } catch (e: Exception) { return "错误: PDF 无法读取: ${e.message}" }
            // A page without a text layer, such as a scanned page, comes back blank, so the model
            // is pointed to mode=image.
            if (text.isBlank()) return "错误: 该 PDF 第 $page 页未能提取到文字(可能是扫描件), 请改用 mode=image"
            // Output is capped at 20000 characters, and the note gives the full length.
            return "[PDF 文字 ${at.display} 第 $page/$count 页]\n" + text.take(20000) +
                if (text.length > 20000) "\n…[已截断, 共 ${text.length} 字]" else ""
        }
        // renderPdfPageJpeg takes a 0-based index and returns the bytes with the page count. Null
        // bytes with a positive count is reported as an out-of-range page, and otherwise as a
        // render failure.
        val (bytes, count) = renderPdfPageJpeg(at.file, page - 1)
        if (bytes == null) return if (count <= 0) "错误: PDF 渲染失败" else "错误: 页码 $page 超出范围(共 $count 页)"
        return "[PDF ${at.display} 第 $page/$count 页] 已注入$FRAME${Base64.encodeToString(bytes, Base64.NO_WRAP)}"
    }

    private fun attachRead(context: Context, o: JSONObject): String {
        val at = when (val r = att(context, o)) { is Att -> r; else -> return r.toString() }
        val text = attText(at) ?: return "错误: ${at.display}(${at.mime}) 不是可读文本, 请用 file_export 导出后处理"
        // offset is clamped into 0..length and limit into 1..20000. For a 20000-character text
        // with offset 0, the result reads 0-8000 and tells the model to use offset=8000 next for
        // the 12000 characters left.
        val offset = o.optInt("offset", 0).coerceIn(0, text.length)
        val limit = o.optInt("limit", 8000).coerceIn(1, 20000)
        // An offset at or past the end yields an empty body reported as fully read.
        val end = minOf(text.length, offset + limit)
        val more = if (end < text.length) " | 还有 ${text.length - end} 字, 下次 offset=$end" else " | 已读完"
        return "[${at.display} 第 $offset-$end 字 / 共 ${text.length} 字$more]\n" + text.substring(offset, end)
    }

    private fun attText(at: Att): String? {
        // Reads up to the first 8192 bytes. An empty file returns -1, which maxOf turns into an
        // empty array.
        val head = at.file.inputStream().use { s -> ByteArray(8192).let { b -> b.copyOf(maxOf(0, s.read(b))) } }
        val m = at.mime
        // Files with a blank or octet-stream mime count as text only when no NUL byte appears in
        // that head.
        val textLike = m.startsWith("text/") || m.contains("json") || m.contains("xml") || m.contains("javascript") ||
            ((m.isBlank() || m == "application/octet-stream") && head.none { it == 0.toByte() })
        // A text-like file over 8 MiB is not returned here and falls through to the archive and
        // document steps.
        if (textLike && at.file.length() <= TEXT_MAX_BYTES) return at.file.readText(Charsets.UTF_8)
        // An archive listing is tried before the 64 MiB check, so that check does not apply to it.
        DocArchiveListKt.archiveExtractFromFile(at.display, at.file)?.let { return it }
        if (at.file.length() > DOC_MAX_BYTES) return null
        // A blank extraction result becomes null, which attachRead reports as not readable.
        return DocTextExtractor.extract(at.display, at.file.readBytes())?.takeIf { it.isNotBlank() }
    }

    /**
     * Trims a leading "./" and outer slashes, so "./a/b/" gives "a/b". An empty result means the
     * top of the work directory. Any ".." segment gives null, which callers turn into an error.
     */
    private fun subDirOf(raw: String): String? {
        val d = raw.trim().removePrefix("./").trim('/')
        return if (d.split('/').any { it == ".." }) null else d
    }

    private fun fileExport(context: Context, o: JSONObject): String {
        val at = when (val r = att(context, o)) { is Att -> r; else -> return r.toString() }
        val sub = subDirOf(o.optString("dstDir")) ?: return "错误: dstDir 不能包含 .."
        if (!workDirWriteFromFile(context, at.display, at.file, sub)) return "导出失败: 无法写入工作目录"
        // The saved name is asked for again after writing, because the file may be stored under a
        // different name than the display name. If no answer comes back, the display name is used.
        val saved = workDirActualName(context, at.display, sub) ?: at.display
        return "已导出 att://${at.key} → ${WorkDir.displaySubPath(sub)}$saved (${at.file.length()} 字节)"
    }

    private fun fileRead(context: Context, o: JSONObject): String {
        val path = o.optString("path").ifBlank { o.optString("name") }.trim()
        if (path.isEmpty()) return "请指定 path(工作目录文件名或 nyral-exec:// 引用)"
        val text = if (path.startsWith(EXEC_CACHE_SCHEME)) {
            val name = path.removePrefix(EXEC_CACHE_SCHEME)
            // A '/' in the name is rejected, so the reference names a file directly inside the
            // exec cache directory.
            if (name.contains('/')) return "错误: 非法缓存引用 $path"
            val f = File(File(context.filesDir, EXEC_CACHE_DIR), name)
            if (!f.isFile) return "未找到缓存 $path(可能已过期清理, 需重跑命令)"
            f.readText()
        } else {
            val bytes = WorkDir.read(context, path) ?: return "工作目录中未找到文件 $path"
            String(bytes, Charsets.UTF_8)
        }
        // Lines are split on '\n', so a trailing newline counts as one more empty line in the
        // totals.
        val all = text.split('\n')
        val grep = o.optString("grep").trim()
        if (grep.isNotEmpty()) {
            // The context defaults to 3 and is clamped to 0..10. A negative hit count from
            // grepLines is reported as an invalid pattern.
            val (body, hits) = grepLines(text, grep, o.optInt("context", 3).coerceIn(0, 10))
            return when {
                hits < 0 -> "grep 表达式无效: $grep(请改用字面关键字)"
                hits == 0 -> "[file_read] $path 共 ${all.size} 行, 未匹配到 \"$grep\""
                else -> "[file_read] $path 共 ${all.size} 行, 命中 $hits 处\n$body"
            }
        }
        // offset is 1-based and lines is clamped to 1..1000. For 450 lines the defaults show 1-200
        // and suggest offset=201 next.
        val from = o.optInt("offset", 1).coerceAtLeast(1)
        val count = o.optInt("lines", 200).coerceIn(1, 1000)
        if (from > all.size) return "[file_read] $path 共 ${all.size} 行, offset=$from 超出范围"
        val to = minOf(all.size, from + count - 1)
        // Each line carries its 1-based number, so later offset values can be taken straight from
        // the output.
        val body = (from..to).joinToString("\n") { "$it: ${all[it - 1]}" }
        val more = if (to < all.size) " | 还有 ${all.size - to} 行, 下次 offset=${to + 1}" else ""
        return "[file_read] $path 第 $from-$to 行 / 共 ${all.size} 行$more\n$body"
    }

    private fun fileWrite(context: Context, o: JSONObject): String {
        val name = o.optString("name").trim()
        // The name must be bare; subdirectories go through subDir and its ".." check.
        if (name.isEmpty() || name.contains('/')) return "请指定 name(文件名, 不含路径; 子目录用 subDir)"
        // has() separates a missing content field from an empty one, so an empty string still
        // writes an empty file.
        if (!o.has("content")) return "请指定 content(要写入的文本)"
        val sub = subDirOf(o.optString("subDir")) ?: return "错误: subDir 不能包含 .."
        // The reported size counts UTF-8 bytes rather than characters, so "中" counts as 3 bytes.
        val bytes = o.optString("content").toByteArray(Charsets.UTF_8)
        // writeNamed returns the name actually saved, or null on failure, and that name is what
        // the reply shows.
        val saved = WorkDir.writeNamed(context, name, bytes, sub) ?: return "写入失败: 无法写入工作目录"
        return "已写入 ${WorkDir.displaySubPath(sub)}$saved (${bytes.size} 字节)"
    }
}
