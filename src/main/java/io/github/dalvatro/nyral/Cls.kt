/*
 * What StreamSanitizerClassifyKt.classify decides about the buffered text at a bracket: wait for
 * more input, pass the bracket through as plain text, or treat it as tool-call markup.
 */
package io.github.dalvatro.nyral

/** 流式净化的判定结果: 需要更多输入 / 普通文本 / 工具调用外壳。 */
enum class Cls { NEED_MORE, PLAIN, SHELL }
