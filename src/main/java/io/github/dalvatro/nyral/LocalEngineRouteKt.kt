@file:JvmName("LocalEngineRouteKt")
package io.github.dalvatro.nyral

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registry tools come first and MCP entries are appended after them, each converted from a (name,
 * description, schema) triple; duplicates between the two are not removed.
 */
internal fun LocalEngine.toolList(): List<LocalEngine.ToolSpec> =
    toolRegistry + McpClientManager.specEntries().map { (name, description, schema) ->
        LocalEngine.ToolSpec(name, description, schema)
    }

internal fun LocalEngine.normalizeArgs(name: String, argRaw: String): String =
    ToolExecutor.normalizeArgs(name, argRaw)

/**
 * Only leading and trailing underscores are stripped, so "__shell_run_" becomes "shell_run" and
 * inner underscores stay.
 */
internal fun LocalEngine.normalizeToolName(name: String): String = name.trim('_')

/**
 * MCP 索引拼接: 无 MCP 工具时返回 "", 否则产出服务概览(非空时) + 工具索引行.
 */
internal fun LocalEngine.buildMcpIndex(): String {
    // The early return means no header at all is emitted when there are no MCP tools, so the
    // caller can concatenate the result unconditionally.
    if (!McpClientManager.hasTools()) return ""
    val overview = McpClientManager.serverOverview().joinToString("; ")
    // Each pair becomes a line indented two spaces under the header, e.g. ("svc_read", "reads")
    // gives "  - svc_read: reads".
    val lines = McpClientManager.indexLines().joinToString("\n") { (name, desc) -> "  - $name: $desc" }
    return buildString {
        append("\n◆ MCP 外部工具(来自配置的 MCP 服务, 前缀即服务名, 多服务请按名称区分):\n")
        // joinToString on an empty overview list yields "", which skips the overview line.
        if (overview.isNotEmpty()) append("  服务概览: ").append(overview).append("\n")
        append(lines).append("\n")
    }
}

/**
 * Always returns a JSONArray of exactly two objects, system then user; every optional text
 * argument is included only when it is non-blank.
 */
internal fun LocalEngine.buildRouteMessages(
    context: Context, history: String,
    attachments: List<LocalEngine.Attachment> = emptyList(),
    preface: String? = null,
    postscript: String? = null,
    standingText: String? = null,
): JSONArray {
    // Each SSH config becomes "- name: user@host:port", plus a jump-host suffix when hasProxy is
    // true. A blank result is replaced by a placeholder hint; otherwise a leading newline is added
    // so the list starts below the "可用SSH连接:" label.
    val ssh = SshConfigStore.load(context).joinToString("\n") {
        "- ${it.name}: ${it.user}@${it.host}:${it.port}" +
            if (it.hasProxy) " (经跳板 ${it.proxyHost}:${it.proxyPort})" else ""
    }.let { if (it.isBlank()) "无(可在SSH配置中添加)" else "\n$it" }
    // thinking=off: 禁止输出思考; 否则要求思考逐行以『思考:』标记, 与正文分离.
    val thinkOff = ApiConfig.thinkingEffortOf(ApiConfig.providerId()) == "off"
    val formatRule = if (!thinkOff)
        "输出格式约定(重要):\n1. 思考过程必须逐行以『思考:』开头输出, 严禁把思考文本直接输出到正文(未标记『思考:』的内容会原样展示给用户, 思考泄漏=严重错误); 若不想思考可省略, 直接输出正文;\n" +
            "2. 需要调用工具时, 使用系统提供的原生函数调用(function calling), 结构化的工具名与参数;\n" +
            "3. 思考结束要回答时, 直接输出正文(可用『答案:』开头), 不要写『TOOL:』。\n" +
            "收到工具结果后可继续思考或直接回答。一次(轮)可并行发起多个工具。"
    else
        "输出格式约定(重要):\n" +
            "1. 直接回答, 禁止输出『思考:』前缀或任何思考过程;\n" +
            "2. 需要调用工具时, 由系统提供的原生函数调用(function calling)发起, 无需手写『TOOL:』;\n" +
            "3. 需要正式回答时, 直接输出正文, 不要前缀。\n" +
            "收到工具结果后可继续发起函数调用或直接回答。一次(轮)可并行发起多个工具。"
    // ◆ 人设: 置于 system 消息最前.
    val aiName = PersonaConfig.aiName()
    val persona = PersonaConfig.aiPersona()
    // Initializes UserConfig with the context before userName and userHobby are read below.
    UserConfig.INSTANCE.init(context)
    val personaBlock = buildString {
        append("【人设设定·必须严格遵守, 优先于其他一切文本约定】\n")
        append("你的名字是").append(aiName).append("。")
        // An empty persona falls back to a generic concise-assistant instruction that still uses
        // aiName.
        if (persona.isNotEmpty()) {
            append("\n").append(persona)
        } else {
            // 无人设时的兜底指令
            append("\n你是一个智能 AI 助手, 名叫").append(aiName).append(", 回答干练、简洁、直接。")
        }
        append("\n请在每一轮回复中都切实遵守上述人设: 以该身份的口吻与行为方式回应, 不要脱离设定, 也不要复述本设定本身。\n\n")
    }
    // ◆ 用户档案: 放在人设之后、任务段之前, 仅作背景参考; 姓名与爱好都为空时省略整块.
    val userName = UserConfig.INSTANCE.userName()
    val userHobby = UserConfig.INSTANCE.userHobby()
    // The whole block is "" when both fields are blank; otherwise each field line is written only
    // if that field is non-blank.
    val userBlock = if (userName.isBlank() && userHobby.isBlank()) "" else buildString {
        append("\n【用户档案】你的对话对象的基本信息(仅作背景参考, 平时无需复述):\n")
        if (userName.isNotBlank()) append("- 名字: ").append(userName).append("\n")
        if (userHobby.isNotBlank()) append("- 爱好: ").append(userHobby).append("\n")
    }
    // chatPlainText picks the rule that forbids Markdown; otherwise Markdown and tables are
    // encouraged.
    val markdownRule = if (ModeConfig.chatPlainText())
        "\n当前为聊天模式: 一律用纯文本自然语言回答, 禁止输出任何 Markdown 标记(如 # 标题、**加粗**、`代码`、- 列表、[链接](url)、表格等), 直接输出正文。"
    else
        "\n回答时鼓励使用 Markdown(如 # 标题、- 列表、`代码`、代码块、表格等)增强可读性; 涉及对比或数据时优先用表格呈现。"
    // 视频描述规则: 仅当有未入库的视频附件、当前模型带 video 能力且未被关闭直发时追加.
    val videoRule = if (attachments.any { it.mime.startsWith("video/") && !it.stored } &&
        ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "video") &&
        videoDirectDisabledKey != ApiConfig.providerId() + "|" + ApiConfig.model()
    )
        "\n【视频描述规则(重要)】当需要描述视频内容时:\n" +
            "1. 必须按时间顺序描述: 明确指出各时间点/时间段的画面内容与光线/色彩差异;\n" +
            "2. 禁止用开头画面代表整个视频; 下“全程/整段/整体如何”结论前, 必须先确认视频实际内容;\n" +
            "3. 若视频前后差异明显(明暗、饱和度、内容变化等), 必须如实指出前后反差, 严禁说“全程一样”;\n" +
            "4. 视频整体判断必须基于完整观察, 而不是只看其中某个片段。\n"
    else ""
    // Hot-tool pairs are formatted as "- name: desc" without the two-space indent used for MCP
    // lines.
    val toolIndex = hotToolIndex(context).joinToString("\n") { (name, desc) -> "- $name: $desc" }
    val mcpIndex = buildMcpIndex()
    val shellBan = shellBanPrompt()
    // Preface and postscript get a trailing newline, and standing text is wrapped in newlines; a
    // null or blank value contributes "".
    val prefacePrefix = if (preface.isNullOrBlank()) "" else preface + "\n"
    val postscriptSuffix = if (postscript.isNullOrBlank()) "" else postscript + "\n"
    val standingBlock = if (standingText.isNullOrBlank()) "" else "\n" + standingText + "\n"
    val baseline = "根据用户需求选择工具。工具清单(名称+用途):\n" +
        (if (toolIndex.isEmpty()) "" else toolIndex + "\n") +
        "注: 回调列表仅常驻常用工具; 想用索引中未列出的工具时, 先调 tool_detail(name) 获取规格并激活, 激活后即可直接调用。\n" +
        mcpIndex +
        "\n可用SSH连接:$ssh" +
        "\n调用方式: 使用系统提供的 function calling 原生工具调用(工具名与 JSON 参数已由系统给出 schema), 一次(轮)可并行发起多个工具; 不要自己发明不存在的工具名。\n" +
        shellBan +
        "记忆使用: 若所需信息可能来自与此用户过去的对话且当前上下文未提及, 应调用 memory_search 查证后再回答; 工具调用过程中拿不准时也先查记忆再作答。\n"
    // 人设最前 + 用户档案 + 任务段 + 调用方附加文本 + 格式约定 + 回答样式 + 视频规则.
    val systemText = personaBlock + userBlock + baseline +
        prefacePrefix + postscriptSuffix + standingBlock + formatRule + markdownRule + videoRule
    // The same system message object is used by both return paths below.
    val systemMessage = JSONObject()
        .put("role", "system")
        .put("content", systemText)
    // 无附件: 纯文本消息
    if (attachments.isEmpty()) return JSONArray().put(systemMessage).put(JSONObject().put("role", "user").put("content", history))
    // 有附件: 多模态 content 数组; 私有库(stored)附件只注入 att:// 引用元信息, 字节不发送.
    val partsArr = JSONArray().put(JSONObject().put("type", "text").put("text", history))
    // Branches are tested in order, image, audio and video by mime prefix, before the generic
    // stored check. Stored media therefore get media-specific text, and the `a.stored` branch only
    // handles other types.
    for (a in attachments) {
        when {
            a.mime.startsWith("image/") -> {
                if (a.stored) {
                    // A failed metadata lookup or JSON parse yields null meta, so the size label
                    // becomes "0B" and the display name falls back to a.name.
                    val meta = try {
                        AttachmentStore.metaOf(context, a.name)?.let { JSONObject(it) }
                    } catch (e: Exception) {
                        null
                    }
                    // For example, a stored size of 2048 gives "2.0KB".
                    val sizeLabel = (meta?.optLong("size", 0L) ?: 0L).sizeLabel()
                    val displayName = meta?.optString("name")?.takeIf { it.isNotBlank() } ?: a.name
                    partsArr.put(
                        JSONObject().put("type", "text").put(
                            "text",
                            "[图片附件 $displayName | ${a.mime} | $sizeLabel | 已落私有附件库 att://${a.name} | " +
                                "图片字节未发送, 需看图片时调 image_view(name=\"att://${a.name}\") 注入查看]"
                        )
                    )
                } else {
                    // An unstored image is inlined as a data URL built from its mime and base64
                    // bytes.
                    partsArr.put(
                        JSONObject().put("type", "image_url").put(
                            "image_url",
                            JSONObject().put("url", "data:${a.mime};base64,${a.base64}")
                        )
                    )
                }
            }
            // Audio has three outcomes: stored gives a text reference with duration, a disabled
            // provider|model pair gives a text reference, and anything else is sent inline as
            // input_audio.
            a.mime.startsWith("audio/") -> {
                if (a.stored) {
                    val meta = try {
                        AttachmentStore.metaOf(context, a.name)?.let { JSONObject(it) }
                    } catch (e: Exception) {
                        null
                    }
                    val duration = meta?.optLong("durationSec", 0L) ?: 0L
                    val sizeLabel = (meta?.optLong("size", 0L) ?: 0L).sizeLabel()
                    val displayName = meta?.optString("name")?.takeIf { it.isNotBlank() } ?: a.name
                    partsArr.put(
                        JSONObject().put("type", "text").put(
                            "text",
                            "[音频附件 $displayName | ${a.mime} | $sizeLabel | 时长约${duration}s | 已落私有附件库 att://${a.name} | " +
                                "音频字节未发送: 支持音频输入的模型可调 audio_read(name=\"att://${a.name}\") 注入听取; " +
                                "否则调 file_export(name=\"att://${a.name}\") 导出到公共工作目录]"
                        )
                    )
                } else if (audioDirectDisabledKey == ApiConfig.providerId() + "|" + ApiConfig.model()) {
                    // 音频直发已被服务端拒绝: 改为文本引用
                    partsArr.put(
                        JSONObject().put("type", "text").put(
                            "text",
                            "[音频附件 ${a.name} | 已落私有附件库 att://${a.name} | " +
                                "音频直发被服务端拒绝, 支持音频输入的模型可调 audio_read(name=\"att://${a.name}\") 注入听取]"
                        )
                    )
                } else {
                    // mime 归一化为 input_audio 的 mime 与 format
                    val (audioMime, format) = when {
                        // Aliases are collapsed to one mime and format, e.g. "audio/x-wav" gives
                        // ("audio/wav", "wav") and "audio/opus" gives ("audio/ogg", "ogg"). An
                        // unlisted type keeps its mime, and the format is the subtype with any "+"
                        // or ";" suffix removed, e.g. "audio/aac;rate=44100" gives "aac".
                        a.mime.startsWith("audio/wav") || a.mime.startsWith("audio/x-wav") ||
                            a.mime.startsWith("audio/wave") -> "audio/wav" to "wav"
                        a.mime.startsWith("audio/mpeg") || a.mime.startsWith("audio/mp3") -> "audio/mpeg" to "mp3"
                        a.mime.startsWith("audio/mp4") || a.mime.startsWith("audio/x-m4a") ||
                            a.mime.startsWith("audio/m4a") -> "audio/mp4" to "m4a"
                        a.mime.startsWith("audio/flac") || a.mime.startsWith("audio/x-flac") -> "audio/flac" to "flac"
                        a.mime.startsWith("audio/ogg") || a.mime.startsWith("audio/opus") -> "audio/ogg" to "ogg"
                        else -> a.mime to a.mime.removePrefix("audio/").substringBefore("+").substringBefore(";")
                    }
                    // The data field carries a full data URL rather than bare base64, alongside
                    // the normalized format.
                    partsArr.put(
                        JSONObject().put("type", "input_audio").put(
                            "input_audio",
                            JSONObject().put("data", "data:$audioMime;base64,${a.base64}").put("format", format)
                        )
                    )
                }
            }
            // An unstored video is sent inline only under the same capability and disabled-key
            // test that adds videoRule, so the video description rule appears exactly when some
            // video is sent directly.
            a.mime.startsWith("video/") -> {
                if (a.stored) {
                    val meta = try {
                        AttachmentStore.metaOf(context, a.name)?.let { JSONObject(it) }
                    } catch (e: Exception) {
                        null
                    }
                    val duration = meta?.optLong("durationSec", 0L) ?: 0L
                    val sizeLabel = (meta?.optLong("size", 0L) ?: 0L).sizeLabel()
                    val displayName = meta?.optString("name")?.takeIf { it.isNotBlank() } ?: a.name
                    partsArr.put(
                        JSONObject().put("type", "text").put(
                            "text",
                            "[视频附件 $displayName | ${a.mime} | $sizeLabel | 时长约${duration}s | 已落私有附件库 att://${a.name} | " +
                                "视频字节未发送, 需处理时调 file_export(name=\"att://${a.name}\") 导出到公共工作目录]"
                        )
                    )
                } else {
                    val modelHasCap = ApiConfig.modelHasCap(ApiConfig.providerId(), ApiConfig.model(), "video")
                    val disabled = videoDirectDisabledKey == ApiConfig.providerId() + "|" + ApiConfig.model()
                    // When sending inline, a text hint part is placed before the video_url part,
                    // and fps 2 and media_resolution "default" are set on the part object itself.
                    if (modelHasCap && !disabled) {
                        partsArr.put(
                            JSONObject().put("type", "text").put(
                                "text",
                                "[视频附件 ${a.name} | 已落私有附件库 att://${a.name} | " +
                                    "已直发原视频可直接观看, 描述视频直接基于你看到的画面即可, " +
                                    "禁止多余工具调用(仅当用户明确要求特定时间点特写画面时才调 file_export(name=\"att://${a.name}\") 导出]"
                            )
                        )
                        val videoUrl = JSONObject().put("url", "data:${a.mime};base64,${a.base64}")
                        partsArr.put(
                            JSONObject().put("type", "video_url").put("video_url", videoUrl).put("fps", 2)
                                .put("media_resolution", "default")
                        )
                    } else {
                        // Without video capability, or when the pair is disabled, only a text
                        // reference is added and the bytes are not sent.
                        partsArr.put(
                            JSONObject().put("type", "text").put(
                                "text",
                                "[视频附件 ${a.name} | 已落私有附件库 att://${a.name} | " +
                                    "视频字节未直发, 需处理时调 file_export(name=\"att://${a.name}\") 导出]"
                            )
                        )
                    }
                }
            }
            // Stored non-media files are described with hints to read them in chunks via
            // attach_read or to export them via file_export.
            a.stored -> {
                val meta = try {
                    AttachmentStore.metaOf(context, a.name)?.let { JSONObject(it) }
                } catch (e: Exception) {
                    null
                }
                val sizeLabel = (meta?.optLong("size", 0L) ?: 0L).sizeLabel()
                val displayName = meta?.optString("name")?.takeIf { it.isNotBlank() } ?: a.name
                partsArr.put(
                    JSONObject().put("type", "text").put(
                        "text",
                        "[文件附件 $displayName | ${a.mime} | $sizeLabel | 已落私有附件库 att://${a.name} | " +
                            "需读内容调 attach_read(name=\"att://${a.name}\", offset, limit) 分块读取(限 UTF-8 文本), " +
                            "或调 file_export(name=\"att://${a.name}\") 导出到公共工作目录后用 workdir 工具处理]"
                    )
                )
            }
            else -> {
                // An unstored non-media attachment adds a part only when its text is null or
                // blank; a non-blank text adds nothing here.
                val text = a.text
                if (text.isNullOrBlank()) {
                    partsArr.put(JSONObject().put("type", "text").put("text", "[附件 ${a.name} 无法解析文本内容]"))
                }
            }
        }
    }
    // 没有任何附件块并入时: 仍发纯文本 content.
    val userMsg = if (partsArr.length() == 1)
        // A length of 1 means only the history text part was added, so plain string content is
        // sent, e.g. when every attachment had non-blank text.
        JSONObject().put("role", "user").put("content", history)
    else
        JSONObject().put("role", "user").put("content", partsArr)
    // Same shape as the no-attachment path: the system message first, then the user message.
    return JSONArray().put(systemMessage).put(userMsg)
}

// 字节数转 B/KB/MB 展示文本(保留一位小数).
private fun Long.sizeLabel(): String = when {
    // 1048576 is 1024 × 1024. For example, 1572864 gives "1.5MB", 1536 gives "1.5KB" and 500 gives
    // "500B". Locale.US keeps "." as the decimal separator.
    this >= 1048576L -> String.format(Locale.US, "%.1fMB", this / 1024.0 / 1024.0)
    this >= 1024L -> String.format(Locale.US, "%.1fKB", this / 1024.0)
    else -> "${this}B"
}
