package org.zalvotix.admin.app

/** One managed network, as a row in the list. */
class NetRow(
    val id: String,
    val kind: NetKind,
    val title: String,
    /** The server this row belongs to, if any. */
    val serverId: String?,
    val range: String,
    val endpoint: String?,
    val address: String,
    val full: Boolean,
    val source: String,
    val dnsServer: String?,
    val peerName: String? = null,
) {
    /**
     * True for any row that has a server id, whatever its kind.
     */
    val ofServer get() = serverId != null
}
