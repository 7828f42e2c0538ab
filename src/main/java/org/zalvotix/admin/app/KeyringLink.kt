/*
 * Carries out one keyring request for the server named in it and returns the reply the caller
 * sees. The request is checked first, then routed either to the backup server path or over the
 * server's own pairing, with the network calls run on the io context. The result is logged, and an
 * error is turned into short readable text. After a successful get, put or delete, the new keyring
 * state is recorded in the backup list or the pairing, whichever path served it.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BsKeyring
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.KeyringAnswer
import org.zalvotix.admin.vpn.KeyringReply
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * Answers keyring requests (get, prev, put, delete) for a server: over the server's own
 * pairing, or through [BackupKeyring] when the server is known only as a backup server.
 */
object KeyringLink {

    suspend fun answer(controller: Controller, req: VaultLinkRequest): VaultLinkReply {
        // Only the four verbs pass, the server id must not be blank, and a put must carry between
        // 1 and MAX_TEXT characters; a put of 2,000,001 characters is refused here.
        if (req.keyring !in listOf("get", "prev", "put", "delete") || req.serverId.isBlank()
            || (req.keyring == "put" && (req.text.isBlank() || req.text.length > MAX_TEXT))) {
            return VaultLinkReply(ok = false, error = "The request wasn't understood.")
        }
        val server = controller.serverByAnyId(req.serverId)
            ?: return VaultLinkReply(ok = false, error = "That server isn't in the ${Brand.name} app.")
        val paired = server.paired
        // The backup path is taken only when there is no pairing, the backup list knows the
        // server, and it has an id for it. A paired server never takes this path.
        val asBackup = paired == null && controller.backupServers.isBackupServer(server) &&
            controller.backupServers.idOf(server) != null
        // Only an owner may use the keyring; a member only where it keeps its own.
        if (!asBackup && (paired == null || (paired.isMember && !controller.keepsOwnKeyring(server)))) {
            return VaultLinkReply(ok = false, error = NOT_OWNER)
        }
        val api = controller.pair.api
        val result: AppResult<KeyringAnswer> = if (asBackup) {
            BackupKeyring.ask(controller, server, req.keyring, req.text, req.replaces)
        } else {
            withContext(controller.p.io) {
                // The validation above limits the verbs to four, so the else branch is only
                // reached for a get.
                controller.pair.onServerPublic(server) { a, k, pin ->
                    when (req.keyring) {
                        "delete" -> api.keyringDelete(a, k, pin)
                        "put" -> api.keyringPut(a, k, req.text, req.replaces, pin)
                        "prev" -> api.keyringPrev(a, k, pin)
                        else -> api.keyringGet(a, k, pin)
                    }
                }
            }
        }
        controller.p.log("keyring ${req.keyring} ${server.name}: " +
            (if (result is AppResult.Ok)
                (if (result.value.conflict) "newer one there" else "ok")
            else (result as AppResult.Err).code))
        if (result is AppResult.Err) {
            // The checks run in order, so the first match wins: an error with status 404 and code
            // offline gives TOO_OLD, not OFFLINE.
            val friendly = when {
                result.code == "admin_only" || result.code == "forbidden" || result.status == 403 ->
                    NOT_OWNER
                result.code == "not_found" || result.status == 404 -> TOO_OLD
                result.offline || result.code == "not_panel" || result.code == "offline" -> OFFLINE
                result.code == "device_revoked" || result.code == "no_key" ->
                    "The ${Brand.name} app was signed out of that server."
                else -> result.message
            }
            return VaultLinkReply(ok = false, error = friendly)
        }
        val a = (result as AppResult.Ok).value
        // Record what the server now keeps, unless the answer was a conflict or a read of
        // the previous copy.
        if (!a.conflict && req.keyring != "prev") {
            // A delete records the keyring as absent and a put as present. A get records whatever
            // the server reports in kept.
            val present = when (req.keyring) {
                "delete" -> false
                "put" -> true
                else -> a.kept
            }
            if (asBackup)
                controller.backupServers.adoptKeyring(server, BsKeyring(present, a.at))
            else controller.pair.noteKeyring(server, present, a.at)
        }
        // The keyring counts as present when the server kept one or answered with a conflict.
        return VaultLinkReply(
            ok = true,
            keyring = KeyringReply(a.kept || a.conflict, a.text, a.hash, a.at, a.conflict)
        )
    }

    /** The longest text a put may carry. */
    private const val MAX_TEXT = 2_000_000

    const val OFFLINE = "Can't reach it now."
    const val TOO_OLD = "This server is too old to keep it."
    const val NOT_OWNER = "You are not an owner there."

}
