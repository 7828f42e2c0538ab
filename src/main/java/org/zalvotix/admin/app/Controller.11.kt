/*
 * Tracks each server's reach in a Compose snapshot map and decides when that server's chips may be
 * shown, using that reach together with the chip limit, server moves and the networks engine
 * status. A companion helper recognises a ZalvoTix response body by a few marker fields. A
 * private routine reads every hub property once, so an error in one does not stop the others.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

class Controller {

    /**
     * The helper uses no instance state, so it can be called without a Controller.
     */
    companion object {
        /**
         * True when the body parses as a JSON object that carries one of the
         * fields "etag", "hostedWith" or "accent"; false otherwise, including
         * when the body is not valid JSON.
         */
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // jsonObject throws when the root is not an object, for example "[1]", and the catch
            // below then returns false.
            val root = Json.parseToJsonElement(body).jsonObject
            // Any one key is enough and its value is never read, so {"accent":null} gives true.
            root.containsKey("etag") ||
                root.containsKey("hostedWith") ||
                root.containsKey("accent")
        } catch (_: Exception) { false }
    }

    /**
     * Keyed by Server.id. A server with no entry is never chips-ready on reach alone, because the
     * null from let compared with true is false. Compose readers observe writes to this map.
     */
    private val reach: SnapshotStateMap<String, Reach> = mutableStateMapOf()

    /**
     * True when the chip limit is reached or the server has moved. Otherwise
     * true only once the server's reach is known (neither CHECKING nor
     * UNKNOWN) and the networks engine has answered or is unavailable.
     */
    fun chipsReady(s: Server): Boolean =
        chipsLimitReached || serverMove.movedTo(s) != null ||
            (reach[s.id]?.let { it != Reach.CHECKING && it != Reach.UNKNOWN } == true &&
                (networks.engineAnswered || !networks.available))

    // Reads every hub property in turn; a failure in one does not stop the rest.
    private fun makeParts() { runCatching { privateNet }; runCatching { dnsZone }; runCatching { vaultCopy }; runCatching { removal }; runCatching { enroll }; runCatching { bank }; runCatching { keyRec }; runCatching { inviteWizard }; runCatching { patrol }; runCatching { dnsWanted }; runCatching { notices }; runCatching { activity }; runCatching { serverMove }; runCatching { serverRestore }; runCatching { disk }; runCatching { tidy }; runCatching { diskGrow }; runCatching { hostCheck }; runCatching { companies }; runCatching { netOwners }; runCatching { networks }; runCatching { partners }; runCatching { pcImport }; runCatching { sshNames }; runCatching { users }; runCatching { sudo }; runCatching { caps }; runCatching { health }; runCatching { peopleHub }; runCatching { sshRefresh }; runCatching { keyRefresh }; runCatching { blocks }; runCatching { updateAll }; runCatching { weekly }; runCatching { apps }; runCatching { security }; runCatching { revoke }; runCatching { backupServers }; runCatching { backupPanel }; runCatching { storageBoxes }; runCatching { backupLink }; runCatching { offsite }; runCatching { connect }; runCatching { backupNet }; runCatching { sshVpn }; runCatching { rangeClash } }
}
