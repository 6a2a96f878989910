/*
 * Checks that a URL's host resolves only to public addresses, and builds OkHttp clients locked to
 * the address that was checked. ssrfBlocked returns a readable reason or null, for validation.
 * pinnedClient resolves once and then replaces DNS, so a later lookup cannot swap in a different
 * address. All pinned clients come from one lazily built base client through newBuilder, so they
 * share its connection pool and dispatcher.
 */
package io.github.dalvatro.nyral

import okhttp3.Dns
import okhttp3.OkHttpClient
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Built on first use, with a 15 s connect timeout and a 30 s read timeout; pinned clients override
 * only the read timeout.
 */
private val webBaseClient: OkHttpClient by lazy {
    OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()
}

// Resolves the URL's host once; fails if any resolved address is not public.
private fun resolvePinned(url: String): PinnedTarget? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    val host = uri.host ?: return null
    val scheme = uri.scheme
    val port = uri.port.takeIf { it != -1 } ?: if (scheme.equals("https", ignoreCase = true)) 443 else 80
    // URI keeps IPv6 literals bracketed; the brackets are removed for the lookup, turning "[::1]"
    // into "::1".
    val bare = host.removePrefix("[").removeSuffix("]")
    val addrs = runCatching { InetAddress.getAllByName(bare) }.getOrNull() ?: return null
    val first = addrs.firstOrNull() ?: return null
    // Every resolved address is checked, so a host returning one public and one private address is
    // rejected.
    if (addrs.any { unsafeAddress(it) != null }) return null
    val iplit = if (first is Inet6Address) "[${first.hostAddress}]" else first.hostAddress
    return PinnedTarget(scheme, host, port, iplit)
}

// Client whose DNS always answers with the checked address; redirects are not followed.
internal fun pinnedClient(url: String, timeoutMs: Int = 30000): OkHttpClient? {
    val target = resolvePinned(url) ?: return null
    // ipHost is an IP literal, so getByName parses it with no network lookup.
    val resolved = runCatching { InetAddress.getByName(target.ipHost.removePrefix("[").removeSuffix("]")) }.getOrNull() ?: return null
    return webBaseClient.newBuilder().dns(object : Dns {
        // Ignores the hostname and always returns the checked address; the URL host is still used
        // for the Host header and TLS.
        override fun lookup(hostname: String): List<InetAddress> = listOf(resolved)
    }).readTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS).followRedirects(false).build()
}

internal fun ssrfBlocked(url: String): String? {
    if (!url.startsWith("http://") && !url.startsWith("https://")) return "URL必须以http://或https://开头"
    val host = runCatching { URI(url).host }.getOrNull() ?: return "无法解析URL中的host"
    val bare = host.removePrefix("[").removeSuffix("]")
    // A failed lookup blocks the URL rather than letting it through.
    val addrs = try { InetAddress.getAllByName(bare) } catch (e: Exception) { return "DNS解析失败, 已拦截: ${e.message}" }
    // The first unsafe address found decides the message, which names its category and the
    // host-to-address mapping.
    for (addr in addrs) { val r = unsafeAddress(addr) ?: continue; return "不允许访问${r} (${host} → ${addr.hostAddress})" }
    return null
}

/**
 * Lets web and web_save reach loopback addresses (stand-ins on 127.0.0.1 in tests); off by
 * default, and every other refusal stays in force.
 */
@Volatile var webAllowLoopback = false

private fun unsafeAddress(addr: InetAddress): String? {
    // The Java flags cover loopback, link-local, the wildcard address and site-local ranges (for
    // IPv4: 10/8, 172.16/12, 192.168/16).
    if (addr.isLoopbackAddress && !webAllowLoopback) return "回环地址"; if (addr.isLinkLocalAddress) return "链路本地地址"; if (addr.isAnyLocalAddress) return "任意地址"; if (addr.isSiteLocalAddress) return "站点本地地址"
    val b = addr.address
    // 0.0.0.0/8 and 100.64.0.0/10 (shared carrier range)
    if (b.size == 4) { val b0 = b[0].toInt() and 0xff; val b1 = b[1].toInt() and 0xff; if (b0 == 0) return "零网络地址"; if (b0 == 100 && b1 in 64..127) return "运营商共享地址" }
    // 64:ff9b::/96 (NAT64) and 2002::/16 (6to4) embed an IPv4 address, which is checked in turn
    if (b.size == 16 && b[0].toInt() == 0 && b[1].toInt() == 0x64 && (b[2].toInt() and 0xff) == 0xff && (b[3].toInt() and 0xff) == 0x9b && (4..11).all { b[it].toInt() == 0 }) return unsafeAddress(InetAddress.getByAddress(b.copyOfRange(12, 16)))
    if (b.size == 16 && b[0].toInt() == 0x20 && b[1].toInt() == 0x02) return unsafeAddress(InetAddress.getByAddress(b.copyOfRange(2, 6)))
    // fc00::/7 unique local addresses
    if (addr is Inet6Address) { val b0 = addr.address[0].toInt() and 0xfe; if (b0 == 0xfc) return "IPv6 ULA地址" }
    return null
}
