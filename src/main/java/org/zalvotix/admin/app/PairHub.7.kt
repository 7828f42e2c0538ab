package org.zalvotix.admin.app

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.LeftBehind

/** The pairing hub: the people on each paired server and what departed people have left behind there. */
@StabilityInferred(parameters = 0)
class PairHub internal constructor(
    private val controller: Controller,
    private val appPeople: SnapshotStateMap<String, List<AppPerson>>,
    /** What departed people still have on each server, keyed by server id. */
    val appLeft: SnapshotStateMap<String, List<LeftBehind>>,
) {
    /** The role of [username] on the server, from the loaded people list, or [fallback] if it is not known. */
    fun roleOf(s: Server, username: String, fallback: String): String {
        // Falls back both when this server's list was never loaded or failed to load and when the
        // name is absent from it; with duplicate names the first entry wins.
        return appPeople[s.id]?.firstOrNull { it.username == username }?.role ?: fallback
    }

    /** Best-effort load of the server's people and of what departed people left behind there. */
    suspend fun loadAppPeople(s: Server) {
        if (controller.demo) return
        // Only a paired server on which the admin is not a Member is loaded.
        if (s.paired?.isMember != false) return
        // A failed load keeps the previous list rather than clearing it. The two loads are
        // independent, so one may update while the other does not.
        withContext(controller.p.io) { onServer(s) { a, k, pin -> api.people(a, k, pin) } }.okOrNull?.let { appPeople[s.id] = it }
        // Then what departed people still have on the server.
        withContext(controller.p.io) { loadLeftPeople(s) }.okOrNull?.let { appLeft[s.id] = it }
    }

    /** Remove the part of a departed person still held on this server, then reload the lists.
     *  Returns the error message on failure, or null. */
    suspend fun wipeLeft(s: Server, id: String, username: String): String? {
        val r = withContext(controller.p.io) { onServer(s) { a, k, pin -> api.wipeLeft(a, k, id, username, pin) } }
        // Reloaded whether or not the wipe succeeded, and before the result is mapped; in demo
        // mode or for a Member this does nothing.
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "owner_only" ->
                "Only an Owner can wipe it."
            r is AppResult.Err && r.code == "still_here" ->
                "That person is still here. Reset their vault instead."
            // Any 404 counts as nothing left, whatever its code.
            r is AppResult.Err && (r.code == "not_found" || r.status == 404) ->
                "Nothing of theirs is left on ${s.name}."
            // The specific codes are checked first, so the offline message applies only when none
            // of them matched.
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

    /** Turn root login on or off for [id] on this server. `null` is success; otherwise a message with the reason. */
    suspend fun setRootLogin(s: Server, id: String, enabled: Boolean): String? {
        val r = withContext(controller.p.io) { onServer(s) { a, k, pin -> api.setRootLogin(a, k, id, enabled, pin) } }
        // Re-read who has it, so the switch shows what the server now holds.
        loadAppPeople(s)
        return when {
            r is AppResult.Ok -> null
            r is AppResult.Err && r.code == "root_locked" ->
                "The first Owner always has root login."
            r is AppResult.Err && r.offline -> "Couldn't reach ${s.name}."
            r is AppResult.Err -> r.message
            else -> null
        }
    }

}
