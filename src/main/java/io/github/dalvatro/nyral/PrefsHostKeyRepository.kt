/*
 * JSch host-key store over the "ssh_known_hosts" preferences: the "trusted" string set holds
 * entries "<host id> <fingerprint>", written by SshConnKt.sshTrustHost. A key that is not trusted
 * is left pending in SshTools, so that the user can confirm it and retry, and the connection fails
 * with an "UnknownHostKey" error carrying the fingerprint; a host whose stored fingerprint differs
 * is reported as changed. Keys are never added here without that confirmation.
 */
package io.github.dalvatro.nyral

import android.content.Context
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.UserInfo

class PrefsHostKeyRepository(context: Context) : HostKeyRepository {
    private val prefs = context.applicationContext.getSharedPreferences("ssh_known_hosts", Context.MODE_PRIVATE)

    private fun trusted(): List<Pair<String, String>> =
        (prefs.getStringSet("trusted", emptySet()) ?: emptySet()).mapNotNull { e ->
            val i = e.lastIndexOf(' ')
            if (i <= 0) null else e.substring(0, i) to e.substring(i + 1)
        }

    override fun check(host: String, key: ByteArray): Int {
        val hk = try { HostKey(host, key) } catch (_: Exception) { return HostKeyRepository.NOT_INCLUDED }
        val fp = hk.getFingerPrint(JSch())
        val known = trusted().filter { it.first == host }
        if (known.any { it.second == fp }) return HostKeyRepository.OK
        // 未信任(或指纹变了): 记为待确认, 由用户确认后 sshTrustHost 写入
        SshTools.INSTANCE.`setPendingHostKey$app_release`(Pair(host, hk))
        if (known.isNotEmpty()) return HostKeyRepository.CHANGED
        // 以 "UnknownHostKey" 报出, runOn 据此给出带指纹的信任提示(JSch 在 yes 模式下只报 reject HostKey)
        throw JSchException("UnknownHostKey: $host. ${hk.type} key fingerprint is $fp")
    }

    // 信任只经 sshTrustHost 写入, JSch 的自动添加不生效
    override fun add(hostkey: HostKey, ui: UserInfo?) {}

    override fun remove(host: String, type: String?) {}

    override fun remove(host: String, type: String?, key: ByteArray?) {}

    override fun getKnownHostsRepositoryID(): String = "nyral-prefs"

    override fun getHostKey(): Array<HostKey> = emptyArray()

    override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
}
