package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.health.SudoLength
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * One copy of each server's SUDO state, keyed by server id, together with
 * a busy flag and the last error for each server.
 */
class SudoHub(private val c: Controller) {
    val states = mutableStateMapOf<String, SudoGrantState>()
    val busy = mutableStateMapOf<String, Boolean>()
    val errors = mutableStateMapOf<String, String>()

    var length by mutableStateOf(SudoLength.DAY)

    fun login(s: Server) = c.users.appLogin(s)
    fun state(s: Server): SudoGrantState? = states[s.id]

    private suspend fun run(s: Server, script: String, timeoutSec: Int): RunResult =
        withContext(c.p.io) {
            // The SSH timeout is 20 seconds longer than the script's own, e.g. 30 gives 50000 ms,
            // so the script's limit runs out first and it can still report.
            c.ssh.run(SshCall(
                to = SshTo.OfServer(s), who = c.bank.who(s), command = "sh -s",
                stdin = script, timeoutMs = (timeoutSec + 20) * 1000))
        }

    /** Reads where this server stands: root first, then whether `sudo -n`
     *  works without a password, and only then `system sudo status`. */
    suspend fun load(s: Server) {
        if (!c.hasSsh(s)) return
        // Skips while a check or change is running for this server.
        if (busy[s.id] == true) return
        val who = login(s)
        if (who == "root") { states[s.id] = SudoGrantState.Root; return }
        // Names that fail okLogin are never put into the remote scripts.
        if (!SudoGrant.okLogin(who)) {
            states[s.id] = SudoGrantState.Unknown("This login name can't be checked")
            return
        }
        busy[s.id] = true
        try {
            val cli = LpCli.script(arrayOf("system","sudo","status","--user",who,"--json"), timeoutSec = 30)
            // The root and no-password checks print the same schema as lp, so one parse handles
            // every outcome.
            val r = run(s,
                "if [ \"\$(id -u)\" = 0 ]; then echo '{\"schema\":\"zalvotix.sudo/1\",\"state\":\"root\"}'; exit 0; fi\n" +
                "if ! sudo -n true 2>/dev/null; then echo '{\"schema\":\"zalvotix.sudo/1\",\"state\":\"password\"}'; exit 0; fi\n" +
                cli, 30)
            states[s.id] = SudoGrant.parse(r.out) ?: when {
                "lp-no-cli" in r.out -> SudoGrantState.Unknown("ZalvoTix is not on this server")
                // ssh exits with 255 on its own errors, such as a failed connection.
                r.exit == 255 -> SudoGrantState.Unknown("Can't reach the server")
                else -> SudoGrantState.Unknown("Needs a newer ZalvoTix on the server")
            }
        } finally { busy.remove(s.id) }
    }

    /** Grants for [len]. `password` is only used when the state says a
     *  password is needed. Returns an error to show, or null on success. */
    suspend fun turnOn(s: Server, len: SudoLength, password: String? = null): String? {
        val who = login(s)
        if (!SudoGrant.okLogin(who) || who == "root") return "This login does not need it."
        busy[s.id] = true; errors.remove(s.id)
        var why: String? = null
        // busy is cleared before load runs in finally, because load returns early while busy is
        // set.
        try {
            val cmd = arrayOf("system","sudo","grant",len.word,"--user",who,"--json")
            val script = when (states[s.id]) {
                // A password is sent only when the last read state was Password.
                SudoGrantState.Password -> SudoGrant.scriptWithPassword(password.orEmpty(), cmd, timeoutSec = 60)
                else -> LpCli.script(cmd, timeoutSec = 60)
            }
            val r = run(s, script, 60)
            val st = SudoGrant.parse(r.out)
            // Only a timed grant counts as success; anything else is stored as this server's
            // error.
            if (st is SudoGrantState.Timed) states[s.id] = st
            else { why = if (st is SudoGrantState.Unknown) st.why else SudoGrant.errorOf(r.out, r.err); errors[s.id] = why!! }
        } finally { busy.remove(s.id); load(s) }   // re-reads the state either way
        return why
    }

    /** Revokes through `lp` itself. Success means the server is back to
     *  needing a password. Returns an error to show, or null on success. */
    suspend fun turnOff(s: Server): String? {
        val who = login(s)
        if (!SudoGrant.okLogin(who)) return "This login name can't be used."
        busy[s.id] = true; errors.remove(s.id)
        var why: String? = null
        try {
            val r = run(s, LpCli.script(arrayOf("system","sudo","revoke","--user",who,"--json"), timeoutSec = 60), 60)
            val st = SudoGrant.parse(r.out)
            // Revoke counts as success only when the server reports it needs a password again.
            if (st == SudoGrantState.Password) states[s.id] = st
            else { why = if (st is SudoGrantState.Unknown) st.why else SudoGrant.errorOf(r.out, r.err); errors[s.id] = why!! }
        } finally { busy.remove(s.id); load(s) }
        return why
    }

}
