@file:JvmName("ApiProvidersKt")
/*
 * The provider list as ApiConfig holds it (presets first, then the user's own), for callers
 * outside ApiConfig such as VoiceConfig's key lookup.
 */
package io.github.dalvatro.nyral

/** 全部服务商(含已解密的 key)。 */
fun apiConfigProviders(): List<ApiConfig.Provider> = ApiConfig.providers()
