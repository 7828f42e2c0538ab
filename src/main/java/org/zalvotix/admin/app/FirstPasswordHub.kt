package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.platform.FirstKeyring
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

/** Sets the first password on a paired server and, where wanted, hands it to the
 *  server's secrets as a first keyring. */
class FirstPasswordHub(private val c: Controller) {
    /** Allowed password lengths. */
    companion object {
        const val MIN = 12
        const val MAX = 128
    }

    /** True while a password is being saved. */
    var busy by mutableStateOf(false)

    /** What went wrong. Empty when nothing has. */
    var message by mutableStateOf("")

    /** Whether the thing reported is a moment's trouble rather than a fact: the
     *  password was not turned away, the server could not take it. */
    var tryAgain by mutableStateOf(false)

    /** The id of the server whose password was set. */
    var doneFor by mutableStateOf<String?>(null)

    /** Where handing the password to the server's secrets stands. */
    var keyring by mutableStateOf(KeyringStep.NONE)

    /** The keyring's recovery code, when one was made. */
    var code by mutableStateOf<String?>(null)

    /** Server id and password held for one later keyring retry. In memory only. */
    private var waiting: Pair<String, String>? = null

    /** Whether this server still needs its first password. */
    fun owed(s: Server) = s.paired?.needsPassword == true

    /** Why the password can't be used yet, or null when it can. */
    fun check(password: String, again: String): String? = when {
        // These messages spell out MIN and MAX. Keep them in step if the limits change.
        password.length < MIN -> "Use at least 12 characters."
        password.length > MAX -> "Use at most 128 characters."
        again.isNotEmpty() && again != password -> "The two passwords are not the same."
        else -> null
    }

    /** Whether both fields hold the same usable password. */
    fun canSave(password: String, again: String) =
        check(password, again) == null && again == password

    /** Turns a server error into a message, and whether trying again may help. */
    internal fun words(code: String, status: Int, offline: Boolean, said: String): Pair<String, Boolean> {
        // These are tested before the code is matched, so any code that comes with a 5xx status or
        // while offline is shown as a passing failure that may be retried.
        if (code == "sync_failed" || offline || status in 500..599)
            return Pair("The server couldn't save your password just now. Nothing was changed: try again in a moment.", true)
        return when (code) {
            "password_short" -> "Use at least 12 characters." to false
            "password_long" -> "Use at most 128 characters." to false
            "missing" -> "Type a password first." to false
            "slow_down" -> "Too many tries. Wait a few minutes and try again." to true
            "use_panel" -> "This account's password is changed in the server's own control panel." to false
            "device_revoked" -> "This device was signed out of the server. Pair it again." to false
            else -> said to false
        }
    }

    /** Sets the first password. True when the server has a password afterwards. */
    suspend fun save(s: Server, password: String, again: String): Boolean {
        // A second call while one is running returns false and leaves message and tryAgain as they
        // are.
        if (busy) return false
        check(password, again)?.let { message = it; tryAgain = false; return false }
        // check lets an empty second field pass so typing isn't flagged early, but saving needs
        // both fields filled and equal.
        if (again != password) {
            message = "Type the same password twice."; tryAgain = false; return false
        }
        busy = true
        message = ""
        tryAgain = false
        try {
            return when (val r = withContext(c.p.io) {
                c.pair.onServerPublic(s) { a, k, p -> c.pair.api.passwordFirst(a, k, password, p) }
            }) {
                is AppResult.Ok -> {
                    finish(s)
                    // The record is re-read so wantsKeyring sees the keyring flags as they are
                    // now, not as they were when pairing.
                    val yours = fresh(s)
                    if (wantsKeyring(yours)) {
                        keyring = KeyringStep.MAKING
                        apply(withContext(c.p.io) { handOver(yours, password) })
                    }
                    c.sso.afterPassword(yours, password, true)
                    true
                }
                is AppResult.Err -> {
                    // The server already had a password.
                    if (r.code == "password_exists") {
                        finish(s)
                        message = "You already have a password."
                        true
                    } else {
                        val (m, t) = words(r.code, r.status, r.offline, r.message)
                        message = m
                        tryAgain = t
                        c.p.log("first password: ${r.code}")
                        false
                    }
                }
            }
        } finally {
            // busy is cleared even when the call throws or the coroutine is cancelled, so the form
            // cannot stay locked.
            busy = false
        }
    }

    /** Whether the password should also become the server's first keyring. */
    fun wantsKeyring(s: Server): Boolean {
        val p = s.paired ?: return false
        if (!p.isMember || !c.keepsOwnKeyring(s)) return false
        // The hand-over is skipped only when the keyring has been checked and found to be kept.
        if (p.keyringChecked && p.keyringKept) return false
        val lv = c.p.serverSecrets as? LibreVaultSecrets
        // A missing LibreVault, or vaultSetUp being false or null, all count as still needing a
        // keyring.
        return lv == null || lv.vaultSetUp != true
    }

    /** Re-reads a member's server, then returns the latest record of it. */
    private suspend fun fresh(s: Server): Server {
        if (s.paired?.isMember == true)
            // A failed probe is ignored and the record already stored is used instead.
            withContext(c.p.io) { runCatching { c.pair.probe(s) } }
        // If the server has been removed from the list, the record that was passed in is used.
        return c.servers.find { it.id == s.id } ?: s
    }

    /** After joining a server, makes its first keyring from the password when wanted. */
    suspend fun afterJoin(s: Server, password: String) {
        val now = fresh(s)
        if (!wantsKeyring(now)) return
        keyring = KeyringStep.MAKING
        doneFor = now.id
        // The screen is opened before the hand-over so that it shows MAKING while the work runs.
        c.go(Screen.ChoosePassword(now.id))
        apply(withContext(c.p.io) { handOver(now, password) })
        // Unlike save, afterPassword runs here only when the keyring was made.
        if (keyring == KeyringStep.MADE) c.sso.afterPassword(now, password, true)
    }

    /** What came of trying to make the keyring. `hold` is the server id and
     *  password to retry with, if any. */
    class HandOver(val step: KeyringStep, val code: String?, val hold: Pair<String, String>?)

    /** Tries to make the server's first keyring from the password, with a new
     *  recovery code, and says what came of it. */
    internal fun handOver(s: Server, password: String): HandOver {
        val newCode = RecoveryCode.make(c.p.crypto.randomBytes(20))
        val r = runCatching { c.p.serverSecrets.firstKeyring(password, newCode) }
            .getOrElse { FirstKeyring.FAILED }
        c.p.log("first password: keyring ${r.name.lowercase()}")
        return when (r) {
            FirstKeyring.DONE -> HandOver(KeyringStep.MADE, newCode, null)
            FirstKeyring.HAS_KEYRING -> HandOver(KeyringStep.NONE, null, null)
            FirstKeyring.NOT_HERE ->
                if (c.p.serverSecrets.status == SecretsStatus.NOT_INSTALLED)
                    // This is the only result that keeps the password, so retryWaiting can try
                    // again once the secrets are installed.
                    HandOver(KeyringStep.INSTALL, null, s.id to password)
                else
                    HandOver(KeyringStep.LATER, null, null)
            FirstKeyring.TOO_OLD,
            FirstKeyring.FAILED -> HandOver(KeyringStep.LATER, null, null)
        }
    }

    private fun apply(h: HandOver) {
        // Every result replaces the held pair, so a held password is dropped unless this attempt
        // holds it again.
        waiting = h.hold
        code = h.code
        keyring = h.step
    }

    /** Retries the held keyring hand-over. False when nothing was held, the
     *  server is gone, or the secrets are still not installed. */
    suspend fun retryWaiting(): Boolean {
        val (id, secret) = waiting ?: return false
        // A hold for a server that no longer exists is dropped, so it is not retried again.
        val s = c.servers.find { it.id == id } ?: run { waiting = null; return false }
        val h = withContext(c.p.io) {
            when (c.p.serverSecrets.status) {
                // Still not installed: nothing is asked and the held password stays.
                SecretsStatus.NOT_INSTALLED -> null
                else -> handOver(s, secret)
            }
        } ?: return false
        apply(h)
        if (h.step == KeyringStep.MADE) c.sso.afterPassword(s, secret, true)
        return true
    }

    /** Marks the server as no longer needing a password. */
    private fun finish(s: Server) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i >= 0) {
            val e = c.servers[i]
            // An unpaired record is neither changed nor saved, but doneFor is still set below.
            e.paired?.let {
                c.servers[i] = e.copy(
                    paired = it.copy(needsPassword = false)
                )
                c.save()
            }
        }
        doneFor = s.id
        message = ""
    }

    /** Clears everything this hub holds when the screen is left. */
    fun leave() {
        message = ""
        tryAgain = false
        doneFor = null
        code = null
        waiting = null
        keyring = KeyringStep.NONE
    }
}
