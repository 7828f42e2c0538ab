/*
 * Holds a serializable set of string lists and two flags, each with a default so decoding still
 * works when fields are absent.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * When omitted, known defaults to true and all defaults to false.
 */
@Serializable data class NetCarries(
    val known: Boolean = true,
    val network: List<String> = emptyList(),
    val own: List<String> = emptyList(),
    val suffixes: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val all: Boolean = false,
)
