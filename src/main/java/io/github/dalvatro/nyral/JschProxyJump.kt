/*
 * JSch Proxy that reaches the target through a jump host: it opens an SSH session to the config's
 * proxy host (with the jump host's own credentials, or the target's when the jump host has none),
 * then a direct-tcpip channel to the target, whose streams carry the target session. The jump
 * host's key is checked against the same trusted store as any other host, under the connection's
 * "host:port" id, so that trusting the connection by name (sshTrustHost) can accept it.
 */
package io.github.dalvatro.nyral

import android.content.Context
import com.jcraft.jsch.Channel
import com.jcraft.jsch.JSch
import com.jcraft.jsch.Proxy
import com.jcraft.jsch.Session
import com.jcraft.jsch.SocketFactory
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

class JschProxyJump(private val context: Context, private val cfg: SshConfigStore.SshConfig) : Proxy {
    private var jump: Session? = null
    private var channel: Channel? = null
    private var ins: InputStream? = null
    private var outs: OutputStream? = null

    override fun connect(socketFactory: SocketFactory?, host: String, port: Int, timeout: Int) {
        val j = JSch()
        j.setHostKeyRepository(PrefsHostKeyRepository(context))
        // 跳板机未单独配置凭据时沿用目标机的
        val key = cfg.proxyPrivateKey?.takeIf { it.isNotEmpty() } ?: cfg.privateKey?.takeIf { it.isNotEmpty() }
        val pass = if (cfg.proxyPrivateKey.isNullOrEmpty()) cfg.passphrase else cfg.proxyPassphrase
        if (key != null) j.addIdentity("jump_key", key.toByteArray(Charsets.UTF_8), null, pass?.toByteArray(Charsets.UTF_8))
        val s = j.getSession(cfg.proxyUser?.takeIf { it.isNotBlank() } ?: cfg.user, cfg.proxyHost, cfg.proxyPort)
        (cfg.proxyPassword?.takeIf { it.isNotEmpty() } ?: cfg.password?.takeIf { it.isNotEmpty() })?.let { s.setPassword(it) }
        s.setConfig("StrictHostKeyChecking", "yes")
        // JSch names the target itself "[host]:port" (or "host" on 22); this form is free for its jump key
        s.setHostKeyAlias("${cfg.host}:${cfg.port}")
        s.setTimeout(20000)
        s.setServerAliveInterval(30000)
        s.connect(if (timeout > 0) timeout else 15000)
        jump = s
        val ch = s.getStreamForwarder(host, port)
        // 流要在 connect 之前取
        ins = ch.inputStream
        outs = ch.outputStream
        ch.connect(if (timeout > 0) timeout else 15000)
        channel = ch
    }

    override fun getInputStream(): InputStream? = ins

    override fun getOutputStream(): OutputStream? = outs

    override fun getSocket(): Socket? = null

    override fun close() {
        try { channel?.disconnect() } catch (_: Exception) {}
        try { jump?.disconnect() } catch (_: Exception) {}
        channel = null
        jump = null
    }
}
