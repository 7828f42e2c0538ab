package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Domains reachable through linked DNS provider keys: the zone inventory per
 * provider, live facts per zone, zone moves, and the late-linking flow that
 * runs once a key gets linked.
 */
class DomainsHub internal constructor(
    internal val controller: Controller,
) {
    // A failed zone read is remembered per provider.
    val inventoryErrors = mutableStateMapOf<String, String>()

    // Live facts per zone, kept apart from the cached inventory records.
    val live = mutableStateMapOf<String, LiveFacts>()

    /**
     * Safe late-linking: re-read the provider's zones, point the discovered zones
     * at the serving host, run a wanted-records check on the server(s) that serve
     * them, and apply the wanted records where the DNS records step runs on its own.
     */
    fun afterLink(id: String) {
        controller.scope.launch {
            val name = controller.providers.displayName(id)
            try {
                linking[id] = "Reading your web addresses at $name…"
                host(id)?.let { readInventory(id, it) }

                // A move waiting for a key resumes once a key on its provider gets linked.
                val base = ProviderCatalogue.baseId(id)
                // Iterates over a copy, so starting or reviewing a move can't disturb this loop.
                for ((d, m) in moves.toList()) {
                    // Compared by base id, so a key on any variant of the move's source provider
                    // resumes it.
                    if (m.phase == MovePhase.NEEDS_LINK && m.copyFrom?.let { s -> ProviderCatalogue.baseId(s) } == base) {
                        if (m.zoneReady) reviewRecords(d, m.hostId) else startMove(d, m.hostId)
                    }
                }

                // Re-derive links over every discovered zone.
                val cfg = ServerScope.linkDomains(controller.servers.toList(), controller.settings, allNames())
                // Settings are only pushed when linkDomains returned a different object.
                if (cfg !== controller.settings) controller.updateSettings(cfg)

                // Live facts for each of this provider's zones whose DNS it hosts.
                val mine = (inventory[id] ?: emptyList()).filter { it.hostsDns }.map { it.name.lowercase() }
                for (d in mine) live[d] = withContext(controller.p.io) { checkLiveFacts(d) }

                var addedCaa = false
                var didRecords = false
                for (s in controller.servers.toList()) {
                    val mineS = controller.dnsWanted.domainsOf(s).filter { it in mine && controller.dnsWanted.linkedTo(s, it) }
                    if (mineS.isEmpty()) continue
                    linking[id] = "Checking records at $name…"
                    // A non-null check result means this server is skipped.
                    if (controller.dnsWanted.check(s) != null) continue
                    // Taken before the apply, so the closing message reflects what was missing
                    // beforehand.
                    val caaToAdd = controller.dnsWanted.rows[s.id].orEmpty()
                        .any { it.edit.type == "CAA" && it.state == CheckState.MISSING }
                    if (Engine.autoFor(DnsRecordsStep, StepCtx(controller, s.id)) != null) {
                        linking[id] = "Fixing records at $name…"
                        val err = controller.dnsWanted.apply(s)
                        if (err != null) {
                            controller.say(err, true)
                            // A failed apply is reported and excluded from the closing message;
                            // the remaining servers still run.
                            continue
                        }
                        didRecords = true
                        if (caaToAdd) addedCaa = true
                    }
                }

                // The padlock message takes precedence over the general one when both apply.
                if (addedCaa) controller.say("Padlock protection added.")
                else if (didRecords) controller.say("Records at $name are fixed.")
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine stops the flow instead of being recorded as
                // a read error for this provider.
                throw e
            } catch (e: Exception) {
                inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            } finally {
                // Clears the progress message on every outcome, including failure and
                // cancellation.
                linking.remove(id)
            }
        }
    }

}
