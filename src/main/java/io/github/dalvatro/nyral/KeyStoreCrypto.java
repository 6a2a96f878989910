/*
 * Encrypts and decrypts text with AES-GCM, using a 256-bit key that secretKey fetches from the
 * Android Keystore or creates there on first use. encrypt stores the cipher's IV in front of the
 * ciphertext and tag, then Base64-encodes the result. decrypt splits the first 12 bytes off as the
 * IV. Every failure is logged and turned into "", so callers cannot tell an empty input apart from
 * an error.
 */
package io.github.dalvatro.nyral;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** 文本的静态加密（AES-GCM，密钥置于 Android Keystore）。密文格式为
 *  base64(iv ‖ ciphertext ‖ tag)；Keystore 不可用或出错时返回 ""。 */
public final class KeyStoreCrypto {

    private static final String TAG = "NyralCrypto";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "nyral_secret_v1";
    /**
     * Must match the IV length the cipher generates in encrypt, because decrypt reads exactly this
     * many leading bytes as the IV.
     */
    private static final int IV_LEN = 12;
    public static final KeyStoreCrypto INSTANCE = new KeyStoreCrypto();

    private KeyStoreCrypto() {}

    private static SecretKey secretKey() {
        try {
            var ks = KeyStore.getInstance(ANDROID_KEYSTORE);
            // The keystore has to be loaded before getEntry can be called, and AndroidKeyStore
            // takes a null parameter.
            ks.load(null);
            var entry = ks.getEntry(ALIAS, null);
            if (entry instanceof KeyStore.SecretKeyEntry se && se.getSecretKey() != null) {
                return se.getSecretKey();
            }
            // 首次使用：在 Keystore 内生成密钥。
            var gen = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            // The key is restricted to encryption and decryption in GCM mode with no padding,
            // matching the AES/GCM/NoPadding transformation used below.
            gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build());
            return gen.generateKey();
        } catch (Exception e) {
            Log.e(TAG, "key: " + e.getMessage());
            return null;
        }
    }

    /** 返回 base64(iv ‖ ciphertext ‖ tag)。Keystore 不可用时返回 ""。 */
    public final String encrypt(String plain) {
        // Empty input is never encrypted, so decrypt("") returning "" keeps the round trip
        // consistent.
        if (plain.isEmpty()) return "";
        try {
            var key = secretKey();
            if (key == null) return "";
            var c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the provider generates a new one on each call. The same
            // plaintext therefore encrypts to different output each time.
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = c.getIV();
            // In GCM, doFinal appends the 16-byte tag to the ciphertext, so ct is the input length
            // plus 16.
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] blob = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(ct, 0, blob, iv.length, ct.length);
            return Base64.encodeToString(blob, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "encrypt: " + e.getMessage());
            return "";
        }
    }

    /** 解密。密钥不可用 / 密文损坏 → 返回 ""（不抛）。 */
    public final String decrypt(String enc) {
        if (enc.isEmpty()) return "";
        try {
            var key = secretKey();
            if (key == null) return "";
            byte[] blob = Base64.decode(enc, Base64.NO_WRAP);
            // A blob of 12 bytes or fewer has no ciphertext after the IV and returns "" without
            // calling the cipher.
            if (blob.length <= IV_LEN) return "";
            var c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, blob, 0, IV_LEN));
            // A wrong key or altered data makes doFinal throw on tag verification, and the catch
            // turns that into "".
            byte[] pt = c.doFinal(blob, IV_LEN, blob.length - IV_LEN);
            return new String(pt, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decrypt: " + e.getMessage());
            return "";
        }
    }
}
