/*
 * Encrypts stored secrets (API keys, MCP server lists, site cookies) with the Android Keystore key
 * that KeyStoreCrypto manages, and marks the result with a prefix. decrypt returns null for text
 * without the prefix, so callers can tell plain stored data (which they then re-save encrypted)
 * from ciphertext. Failures are never turned into "": encrypt throws, and decrypt returns null,
 * which callers treat like data they cannot use.
 */
package io.github.dalvatro.nyral

/** 密文加解密：encrypt 失败抛异常，decrypt 对非密文或解密失败返回 null。 */
object Secrets {
    private const val PREFIX = "ks1:"

    /** 空串原样返回；Keystore 不可用时抛 IllegalStateException。 */
    fun encrypt(plain: String): String {
        if (plain.isEmpty()) return ""
        val enc = KeyStoreCrypto.INSTANCE.encrypt(plain)
        // KeyStoreCrypto reports every failure as "", and a non-empty input never encrypts to "".
        if (enc.isEmpty()) throw IllegalStateException("密钥库加密失败")
        return PREFIX + enc
    }

    /** 非本类密文 → null(未加密)；密文解不开 → null。 */
    fun decrypt(stored: String): String? {
        if (!stored.startsWith(PREFIX)) return null
        val dec = KeyStoreCrypto.INSTANCE.decrypt(stored.substring(PREFIX.length))
        return dec.ifEmpty { null }
    }
}
