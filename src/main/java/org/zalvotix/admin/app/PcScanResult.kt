package org.zalvotix.admin.app

/** What a scan of the PC found: servers, keys not tied to a server, and how many hosts were hashed. */
class PcScanResult(val servers: List<FoundServer>, val looseKeys: List<FoundKey>, val hashedHosts: Int,
                   val configFound: Boolean)
