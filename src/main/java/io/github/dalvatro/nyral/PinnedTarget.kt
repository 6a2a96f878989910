/*
 * The address a web URL was checked against: scheme, host and port from the URL, and the resolved
 * IP literal (IPv6 in brackets) that pinnedClient then answers every DNS lookup with.
 */
package io.github.dalvatro.nyral

/** 已通过公网校验的目标: ipHost 为解析出的 IP 字面量(IPv6 带方括号)。 */
internal data class PinnedTarget(val scheme: String, val host: String, val port: Int, val ipHost: String)
