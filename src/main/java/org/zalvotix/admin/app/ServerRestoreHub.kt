package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.zalvotix.admin.app.ServerMoveHub.Stop
import org.zalvotix.admin.model.RestorePlace
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId

/**
 * The restore of a lost server onto a new or existing one: which lost server is being brought
 * back, where it goes, and the restores under way. A restore is kept across restarts until it
 * is done or dropped.
 */
class ServerRestoreHub(private val c: Controller) {
    /** The restores, newest last. */
    val restores = mutableStateListOf<ServerRestore>()
    /** Which page of the restore is showing. */
    var page by mutableStateOf(RestorePage.PICK)
    private var picked by mutableStateOf<MoveTarget?>(null)
    /** Where the lost server goes; null until the person picks. A server picked is kept on the restore that has not started. */
    var target: MoveTarget?
        get() = picked
        set(v) {
            picked = v
            val id = (v as? MoveTarget.Existing)?.serverId ?: return
            lostId?.let { of(it) }?.takeIf { it.state != "done" && it.stage < RestoreStage.SETUP.n }?.let { put(it.copy(bId = id)) }
        }
    /** The kind of place the backups are read from, one of [RestoreKinds]. */
    var kind by mutableStateOf(RestoreKinds.BACKUP_SERVER)
    /** The SFTP place as typed on the where page. */
    val form = RestoreForm()
    /** A stage runs right now. */
    var running by mutableStateOf(false)
    /** The lost server picked on the first page. */
    var lostId by mutableStateOf<String?>(null)
    /** The live note of the running step; blank falls back to the stage's own text. */
    var stepNote by mutableStateOf("")
    var message by mutableStateOf("")

    init {
        runCatching {
            c.p.cache.read(FILE)?.let { restores.addAll(appJson.decodeFromString(ListSerializer(ServerRestore.serializer()), it)) }
        }
    }

    private fun save() {
        runCatching { c.p.cache.write(FILE, appJson.encodeToString(ListSerializer(ServerRestore.serializer()), restores.toList())) }
    }

    /** The restore that is running or waiting on the person, if any. */
    fun active(): ServerRestore? = restores.lastOrNull { it.state != "done" }

    /** The restore of [lostId], if there is one. */
    fun of(lostId: String): ServerRestore? = restores.lastOrNull { it.lostId == lostId }

    /** The stage a restore is in: the one after the last it finished. */
    fun stepOf(rs: ServerRestore): RestoreStage? = RestoreStage.values().firstOrNull { it.n == rs.stage + 1 }

    /** Store [rs], replacing the restore with the same id. */
    fun put(rs: ServerRestore): ServerRestore {
        val i = restores.indexOfFirst { it.id == rs.id }
        if (i >= 0) restores[i] = rs else restores.add(rs)
        save()
        return rs
    }

    /** Opens the first page, where the lost server is picked. */
    fun openPicker() {
        lostId = null
        target = null
        message = ""
        page = RestorePage.PICK
        c.screen = Screen.RestoreServer()
    }

    /** Opens the restore of [lost]: its restore under way, or a new one on the page that asks where it goes. */
    fun open(lost: Server) {
        lostId = lost.id
        message = ""
        val rs = of(lost.id)?.takeIf { it.state != "done" }
            ?: put(ServerRestore(id = newId(), lostId = lost.id, name = lost.name, startedAt = c.p.now(), oldName = lost.name))
        target = rs.bId?.let { MoveTarget.Existing(it) } ?: target
        rs.place?.let { p -> kind = p.kind; if (p.kind == RestoreKinds.SFTP) { form.host = p.host; form.port = p.port; form.user = p.user; form.path = p.path } }
        page = RestorePage.WHERE
        c.screen = Screen.RestoreServer(lost.id)
    }

    /** A server rented through the installer for the restore comes back as where it goes. */
    fun rented(serverId: String) {
        target = MoveTarget.Existing(serverId)
        lostId?.let { of(it) }?.let { put(it.copy(newServer = true, purchased = true)) }
    }

    /** Starts, goes on with or tries again the restore of the lost server on the picked target. Returns why it can't, or null. */
    fun start(): String? {
        val rs = lostId?.let { of(it) }?.takeIf { it.state != "done" } ?: return "Pick the lost server first."
        val lost = c.servers.firstOrNull { it.id == rs.lostId } ?: return "The lost server is not in the app any more."
        if (running) return null
        // Until its backups are open, the target and the place can still be changed.
        val open = rs.stage < RestoreStage.CONNECT.n
        val bId = if (open) (target as? MoveTarget.Existing)?.serverId ?: return "Pick where it comes back." else rs.bId
        if (bId == lost.id) return "It can't come back on itself."
        val place = if (open) placeOf(lost) ?: return message else rs.place
        if (open && kind == RestoreKinds.SFTP) runCatching { c.p.secrets.put(loginKey(rs.id), form.loginPassword) }
        // The server it comes back on is there already, or the installer made it: the first stage is done.
        put(rs.copy(bId = bId, place = place, stage = maxOf(rs.stage, RestoreStage.MAKE.n), failStep = 0, failText = "",
            startedAt = if (rs.stage == 0) c.p.now() else rs.startedAt))
        running = true
        message = ""
        c.scope.launch {
            try { runFrom(rs.id) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                message = "Something went wrong (${e::class.simpleName})."
            } finally { running = false; stepNote = "" }
        }
        return null
    }

    /** The place picked on the where page, or null with why in [message]. */
    private fun placeOf(lost: Server): RestorePlace? {
        message = ""
        return when (kind) {
            RestoreKinds.BACKUP_SERVER -> c.backupServers.sourceFor(lost)?.first
                .let { RestorePlace(kind, name = it?.name.orEmpty(), host = it?.host.orEmpty()) }
            RestoreKinds.STORAGE_BOX -> c.storageBoxes.links[lost.id]?.sub
                .let { RestorePlace(kind, name = it?.name.orEmpty(), host = it?.host.orEmpty(), user = it?.username.orEmpty(), boxId = it?.boxId ?: 0, subId = it?.id ?: 0) }
            else -> {
                val f = listOf(form.host, form.port, form.user, form.path).map { it.trim() }
                when {
                    f[0].isBlank() || f[2].isBlank() -> { message = "Type the SFTP server's address and user."; null }
                    f[1].toIntOrNull() !in 1..65535 -> { message = "The port is a number from 1 to 65535."; null }
                    !f.all(RestoreKinds::safe) -> { message = "The place has a character this app can't pass on."; null }
                    else -> RestorePlace(kind, host = f[0], port = f[1], user = f[2], path = f[3])
                }
            }
        }
    }

    private fun loginKey(id: String) = "restore:$id:login"

    /** Runs the restore's stages from the one it is on until it is done or one stops; a stop is kept on it. */
    internal suspend fun runFrom(id: String) {
        while (true) {
            val rs = restores.firstOrNull { it.id == id }?.takeIf { it.state != "done" } ?: return
            val st = stepOf(rs) ?: return
            stepNote = st.doing
            val out = try { stage(st, rs) } catch (e: Stop) {
                put((restores.firstOrNull { it.id == id } ?: rs).copy(failStep = st.n, failText = e.text))
                return
            }
            val done = st == RestoreStage.CHECK
            put(out.copy(stage = st.n, failStep = 0, failText = "", state = if (done) "done" else out.state))
            if (done) c.notices.tell("${rs.name} is back", "It runs on its new server, and every app was checked.")
        }
    }

    /** Does [st] of [rs] and returns the restore with what it found; what stops it is thrown as [Stop]. */
    private suspend fun stage(st: RestoreStage, rs: ServerRestore): ServerRestore {
        val move = c.serverMove
        val lost = move.server(rs.lostId) ?: throw Stop("The lost server is not in the app any more.")
        val b = move.server(rs.bId) ?: throw Stop("The server it comes back on is not in the app any more.")
        val kind = rs.place?.kind ?: RestoreKinds.BACKUP_SERVER
        return when (st) {
            // Made by the installer, or there already.
            RestoreStage.MAKE -> rs
            RestoreStage.SETUP -> { move.canReceive(b); rs.copy(newHost = b.host, oldHost = lost.host) }
            RestoreStage.CONNECT -> when (kind) {
                RestoreKinds.BACKUP_SERVER -> {
                    val look = BackupRestoreCli(c).look(b)
                    look.error?.let { throw Stop(it) }
                    rs.copy(appsTotal = look.apps.size, newest = look.runs.firstOrNull().orEmpty())
                }
                RestoreKinds.STORAGE_BOX -> c.storageBoxes.openKept(b, lost.id)?.let { throw Stop(it) } ?: rs.copy(keysUsed = true)
                else -> {
                    val p = rs.place!!
                    c.storageBoxes.openPlace(b, p.host, p.host, p.port.toInt(), p.user, p.path, c.p.secrets.get(loginKey(rs.id)).orEmpty())
                        ?.let { throw Stop(it) } ?: rs
                }
            }
            RestoreStage.RESTORE -> {
                if (kind != RestoreKinds.BACKUP_SERVER)
                    throw Stop("${b.name} has the backups open, but this app has no command that brings them back from there (${RestoreKinds.title(kind)}).")
                BackupRestoreCli(c).restore(b, null, "latest") { stepNote = it }?.let { throw Stop(it) }
                rs.copy(applied = true, appsDone = rs.appsTotal)
            }
            RestoreStage.SWITCH -> {
                var cur = rs
                if (!cur.dnsDone) {
                    val (_, byHand) = move.dnsPlan(b)
                    c.dnsWanted.apply(b)
                    cur = put(cur.copy(dnsDone = true, dnsManual = byHand))
                }
                if (!cur.entriesSwapped) { move.swapNames(lost, b); cur = put(cur.copy(entriesSwapped = true, oldName = lost.name)) }
                if (!cur.devicesDone) { move.pointDevices(b); cur = put(cur.copy(devicesDone = true)) }
                move.certs(b)
                cur
            }
            RestoreStage.CHECK -> { move.checkAll(b); rs.copy(verified = true) }
        }
    }

    /** Picks [server] as the lost server to bring back. */
    fun pickLost(server: Server) {
        if (active()?.let { it.lostId != server.id && it.stage > 0 } == true) {
            message = "Another restore is under way. Finish or cancel it first."
            return
        }
        // A restore that never started is dropped for the new pick.
        active()?.takeIf { it.lostId != server.id && it.stage == 0 }?.let { restores.remove(it); save() }
        target = null
        open(server)
    }

    /** Forgets a restore that is not running and its SFTP login, so another can be started (as the move's drop). */
    fun drop(id: String) {
        restores.removeAll { it.id == id }; save()
        runCatching { c.p.secrets.delete(loginKey(id)) }
    }

    /** Leaves the restore screen. A restore that never started is dropped; one under way is kept. */
    fun leave() {
        active()?.takeIf { it.stage == 0 && it.bId == null }?.let { restores.remove(it); save() }
        lostId = null
        target = null
        stepNote = ""
        message = ""
        page = RestorePage.PICK
    }

    private companion object {
        const val FILE = "restores.json"
    }
}
