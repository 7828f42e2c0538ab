package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.MACHINES_METHODS
import org.zalvotix.admin.oneapp.MACHINES_PATH
import org.zalvotix.admin.vpn.MachinesReply
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * Relays a machines request that came in as a [VaultLinkRequest] to the panel of a paired server
 * and turns the answer into a [VaultLinkReply].
 */
object MachinesLink {

    /** Answer one remote machines call. A failed call comes back as a reply, not an exception. */
    suspend fun answer(c: Controller, q: VaultLinkRequest): VaultLinkReply {
        // Uppercased before the allow-list check, so the caller's casing doesn't matter, and the
        // uppercased form is what gets forwarded.
        val method = q.method.uppercase()
        // Only the allowed machines methods and paths get through, with a body of at most 40 MiB.
        if (q.serverId.isBlank() || method !in MACHINES_METHODS || !MACHINES_PATH.matches(q.path) ||
            q.body.length > 41943040 || q.body.toByteArray(Charsets.UTF_8).size > 41943040
        ) {
            return VaultLinkReply(false, error = "The request wasn't understood.")
        }

        val srv = c.serverByAnyId(q.serverId)
            ?: return VaultLinkReply(false, error = "That server isn't in the ${Brand.name} app.")
        if (srv.paired == null) return VaultLinkReply(false, error = NO_PAIRING)

        val api = c.pair.api
        // The paired call runs on the io dispatcher, off the caller's thread.
        val r = withContext(c.p.io) {
            c.pair.onServerPublic(srv) { base, auth, pin ->
                api.machines(base, auth, method, q.path, q.body, pin)
            }
        }
        // Logs only the status or error code, never the body. The path is cut to 12 characters,
        // and an empty path shows as "/".
        c.p.log("machines ${method} ${q.path.ifEmpty { "/" }.take(12)} ${srv.name}: ${(r as? AppResult.Ok)?.value?.status ?: (r as AppResult.Err).code}")
        return when (r) {
            is AppResult.Err -> VaultLinkReply(
                false,
                // Every kind of unreachable server collapses to one line.
                error = when {
                    r.offline || r.code == "offline" || r.code == "not_panel" -> OFFLINE
                    // A revoked device or a missing key means the pairing is gone. Any other code
                    // shows the error's own message.
                    r.code == "device_revoked" || r.code == "no_key" -> "The ${Brand.name} app was signed out of that server."
                    else -> r.message
                },
            )
            is AppResult.Ok -> VaultLinkReply(true, machines = MachinesReply(status = r.value.status, body = r.value.body))
        }
    }

    const val OFFLINE = "Can't reach it now."
    const val NO_PAIRING = "This server isn't signed in on this device."
}
