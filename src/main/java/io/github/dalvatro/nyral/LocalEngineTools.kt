/*
 * Tool text for the system prompt: hotToolIndex lists the built-in tools usable right now (name
 * and the first sentence of each description), leaving out the browser when no chat screen has
 * installed its bridge, ask_user when the user switched clarification off, and gen_image when no
 * image provider is enabled. shellBanPrompt states what the local shell must not be used for.
 */
package io.github.dalvatro.nyral

import android.content.Context

/** 工具索引: (名称, 一行用途)。 */
fun LocalEngine.hotToolIndex(context: Context): List<Pair<String, String>> =
    toolRegistry.filter { t ->
        when (t.name) {
            "browser" -> onOpenBrowser != null
            "ask_user" -> AskUserConfig.INSTANCE.enabled(context)
            "gen_image" -> GenConfig.enabledEntries(context).isNotEmpty()
            else -> true
        }
    }.map { it.name to it.desc.substringBefore("。") }

/** 本机 shell 的使用禁区。 */
fun LocalEngine.shellBanPrompt(): String =
    "本机 shell_run 只用于本机脚本与文件处理: 远程主机一律用 ssh_run, 网页用 web/web_save/browser, " +
        "禁止在 shell_run 里执行 ssh/scp/curl/wget 等联网命令; 禁止 rm -rf /、格式化、改写系统分区、关机重启等破坏性命令" +
        (if (ScriptEngine.isRootAvailable()) "(当前以 root 运行, 更须谨慎)" else "") + "。\n"
