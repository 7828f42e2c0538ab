package org.zalvotix.admin.ssh

/** One parsed `Host` block from `~/.ssh/config`. */
data class SshHost(
    val names: List<String>,
    val hostName: String?,
    val port: Int?,
    val user: String?,
    val identityFile: String?,
    /** Jump chain as written, e.g. `vps` or `host1,host2`; "none" counts as absent. */
    val proxyJump: String? = null,
    val knownHostsFile: String? = null,
    /** Lookup key for a shared known_hosts file when the connect name is a jump alias. */
    val hostKeyAlias: String? = null,
) {
    /**
     * Never throws for parsed hosts, because blocks without a literal name are not emitted.
     */
    val primary: String get() = names.first()
    val address: String get() = hostName ?: primary
    /**
     * A missing or non-numeric Port falls back to 22.
     */
    val sshPort: Int get() = port ?: 22
}
