package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.SshGrant

// Trust the granted host keys for each distinct, non-blank host before the
// first SSH connection.
internal class PairHubTrustGrantedHostKeys(private val hub: PairHub, private val g: SshGrant, private val host: String, private val privateHost: String, private val port: Int) {

    suspend operator fun invoke() {
        // Blank hosts are dropped, and when host equals privateHost that host is trusted once, not
        // twice.
        listOf(host, privateHost).filter { it.isNotBlank() }.distinct()
            .forEach { hub.c.ssh.trustHostKeys(it, port, g.hostKeys) }
    }
}
