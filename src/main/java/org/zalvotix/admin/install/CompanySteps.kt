package org.zalvotix.admin.install

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.provider.ProviderCatalogue

/** The account chosen for [kind], when that account is connected. */
fun linkedAccount(x: StepCtx, kind: String): String? =
    x.chosen(kind)?.takeIf { it in x.c.providers.connectedIds }

/**
 * File the server against the account it was ordered in, when that account is connected and the
 * server has no provider yet. A server not found at the company stays a manual one. This only
 * <em>fills</em> a gap: it never overrides a provider already chosen.
 */
suspend fun recordProvider(x: StepCtx, account: String, progress: (String) -> Unit = { }) {
    val s = x.server ?: return
    // Any provider already set wins. This function only fills an empty one.
    if (s.provider.type != ProviderType.NONE) return
    val base = ProviderCatalogue.baseId(account)
    val hub = x.c.host(base)
    // Only a connected company whose hub matches the account
    if (hub.id != base || !hub.connected) return

    // The DNS address is preferred over the host. If both are blank, there is nothing to match
    // against.
    val ip = (x.c.dnsWanted.ipOf(s) ?: s.host).takeIf { it.isNotBlank() } ?: return

    // Ask the company for its servers when this one is not in the list yet, and wait for the answer.
    if (hub.remoteList.none { it.ip == ip }) {
        progress("Asking ${x.c.providers.displayName(account)} for its servers")
        hub.loadRemote()
        var waited = 0
        // The wait is capped at 300 × 100 ms = 30 s. If the list is still loading then, matching
        // uses whatever it holds.
        while (hub.remoteBusy && waited < 300) { delay(100); waited++ }
    }

    // Not one of this company's servers: a manual server, and honestly unknown
    val found = hub.remoteList.firstOrNull { it.ip == ip } ?: return
    val provider = hub.providerOf(found) ?: return

    // Update the entry we were holding, not one replaced while that search ran.
    val i = x.c.servers.indexOfFirst { it.id == s.id }
    // If the server was removed during the wait, nothing is written or saved.
    if (i >= 0) {
        x.c.servers[i] = x.c.servers[i].copy(provider = provider)
        x.c.save()
    }
}
