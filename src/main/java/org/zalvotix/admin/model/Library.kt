/*
 * Serializable root record grouping servers, provider accounts and settings, with a numeric
 * version field.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that omits one still succeeds.
 */
@Serializable
data class Library(
    val version: Int = 1,
    val servers: List<Server> = emptyList(),
    val accounts: List<ProviderAccount> = emptyList(),
    val settings: Settings = Settings(),
)
