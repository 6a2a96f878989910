/*
 * Stores the SSH connections as one JSON array under a single SharedPreferences key, encrypted
 * through Secrets because entries carry passwords and private keys. load decrypts and parses it; a
 * stored plain array is accepted once and rewritten encrypted. save serializes, encrypts and
 * writes, and logs a failure instead of writing the secrets in the clear.
 */
package io.github.dalvatro.nyral

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object SshConfigStore {
    private const val PREFS = "ssh_configs"
    private const val KEY = "configs_json"

    /** 一条 SSH 连接; proxy* 为跳板机, proxyHost 为空表示直连。 */
    data class SshConfig(
        val name: String,
        val host: String,
        val port: Int,
        val user: String,
        val password: String?,
        val privateKey: String?,
        val passphrase: String?,
        val proxyHost: String?,
        val proxyPort: Int,
        val proxyUser: String?,
        val proxyPassword: String?,
        val proxyPrivateKey: String?,
        val proxyPassphrase: String?,
    ) {
        val hasProxy: Boolean get() = !proxyHost.isNullOrBlank()
    }

    fun load(context: Context): List<SshConfig> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val decrypted = Secrets.decrypt(raw) ?: raw
        // 解不开的密文不当作数据; 明文数组读一次后改存密文
        val plaintext = decrypted == raw
        if (plaintext && !raw.trim().startsWith("[")) return emptyList()
        return try {
            val arr = JSONArray(decrypted)
            val list = ArrayList<SshConfig>()
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list += SshConfig(
                    o.optString("name"), o.optString("host"), o.optInt("port", 22), o.optString("user"),
                    o.str("password"), o.str("privateKey"), o.str("passphrase"),
                    o.str("proxyHost"), o.optInt("proxyPort", 22), o.str("proxyUser"),
                    o.str("proxyPassword"), o.str("proxyPrivateKey"), o.str("proxyPassphrase"),
                )
            }
            if (plaintext) runCatching { save(context, list) }
            list
        } catch (_: Exception) { emptyList() }
    }

    fun save(context: Context, configs: List<SshConfig>) {
        val arr = JSONArray()
        for (c in configs) {
            arr.put(JSONObject().apply {
                put("name", c.name); put("host", c.host); put("port", c.port); put("user", c.user)
                put("password", c.password ?: ""); put("privateKey", c.privateKey ?: ""); put("passphrase", c.passphrase ?: "")
                put("proxyHost", c.proxyHost ?: ""); put("proxyPort", c.proxyPort); put("proxyUser", c.proxyUser ?: "")
                put("proxyPassword", c.proxyPassword ?: ""); put("proxyPrivateKey", c.proxyPrivateKey ?: "")
                put("proxyPassphrase", c.proxyPassphrase ?: "")
            })
        }
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, Secrets.encrypt(arr.toString())).apply()
        }.onFailure { LogStore.e("SEC", "SshConfigStore save failed, skip disk write: ${it.message ?: it.javaClass.simpleName}") }
    }

    // 空串视为未设置
    private fun JSONObject.str(key: String): String? = optString(key, "").ifEmpty { null }
}
