/*
 * Serializable kind and address pair; neither field has a default, so decoding fails if either key
 * is missing.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class NetObfs(val kind: String, val addr: String)
