@file:JvmName("ApiCurrentKt")
/*
 * Looks a provider up by id in ApiConfig's loaded list, for the capability rules in ApiCapsKt.
 */
package io.github.dalvatro.nyral

/** 按 id 取服务商；未知 id 返回 null。 */
fun apiConfigProviderById(id: String): ApiConfig.Provider? = ApiConfig.providerById(id)
