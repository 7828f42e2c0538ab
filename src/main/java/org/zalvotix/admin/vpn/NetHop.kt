package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** One hop of a multi-hop path. */
@Serializable
data class NetHop(val publicKey: String, val endpoint: String)
