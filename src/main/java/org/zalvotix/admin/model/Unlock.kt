/*
 * Serializable record of an optional alias and host, with port 2222 and user root as defaults.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class Unlock(
    val alias: String? = null,
    val host: String? = null,
    val port: Int = 2222,
    val user: String = "root",
)
