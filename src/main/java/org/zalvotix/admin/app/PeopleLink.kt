/*
 * Checks the size of a people-lookup request, finds the server by any of its ids and requires this
 * device to be paired with it. It then asks that server's panel over the pairing API on the IO
 * context. The answer becomes a reply holding either the people found or one short message.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.PeopleReply
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * Answers a request to look up people on a server this device is signed in to, by asking that server.
 */
object PeopleLink {

    /** Shown when the server can't answer a people lookup. */
    const val TOO_OLD = "This server is too old to look people up."

    suspend fun answer(c: Controller, q: VaultLinkRequest): VaultLinkReply {
        // Find is capped at 64 characters, with up to 100 emails of at most 128 characters each; a
        // blank server id is refused outright.
        if (q.serverId.isBlank() || q.find.length > 64 ||
            q.emails.size > 100 || q.emails.any { it.length > 128 })
            return VaultLinkReply(false, "The request wasn't understood.")

        val server = c.serverByAnyId(q.serverId) ?: return VaultLinkReply(
            false, "That server isn't in the ${Brand.name} app.")
        if (server.paired == null)
            return VaultLinkReply(false, "This server isn't signed in on this device.")

        val api = c.pair.api
        val r: AppResult<PeopleReply> = withContext(c.p.io) {
            c.pair.onServerPublic(server) { a, k, pin ->
                api.vaultPeople(a, k, q.find.trim(), q.emails, pin)
            }
        }
        // Only the outcome or error code is logged, not the query or people.
        c.p.log("people ${server.name}: ${if (r is AppResult.Ok) "answered" else (r as AppResult.Err).code}")
        return when (r) {
            is AppResult.Ok -> VaultLinkReply(true, people = r.value)
            is AppResult.Err -> {
                val msg = when {
                    // Offline and a missing panel route both read as unreachable; a not_found code
                    // or a 404 means no lookup route, shown as TOO_OLD; any other error passes its
                    // own message through.
                    r.offline || r.code == "offline" || r.code == "not_panel" -> "Can't reach it now."
                    r.code == "not_found" || r.status == 404 -> TOO_OLD
                    else -> r.message
                }
                VaultLinkReply(false, msg)
            }
        }
    }
}
