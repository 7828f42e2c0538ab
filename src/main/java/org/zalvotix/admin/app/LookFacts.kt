package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Probes the addresses a server may answer on, leaving out VPN addresses, and the hosts of
 * the internet-check setting, to tell whether the server answered and whether the internet is reachable.
 */
internal class LookFacts(private val server: Server, private val hub: GetBackInHub) {

    /**
     * Returns null for the local result when no address is left to probe, so a caller can tell "no
     * answer" apart from "nothing tried".
     */
    fun facts(): BackInFacts {
        val addrs = (server.paired?.addresses ?: emptyList()).filterNot { PairHub.isVpnAddress(it) }
        val hpAddr = addrs.mapNotNull { hub.hostPort(it) }
        val hpHost = server.paired?.panelHosts.orEmpty().map { it to 443 }
        // The SSH host is probed only when the server is not paired.
        val hpSsh = server.host.takeIf { it.isNotBlank() && server.paired == null }
            ?.let { it to server.sshPort }
        // Duplicates are dropped so the same host and port is not probed twice.
        val watch = (hpAddr + hpHost + listOfNotNull(hpSsh)).distinct()
        // null when there is nothing to probe
        val localSays = if (watch.isEmpty()) null else watch.any { (h, p) ->
            runCatching { hub.c.p.net.tcpOpen(h, p, 3000) }.getOrDefault(false)
        }
        // Internet counts as reachable if any host of the internet-check setting answers; a thrown
        // error counts as unreachable.
        val internet = runCatching {
            hub.c.settings.internetCheck.mapNotNull { hub.hostPort(it) }.any { (h, p) -> hub.c.p.net.tcpOpen(h, p, 2500) }
        }.getOrDefault(false)
        return BackInFacts(localSays, internet, hub.c.p.now().toLong())
    }
}
