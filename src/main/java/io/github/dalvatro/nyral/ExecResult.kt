package io.github.dalvatro.nyral

/** 命令执行结果 */
data class ExecResult(
    val text: String,
    val exit: Int,
    val durMs: Long,
    val outBytes: Int,
    val errBytes: Int,
    val timedOut: Boolean = false,
    val cause: String = "",
)
