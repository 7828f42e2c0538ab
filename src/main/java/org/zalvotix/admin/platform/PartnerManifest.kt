package org.zalvotix.admin.platform

import kotlinx.serialization.Serializable

/**
 * The files manifest: which release, its checksum, and its size.
 */
@Serializable
class PartnerManifest(
    val version: String = "",
    val sha256: String = "",
    val size: Long = 0
)
