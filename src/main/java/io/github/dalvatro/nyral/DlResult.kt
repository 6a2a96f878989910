/*
 * Private immutable result record: success flag, message, retry flag, code, got/total counts
 * (total defaults to -1), stage.
 */
package io.github.dalvatro.nyral

private data class DlResult(
    val success: Boolean,
    val msg: String,
    val retryable: Boolean = false,
    val code: Int = 0,
    val got: Long = 0,
    val total: Long = -1,
    val stage: String = "",
)
