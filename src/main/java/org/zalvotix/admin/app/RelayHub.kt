package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * The LibreConnect relay a server runs (the `connect` app): its status, the servers joined to
 * it, its unused join codes and its limits, all through `zalvotix app tool connect ...` over
 * SSH. A read gives one [RelayView] per relay server.
 */
class RelayHub(private val c: Controller) {
    /** serverId -> the last read of its relay. */
    val views = mutableStateMapOf<String, RelayView>()
    /** serverId -> a read is under way. */
    val loading = mutableStateMapOf<String, Boolean>()
    /** What is being done right now; blank when nothing is. */
    var working by mutableStateOf("")
    var message by mutableStateOf("")
    var messageBad by mutableStateOf(false)
    /** The join code made last, shown once until the page is left. */
    var fresh by mutableStateOf<Fresh?>(null)

    /** A new join code and how long it works for (as asked, like "24h"). */
    class Fresh(val code: String, val until: String)

    /** Whether the relay app is installed on [s]. */
    fun installed(s: Server): Boolean = "connect" in (s.apps ?: emptyList())

    private val ID = Regex("[0-9a-f]{16}")
    private val CODE = Regex("[a-z2-7]{8}")
    private val VALID = Regex("\\d{1,3}[hd]")
    private val HOST = Regex("[A-Za-z0-9]([A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")

    private fun tool(vararg words: String, timeoutSec: Int = 60): String =
        LpCli.script(arrayOf("app", "tool", "connect", *words), timeoutSec)

    /** The whole read, one marked section each, so a missing one does not move the others. */
    private fun readScript(): String = buildString {
        append("echo '@@status'\n").append(tool("status")).append("echo '@@servers'\n").append(tool("servers"))
        append("echo '@@codes'\n").append(tool("codes")).append("echo '@@config'\n").append(LpCli.script(arrayOf("config", "show"), 30))
        append("echo '@@end'\n")
    }

    /** Reads the relay on [s] again. */
    suspend fun refresh(s: Server) {
        loading[s.id] = true
        try {
            val r = c.caps.run(s, readScript(), 90)
            if (r.exit == 255 && !r.out.contains("@@status")) {
                views[s.id] = RelayView(null, emptyList(), emptyList(), null, "Couldn't reach ${s.name} over SSH.")
            } else views[s.id] = RelayRead.view(r.out)
        } finally {
            loading[s.id] = false
        }
    }

    /** The last line of the output that says something, for a short error. */
    private fun lastLine(out: String): String? = plainText(out).lineSequence().map { it.trim() }
        .filter { it.isNotBlank() }.lastOrNull()?.take(160)

    /** Runs one relay action with [doing] shown; returns an error or null. Reads the relay again afterwards. */
    private suspend fun act(s: Server, doing: String, failed: String, script: String): String? {
        if (working.isNotBlank()) return "Wait for the last change to finish."
        working = doing
        try {
            val r = c.caps.run(s, script, 120)
            if (r.out.contains(LpCli.NO_CLI)) return "ZalvoTix isn't on ${s.name}."
            if (r.exit != 0) return lastLine(r.out + "\n" + r.err)?.let { "$failed: $it" } ?: "$failed."
            return null
        } finally {
            working = ""
            refresh(s)
        }
    }

    /** Makes a join code labelled [label] that works for [validity]; returns an error or null. */
    suspend fun makeCode(server: Server, label: String, validity: String): String? {
        if (!VALID.matches(validity)) return "Pick how long the code works."
        // Spaces become underscores and anything else unsafe is dropped, as ConnectHub.codeFrom does.
        val lab = label.trim().replace(' ', '_').filter { it.isLetterOrDigit() || it in "._-" }.take(40)
        val words = buildList {
            add("new_code"); add("valid=$validity")
            if (lab.isNotBlank()) add("label=$lab")
        }
        if (working.isNotBlank()) return "Wait for the last change to finish."
        working = "Making a join code\u2026"
        try {
            val r = c.caps.run(server, tool(*words.toTypedArray()), 90)
            if (r.out.contains(LpCli.NO_CLI)) return "ZalvoTix isn't on ${server.name}."
            val code = RelayRead.newCode(r.out)
                ?: return lastLine(r.out)?.let { "${server.name} didn't make a code: $it" } ?: "${server.name} didn't make a code."
            fresh = Fresh(code, validity)
            c.users.log(server, "Made a relay join code${if (lab.isNotBlank()) " for $lab" else ""}")
            return null
        } finally {
            working = ""
            refresh(server)
        }
    }

    /** Withdraws the unused join code [id]; returns an error or null. */
    suspend fun cancelCode(server: Server, id: String): String? {
        if (!CODE.matches(id)) return "That code can't be cancelled."
        val err = act(server, "Cancelling the code\u2026", "The code wasn't cancelled", tool("cancel_code", "id=$id"))
        if (err == null) c.users.log(server, "Cancelled a relay join code")
        return err
    }

    /** Pauses, resumes or removes ([action]) the joined server [id]; returns an error or null. */
    suspend fun serverAction(s: Server, id: String, action: String): String? {
        if (!ID.matches(id)) return "That server can't be changed."
        val (doing, failed) = when (action) {
            "pause" -> "Pausing the server\u2026" to "It wasn't paused"
            "resume" -> "Resuming the server\u2026" to "It wasn't resumed"
            "remove" -> "Removing the server\u2026" to "It wasn't removed"
            else -> return "Unknown action."
        }
        val err = act(s, doing, failed, tool("${action}_server", "id=$id"))
        if (err == null) c.users.log(s, "Relay: ${action}d server $id")
        return err
    }

    /** Saves the relay's limits; the relay restarts with them. Returns an error or null. */
    suspend fun saveSettings(s: Server, host: String, maxServers: String, maxDevices: String, rate: String): String? {
        check(host, maxServers, maxDevices, rate)?.let { return it }
        val script = buildString {
            if (host.trim().isNotBlank()) append(LpCli.scriptSetConfig("CFG_CONNECT_PUBLIC_HOST", host.trim()))
            append(LpCli.scriptSetConfig("CFG_CONNECT_MAX_SERVERS", maxServers.trim()))
            append(LpCli.scriptSetConfig("CFG_CONNECT_MAX_DEVICES", maxDevices.trim()))
            append(LpCli.scriptSetConfig("CFG_CONNECT_RATE_MBIT", rate.trim()))
        }
        val err = act(s, "Saving the settings\u2026", "The settings weren't saved", script)
        if (err == null) c.users.log(s, "Changed the relay's settings")
        return err
    }

    /** What is wrong with the typed settings, or null when they can be saved. */
    fun check(host: String, maxServers: String, maxDevices: String, rate: String): String? {
        val h = host.trim()
        if (h.isNotEmpty() && !HOST.matches(h)) return "The public address should be a name like connect.example.org."
        val ms = maxServers.trim().toIntOrNull()
        if (ms == null || ms !in 1..10_000) return "Most servers must be a number from 1 to 10000."
        val md = maxDevices.trim().toIntOrNull()
        if (md == null || md !in 1..1_000) return "Devices per server must be a number from 1 to 1000."
        val rt = rate.trim().toIntOrNull()
        if (rt == null || rt !in 0..100_000) return "The speed limit must be a number of Mbit/s, or 0 for none."
        return null
    }
}
