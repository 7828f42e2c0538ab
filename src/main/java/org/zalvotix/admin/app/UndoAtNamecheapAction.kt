package org.zalvotix.admin.app

import kotlinx.coroutines.withContext

import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.ZoneBackup

// Puts the name servers back at Namecheap from the saved backup, not the current setup, and
// only reports success once Namecheap really shows them afterwards.
internal class UndoAtNamecheapAction(
    private val b: ZoneBackup,
    private val hub: DomainsHub,
    private val d: String,
    private val m: DnsMoveState,
    private val nc: NamecheapHost,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            // A missing or empty "nsServers" gives an empty list; "a,,b" gives [a, b].
            val servers = (b.extras["nsServers"] ?: "").split(',').filter { it.isNotBlank() }
            // Namecheap's own name servers were in use, or none were saved: go back to its defaults.
            val own = b.extras["nsUsingOurDns"] == "true" || servers.isEmpty()
            // Both calls run on hub.c.p.io, and the state is read only after the change is sent.
            val now = withContext(hub.c.p.io) {
                if (own) nc.setDefaultNameservers(d) else nc.setNameservers(d, servers)
                nc.nameserverState(d)
            }
            // Compare what Namecheap now reports with what was asked for.
            val shipped = when {
                own -> now.usingOurDns
                // Names match case-insensitively but in order, so [A, B] against [b, a] counts as
                // not shipped.
                !now.usingOurDns -> now.servers.map { it.lowercase() } ==
                    servers.map { it.lowercase() }
                else -> false
            }
            // An existing entry in hub.moves wins over m. Only a checked revert clears
            // registrarDone, and the message is cleared either way.
            hub.moves[d] = (hub.moves[d] ?: m).copy(
                registrarDone = if (shipped) false else (hub.moves[d] ?: m).registrarDone,
                registrarMessage = when {
                    shipped ->
                        "Put back at Namecheap as they were (checked): " +
                            (if (own) "Namecheap's own name servers" else servers.joinToString(", ")) + "."
                    else ->
                        "Namecheap accepted the change but still shows " +
                            (if (now.usingOurDns) "its own" else now.servers.joinToString(", ")) +
                            " name servers. Look at the domain in your Namecheap account."
                },
                message = "",
            )
        } catch (e: DnsException) {
            // Namecheap's own refusal message is kept; any other failure reads as unreachable.
            hub.fail(d, e.message ?: "Namecheap would not change them.")
        } catch (e: Exception) {
            hub.fail(d, "Couldn't reach Namecheap.")
        }
    }
}
