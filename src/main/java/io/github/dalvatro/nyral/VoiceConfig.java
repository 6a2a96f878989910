/*
 * Reads and writes the voice-reading settings in one private SharedPreferences file. Each getter
 * returns a fixed default when its key is absent, and each setter saves asynchronously with apply.
 * The DeepSeek key is the only value with a lookup chain: first an encrypted copy, then a stored
 * plaintext copy that is re-saved encrypted, then a matching entry from the API provider list.
 * Every call reopens the same file by name, so any Context works.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * TTS 朗读的全局配置，存在独立的 SharedPreferences（"nyral_voice"）。
 *
 * 用到的 key：
 *   enabled           是否显示朗读按钮（"开启功能"总开关，默认关）
 *   deepseek_key_enc  加密后的 DeepSeek Key
 *   deepseek_key      旧版明文 DeepSeek Key（读到后迁移为加密存储）
 *   deepseek_voice    DeepSeek 音色（默认 stella）
 *   tts_engine        朗读引擎（默认 system）
 *   tts_voice         引擎 voiceName（默认空）
 *   rate              语速（默认 1.0）
 *   read_limit        单次朗读最大字符数（默认 0）
 */
public final class VoiceConfig {
    private static final String PREF = "nyral_voice";
    public static final VoiceConfig INSTANCE = new VoiceConfig();

    private VoiceConfig() {}

    private SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    // -------- 功能开关 --------

    /** "开启功能"总开关，默认关。 */
    public final boolean enabled(Context c) { return sp(c).getBoolean("enabled", false); }
    public final void setEnabled(Context c, boolean v) {
        sp(c).edit().putBoolean("enabled", v).apply();
    }

    /** DeepSeek Key。没有加密存储时迁移旧明文，或从 deepseek 提供商取 Key 并加密保存。 */
    public final String deepseekKey(Context c) {
        // 优先用加密存储
        String enc = sp(c).getString("deepseek_key_enc", "");
        // An empty string means no encrypted key has been saved yet, so decryption is skipped.
        if (enc != null && !enc.isEmpty()) {
            String dec = KeyStoreCrypto.INSTANCE.decrypt(enc);
            // An empty decryption result counts as failure. The ciphertext is dropped so later
            // calls stop retrying it and fall through to the other sources.
            if (!dec.isEmpty()) return dec;
            // 解密失败，清除密文，下面会从明文或提供商列表重新加密
            Log.w("NyralVoice", "deepseek key decrypt failed, drop enc");
            sp(c).edit().remove("deepseek_key_enc").apply();
        }
        // 一次性迁移：旧明文
        String plain = sp(c).getString("deepseek_key", "");
        if (plain != null && !plain.isEmpty()) {
            // setDeepseekKey encrypts the value and deletes the plaintext entry in the same edit,
            // so this branch runs at most once per stored key.
            setDeepseekKey(c, plain);
            return plain;
        }
        // fallback：从提供商列表里找 DeepSeek Key
        for (ApiConfig.Provider p : ApiProvidersKt.apiConfigProviders()) {
            // Only a provider with id "deepseek", a non-blank key and a default base on
            // api.deepseek.com qualifies, and the first such entry ends the loop.
            if ("deepseek".equals(p.getId()) && !p.getKey().isBlank()
                    && p.getDefaultBase().contains("api.deepseek.com")) {
                String k = p.getKey() != null ? p.getKey() : "";
                if (k.length() > 0) setDeepseekKey(c, k);
                return k;
            }
        }
        // No source gave a key. The empty result is not saved, so the next call searches again.
        return "";
    }
    public final void setDeepseekKey(Context c, String v) {
        String enc = KeyStoreCrypto.INSTANCE.encrypt(v);
        // Writing the ciphertext and removing the old plaintext through one editor applies both
        // changes together.
        sp(c).edit().putString("deepseek_key_enc", enc).remove("deepseek_key").apply();
    }

    public final String deepseekVoice(Context c) {
        String v = sp(c).getString("deepseek_voice", "stella");
        return v != null ? v : "stella";
    }
    public final void setDeepseekVoice(Context c, String v) {
        sp(c).edit().putString("deepseek_voice", v).apply();
    }

    /** 朗读引擎，默认 "system"。 */
    public final String ttsEngine(Context c) {
        String v = sp(c).getString("tts_engine", "system");
        return v != null ? v : "system";
    }
    public final void setTtsEngine(Context c, String v) {
        sp(c).edit().putString("tts_engine", v).apply();
    }

    /** 引擎 voiceName。空=用该引擎默认 voice。 */
    public final String ttsVoice(Context c) {
        String v = sp(c).getString("tts_voice", "");
        return v != null ? v : "";
    }
    public final void setTtsVoice(Context c, String v) {
        sp(c).edit().putString("tts_voice", v).apply();
    }

    /**
     * Nothing here clamps the multiplier, so any value that was set comes back unchanged.
     */
    public final float rate(Context c) {
        return sp(c).getFloat("rate", 1.0f);
    }
    public final void setRate(Context c, float v) {
        sp(c).edit().putFloat("rate", v).apply();
    }

    public final int readLimit(Context c) {
        return sp(c).getInt("read_limit", 0);
    }
    public final void setReadLimit(Context c, int v) {
        sp(c).edit().putInt("read_limit", v).apply();
    }
}
