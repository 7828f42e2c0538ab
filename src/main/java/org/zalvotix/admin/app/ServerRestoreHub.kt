package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.builtins.ListSerializer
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
    /** Where the lost server goes; null until the person picks. */
    var target by mutableStateOf<MoveTarget?>(null)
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
        page = RestorePage.WHERE
        c.screen = Screen.RestoreServer(lost.id)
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
