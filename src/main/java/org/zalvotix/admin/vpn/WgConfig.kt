package org.zalvotix.admin.vpn

/**
 * Builds the wg-quick config a device imports. `servers` and `names` map
 * server ids to the names shown in comments and messages.
 */
object WgConfig {

    /**
     * @param home server ids on the admin's home LAN. The device is probably on
     *             that LAN, so a server can be reachable two ways at once: its
     *             internet endpoint from elsewhere, its LAN address from home.
     *             For these we write the LAN one.
     * @param dns  DNS server for the device. Defaults to Mullvad's resolver when
     *             the device uses Mullvad; otherwise no DNS line is written.
     */
    fun build(
        d: VpnDevice,
        privateKey: String,
        servers: Map<String, String>,
        home: Set<String> = emptySet(),
        dns: String? = null,
    ): String = buildString {
        // Several servers may hand out the same address, so duplicates are dropped after adding
        // /32; Mullvad addresses follow as given, with no prefix added.
        val addrs = d.peers.map { "${it.address}/32" }.distinct() + listOfNotNull(d.mullvad?.address4, d.mullvad?.address6)
        append("[Interface]\n")
        append("# ZalvoTix device ${PeerChecks.oneLine(d.name)}\n")
        // Carry the device id along with the config
        d.deviceId?.let { append("# lp-device: $it\n") }
        append("PrivateKey = $privateKey\n")
        append("Address = ${addrs.joinToString(", ")}\n")
        (dns ?: d.mullvad?.dns)?.let { append("DNS = $it\n") }
        // Inherit the lowest MTU of the peers; leave it out if none set one
        d.peers.mapNotNull { it.mtu }.minOrNull()?.let { append("MTU = $it\n") }
        for (p in d.peers) {
            // Home: prefer the LAN endpoint, falling back to the internet one.
            // Elsewhere: prefer the internet endpoint, falling back to the LAN one.
            val ep = if (p.serverId in home) p.lanEndpoint ?: p.endpoint
                     else p.endpoint ?: p.lanEndpoint
            val name = servers[p.serverId] ?: p.serverId
            append("\n[Peer]\n")
            append("# ${PeerChecks.oneLine(name)}\n")
            append("PublicKey = ${p.serverPublicKey}\n")
            // With neither endpoint known, no Endpoint line is written and the device waits for
            // the server to connect first.
            if (ep != null) append("Endpoint = $ep\n")
            append("AllowedIPs = ${p.allowedIps}\n")
            append("PersistentKeepalive = ${p.keepalive}\n")
        }
        // Mullvad: one VPN-exit peer routing the whole device, appended after the
        // server peers
        d.mullvad?.let { m ->
            append("\n[Peer]\n")
            append("# Mullvad ${m.relay}\n")
            append("PublicKey = ${m.publicKey}\n")
            append("Endpoint = ${m.endpoint}\n")
            // Catch-all routes; WireGuard sends each packet to the peer with the most specific
            // matching prefix, so server subnets still reach their own peers.
            append("AllowedIPs = 0.0.0.0/0, ::/0\n")
            append("PersistentKeepalive = 25\n")
        }
    }

    /**
     * Server pairs on the same device whose routed networks overlap. The device
     * can only route one of two subnets that share addresses. Returns one
     * message per overlapping pair.
     */
    fun overlaps(d: VpnDevice, names: Map<String, String>): List<String> {
        // An unparsable AllowedIPs falls back to the peer address; if both fail, that peer is left
        // out of every comparison.
        val nets = d.peers.map { it to (Cidr.parse(it.allowedIps) ?: Cidr.parse(it.address)) }
        val out = mutableListOf<String>()
        // Starting j at i + 1 checks each pair once: three peers give (0,1), (0,2), (1,2).
        for (i in nets.indices) for (j in i + 1 until nets.size) {
            val (a, ai) = nets[i]; val (b, bi) = nets[j]
            if (ai != null && bi != null && ai.overlaps(bi)) {
                val na = names[a.serverId] ?: a.serverId
                val nb = names[b.serverId] ?: b.serverId
                out += "$na and $nb use the same private addresses ($ai), " +
                    "so the device can't tell them apart. Move one with \"security vpn " +
                    "renumber\" on that server."
            }
        }
        return out
    }
}
