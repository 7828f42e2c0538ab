package org.zalvotix.admin.storagebox

/**
 * One storagebox sub-account with its access flags and labels.
 */
data class SubAccount(
    val id: Long,
    val boxId: Long,
    val name: String,
    val username: String,
    val host: String,
    val home: String,
    val ssh: Boolean,
    val samba: Boolean,
    val webdav: Boolean,
    val external: Boolean,
    val readonly: Boolean,
    val labels: Map<String, String>,
) {
    /** True if the sub-account carries the `zalvotix` label. */
    val ours: Boolean get() = labels["zalvotix"] != null

    /**
     * Value of the `lp-server` label, or null when the sub-account has no such label.
     */
    val serverId: String? get() = labels["lp-server"]
}
