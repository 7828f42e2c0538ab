package org.zalvotix.admin.model

/**
 * Matches a just-connected server against one of your saved servers by
 * identity, so a known box is never duplicated.
 *
 *  1. any host public key blob overlaps a saved server's host keys;
 *  2. the remembered install id (paired serverId) matches;
 *  3. same host address (host:port), also checked against the saved
 *     server's private host.
 */
object ServerIdentity {

    /** Comparison tiers — LOWER = stronger; 0 => not the same server. */
    fun tier(
        a: Server,
        hostKeys: List<String>,
        installId: String?,
        host: String,
        port: Int,
    ): Int {
        if (keyBlobs(a.hostKeys).intersect(keyBlobs(hostKeys)).isNotEmpty()) return 1
        // The blank check stops a null installId from equalling an unpaired server's null
        // serverId.
        if (!installId.isNullOrBlank() && a.paired?.serverId == installId) return 2
        // A blank host never matches by address, and the port must equal the saved sshPort.
        if (host.trim().lowercase().isNotBlank() &&
            port == a.sshPort &&
            (addr(a.host, a.sshPort) == addr(host, port) ||
                (a.privateHost.isNotBlank() && addr(a.privateHost, a.sshPort) == addr(host, port)))
        ) return 3
        return 0
    }

    /** Symmetric: the strongest tier between two saved servers, checked in
     * EITHER direction; 0 if neither direction matches. */
    fun tier(a: Server, b: Server): Int {
        // A miss is mapped to 9 so minOf prefers any real tier. Otherwise a miss (0) would beat a
        // match. For example, aToB = 0 and bToA = 3 become 9 and 3, giving 3.
        val aToB = tier(a, b.hostKeys, b.paired?.serverId, b.host, b.sshPort).let { if (it == 0) 9 else it }
        val bToA = tier(b, a.hostKeys, a.paired?.serverId, a.host, a.sshPort).let { if (it == 0) 9 else it }
        val best = minOf(aToB, bToA)
        return if (best == 9) 0 else best
    }

    /** The strongest-tier match among candidates, or null. */
    fun find(
        candidates: List<Server>,
        hostKeys: List<String>,
        installId: String?,
        host: String,
        port: Int,
    ): Server? =
        candidates.mapNotNull { s -> tier(s, hostKeys, installId, host, port).takeIf { it > 0 }?.let { s to it } }
            .minByOrNull { it.second }
            ?.first

    /** SSH host key type and blob only (drops the trailing comment), order-insensitive. */
    fun keyBlobs(lines: List<String>): Set<String> =
        lines.mapNotNull { line ->
            val w = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // The key type may appear after leading option words. The blob is the word that
            // follows it. A type with no blob is dropped.
            val t = w.indexOfFirst { it.startsWith("ssh-") || it.startsWith("ecdsa-") || it.startsWith("sk-") }
            if (t >= 0 && t + 1 < w.size) w[t] + " " + w[t + 1] else null
        }.toSet()

    /**
     * Host case and surrounding spaces are ignored when comparing.
     */
    private fun addr(host: String, port: Int) = "${host.trim().lowercase()}:$port"
}
