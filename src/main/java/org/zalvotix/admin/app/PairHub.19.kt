package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.ui.ServerAppIcons

class PairHub(internal val c: Controller) {

    // SERVER ID TO DEVICE ROWS.
    private val devices: SnapshotStateMap<String, List<DeviceRow>> = mutableStateMapOf()

    // WHICH SERVERS ARE BEING LOADED RIGHT NOW.
    val loading: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    var attachTo: String? = null

    // SERVERS WE ALREADY CLEANED UP, SO WE DO NOT DO IT AGAIN ON EVERY REFRESH.
    private val autoCleaned = HashSet<String>()

    fun reset() {
        phase = PairPhase.IDLE
        message = ""
        detail = ""
        pendingJoin = null
        steps = JoinSteps()
    }

    // SIGN THIS DEVICE OUT OF THE SERVER, THEN FORGET THE GRANT. IN THAT ORDER.
    fun unpair(s: Server) {
        val p = s.paired ?: return
        c.scope.launch {
            val outcome: AppResult<*>? = withContext(c.p.io) {
                onServer(s) { a, k, pin -> unpairDevice(a, k, pin, p.deviceId) }
            }
            // WE FORGET OUR SIDE WHATEVER THE SERVER SAID.
            forgetKeyFor(p.serverId, s)
            ServerAppIcons.forget(s.id)
            c.remove(s)
            // A NULL OUTCOME IS REPORTED THE SAME WAY AS AN OFFLINE SERVER.
            when (outcome) {
                is AppResult.Ok -> c.say(
                    "${s.name} was removed and this device was signed out of it.")
                is AppResult.Err -> c.say(
                    "${s.name} was removed here, but " +
                        (if (outcome.offline) "it could not be reached"
                        else "it did not sign this device out (${outcome.message})") +
                        ", so the server still lists this device. Remove it from the server's devices list.", true)
                null -> c.say(
                    "${s.name} was removed here, but it could not be reached, " +
                        "so the server still lists this device. Remove it from the server's devices list.", true)
            }
        }
    }

    // READ THE APP TILES AND THE DEVICE LIST FROM ONE SERVER.
    fun load(s: Server) {
        s.paired ?: return
        // AT MOST ONE LOAD PER SERVER AT A TIME. THE FLAG IS CLEARED IN FINALLY, SO A FAILED OR
        // CANCELLED LOAD STILL ALLOWS THE NEXT ONE.
        if (loading[s.id] == true) return
        loading[s.id] = true
        c.scope.launch {
            try {
                withContext(c.p.io) {
                    val rows = onServer(s) { a, k, pin -> loadDeviceRows(a, k, pin) }
                    if (rows is AppResult.Ok) {
                        devices[s.id] = rows.value
                        // THIS MUST COME AFTER THE ROWS ARE STORED, BECAUSE OWNCOPIES READS
                        // DEVICES[S.ID].
                        autoRemoveOwnCopies(s)
                    }
                    val tiles = onServer(s) { a, k, pin -> loadAppTiles(a, k, pin) }
                    if (tiles is AppResult.Ok) loadIcons(s, tiles.value)
                }
            } finally {
                loading.remove(s.id)
            }
        }
    }

    // FETCH ONLY THE ICONS STILL WANTED FOR THIS SERVER, AT MOST 24.
    internal fun loadIcons(s: Server, tiles: List<AppTile>) {
        // THE CAP OF 24 APPLIES TO EACH CALL.
        for (t in ServerAppIcons.wanted(s.id, tiles).take(24)) {
            val got = onServer(s) { a, k, pin -> fetchAppIcon(a, k, pin, t.app) }
            when (got) {
                is AppResult.Ok -> ServerAppIcons.store(s.id, t, got.value)
                // OFFLINE IS RETRIED LATER; ANY OTHER ERROR IS STORED AS NO ICON.
                is AppResult.Err ->
                    if (got.offline) ServerAppIcons.retryLater(s.id, t.app)
                    else ServerAppIcons.store(s.id, t, null)
            }
        }
    }

    // OTHER DEVICE ROWS THAT CARRY THIS DEVICE'S LABEL.
    fun oldCopies(s: Server): List<DeviceRow> {
        val p = s.paired ?: return emptyList()
        val all = devices[s.id] ?: return emptyList()
        // WHO WE ARE IS WHAT THE SERVER SAYS, NOT WHAT IS ON SCREEN.
        val me = all.firstOrNull { it.current }
            ?: all.firstOrNull { it.id == p.deviceId } ?: return emptyList()
        // A BLANK LABEL GIVES AN EMPTY SET, SO NO ROW MATCHES AND THERE ARE NO OLD COPIES.
        val mine = setOfNotNull(me.label.takeIf { it.isNotBlank() })
        // NEVER LIST OUR OWN ROW: IT IS EXCLUDED BY ITS ID, BY THE PAIRED DEVICE ID AND BY THE
        // CURRENT FLAG.
        return all.filter { it.id != me.id && it.id != p.deviceId &&
            !it.current && it.label in mine }
    }

    // THE OLD COPIES THAT ALSO SHARE THIS DEVICE'S PLATFORM.
    fun ownCopies(s: Server, list: List<DeviceRow>? = devices[s.id]): List<DeviceRow> {
        val p = s.paired ?: return emptyList()
        val all = list ?: return emptyList()
        val me = all.firstOrNull { it.current }
            ?: all.firstOrNull { it.id == p.deviceId } ?: return emptyList()
        // WITH NO PLATFORM ON OUR OWN ROW, NOTHING COUNTS AS AN OWN COPY AND NOTHING IS SWEPT.
        val mine = me.platform?.takeIf { it.isNotBlank() } ?: return emptyList()
        return oldCopies(s).filter { it.platform == mine }
    }

    // A leftover device we cannot prove is ours is never swept, just shown.
    // ONLY FOR NON-MEMBER PAIRINGS, AND ONCE PER SERVER.
    internal fun autoRemoveOwnCopies(s: Server) {
        val paired = s.paired ?: return
        if (paired.isMember) return
        // THE SERVER IS MARKED AS CLEANED BEFORE ANY REMOVAL AND EVEN WHEN NOTHING MATCHES, SO A
        // FAILED SWEEP IS NOT TRIED AGAIN ON THE NEXT LOAD.
        if (!autoCleaned.add(s.id)) return
        val rows = ownCopies(s).ifEmpty { return }
        var removed = 0
        for (row in rows) {
            val result = onServer(s) { a, k, pin -> removeDevice(a, k, pin, row.id) }
            // STOP AT THE FIRST ERROR. ANY REMAINING COPIES STAY LISTED FOR REMOVEOLDCOPIES.
            if (result is AppResult.Err) break
            removed++
        }
        // REFRESH THE DEVICE LIST ONCE SOMETHING WAS REMOVED.
        if (removed > 0) onServer(s) { a, k, pin -> loadDeviceRows(a, k, pin) }
            .okOrNull?.let { devices[s.id] = it }
    }

    // REMOVE THE OLD COPIES ONE AT A TIME, AND WHAT IT IS TOLD IS THE COUNT.
    fun removeOldCopies(s: Server, done: (Int, String) -> Unit) {
        // THE LIST IS TAKEN NOW. A REFRESH DURING THE REMOVALS DOES NOT CHANGE WHICH ROWS ARE
        // TRIED.
        val rows = oldCopies(s)
        c.scope.launch {
            var gone = 0
            var firstFailure: String? = null
            for (row in rows) {
                val r = withContext(c.p.io) { onServer(s) { a, k, pin -> removeDevice(a, k, pin, row.id) } }
                when (r) {
                    is AppResult.Ok -> gone++
                    is AppResult.Err -> if (firstFailure == null) firstFailure = r.message
                }
            }
            val n = rows.size
            val summary = when {
                n == 0 -> "No leftover copies here."
                // ONE REMOVED GIVES "REMOVED 1 LEFTOVER COPY."; THREE GIVE "REMOVED 3 LEFTOVER
                // COPIES."
                gone == n -> "Removed $gone leftover cop${if (gone == 1) "y" else "ies"}."
                // TRIM DROPS THE TRAILING SPACE WHEN THERE IS NO FAILURE MESSAGE.
                gone == 0 -> "Could not remove them. ${firstFailure ?: ""}".trim()
                else -> "Removed $gone of $n. ${firstFailure ?: ""}".trim()
            }
            // GONE COUNTS ONLY THE SUCCESSFUL REMOVALS, NOT THE ROWS THAT WERE TRIED.
            done(gone, summary)
        }
    }

    // SIGN ANOTHER DEVICE OUT OF THIS SERVER, THEN RELOAD ITS LIST.
    fun signOutDevice(s: Server, id: String) {
        c.scope.launch {
            val r = withContext(c.p.io) { onServer(s) { a, k, pin -> revokeDevice(a, k, pin, id) } }
            if (r is AppResult.Err) c.say(r.message, true)
            else { load(s); c.say("That device was signed out.") }
        }
    }

    // CHANGE THE PASSWORD ON THIS SERVER. ON SUCCESS THE SSO SIDE IS TOLD THE NEW ONE;
    // DONE GETS THE ERROR MESSAGE, OR NULL.
    fun changePassword(s: Server, current: String, new: String, done: (String?) -> Unit) {
        c.scope.launch {
            val r = withContext(c.p.io) { changeAdminPassword(s, current, new) }
            if (r !is AppResult.Err) c.sso.afterPassword(s, new)
            done(if (r is AppResult.Err) r.message else null)
        }
    }

}
