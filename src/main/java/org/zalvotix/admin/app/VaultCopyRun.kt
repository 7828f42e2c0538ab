package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.EngineWire
import kotlin.coroutines.cancellation.CancellationException

/*
 * Turns the read-only copy of the vault on another machine on or off,
 * one step at a time and in plain words. A failed turn-on is undone
 * as far as it can be, and whatever could not be undone is named.
 */

class VaultCopyRun(
    val serverId: String,
    val serverName: String,
    val backupName: String,
    val turningOn: Boolean,
    private val ops: VaultCopyOps,
) {
    enum class State { WAITING, NOW, DONE, FAILED }

    /** One step of the run, as `<backup> makes a key`, `<server> allows
     * that key to read the vault`, `<backup> takes the first copy and
     * starts it` — and the two undo steps when turning it off instead. */
    class Step(val label: String) {
        var state by mutableStateOf(State.WAITING)
    }

    val steps = mutableStateListOf<Step>()
    var running by mutableStateOf(false)
    var waitingNote: String? by mutableStateOf(null)
    /** The message shown once the run ends. */
    var message by mutableStateOf("")
    var outcome by mutableStateOf(CopyOutcome.NONE)
    /**
     * Stays null until a run ends. Every ending sets it through finish().
     */
    var result: CopyResult? = null
        private set

    private var madeKey = false
    private var allowed = false
    private var keyConfirmed = false

    /**
     * on() and off() refer to steps by these positions: 0 to 2 when turning on, 0 and 1 when
     * turning off.
     */
    init {
        if (turningOn) {
            steps += Step("$backupName makes a key for the copy")
            steps += Step("$serverName allows that key to read the vault")
            steps += Step("$backupName takes the first copy and starts it")
        } else {
            steps += Step("$backupName stops and deletes the copy")
            steps += Step("$serverName takes the key away")
        }
    }

    /**
     * False before go() runs, because the outcome is still NONE until finish() sets it.
     */
    val finished: Boolean get() = !running && outcome != CopyOutcome.NONE
    /**
     * DONE_LEFTOVER counts as done: the copy is gone, and only an unused key remains on the
     * server.
     */
    val done: Boolean get() = outcome == CopyOutcome.DONE || outcome == CopyOutcome.DONE_LEFTOVER

    /** One place every ending comes through: sets the outcome, message
     * and result, and drops `running`. */
    private fun finish(o: CopyOutcome, msg: String, r: CopyResult): CopyResult {
        outcome = o
        message = msg
        result = r
        running = false
        return r
    }

    // Any exception from an operation, except cancellation, counts as a failed answer.
    private suspend fun safe(f: suspend () -> VcOut): VcOut =
        try { f() } catch (e: CancellationException) { throw e } catch (e: Exception) { VcOut(1, "", true) }

    private fun why(o: VcOut, who0: String): String {
        // A failure flagged onServer is blamed on the server, even during a step the backup was
        // asked to do.
        val who = if (o.onServer) serverName else who0
        return when {
            o.refused -> "$who refused this device's login."
            o.unreachable -> "$who didn't answer."
            // Exit code 3 means the other side lacks what this needs. During the allow step it is
            // worded as LibreVault missing.
            o.exit == 3 -> "$who doesn't have what this needs."
            else -> "$who couldn't do it."
        }
    }

    /** Undo a partial hookup. Returns the named leftovers; empty means
     * the rollback is complete. */
    private suspend fun undo(): List<String> {
        val stuck = mutableListOf<String>()
        // The server's permission is revoked before the backup's key is removed.
        if (allowed) {
            val o = safe { ops.revoke() }
            if (!o.ok) stuck += "the key on $serverName"
        }
        if (madeKey) {
            val o = safe { ops.remove() }
            // Only counted as left behind once the key is known to exist,
            // or when the backup didn't answer.
            if (!o.ok && (keyConfirmed || o.unreachable)) stuck += "the key on $backupName"
        }
        return stuck
    }

    /** Stop at a step, undo what was done, and say exactly what was
     * left behind — if anything was. */
    private suspend fun stopOn(step: Int, because: String): CopyResult {
        steps[step].state = State.FAILED
        val i = !madeKey && !allowed
        val stuck = undo()
        val tail = if (i) "Nothing was changed." else "Nothing was left behind."
        return if (stuck.isEmpty()) finish(
            CopyOutcome.ROLLED_BACK,
            "$because $tail",
            CopyResult(ok = false, message = "$because $tail"),
        ) else finish(
            CopyOutcome.ROLLBACK_FAILED,
            "$because Putting things back didn't finish: ${stuck.joinToString(" and ")} could not " +
                "be taken away. Turn the copy off to try again.",
            CopyResult(ok = false, message = "$because Not everything could be put back."),
        )
    }

    suspend fun go(): CopyResult {
        // Every path through on() and off() ends in finish(), which clears this flag again.
        running = true
        return if (turningOn) on() else off()
    }

    private suspend fun on(): CopyResult {
        steps[0].state = State.NOW
        madeKey = true  // set before asking, so a failed answer still gets the key removed
        val p2 = safe { ops.prepare() }
        // No key can have been made if the backup was never reached or the failure was on the server.
        if (p2.neverReached || p2.onServer) madeKey = false

        // A failed answer is never parsed. JSON that can't be decoded becomes null and stops the
        // run at step 0.
        val prep = if (p2.ok) p2.json()?.let {
            runCatching { EngineWire.json.decodeFromString(VcPrepared.serializer(), it) }.getOrNull()
        } else null
        if (prep == null || prep.publicKey.isBlank() || prep.from.isBlank())
            return stopOn(0, if (p2.ok) "$backupName gave an answer that wasn't understood." else why(p2, backupName))
        steps[0].state = State.DONE
        // The prepare answer proves the key exists. From here on, a failed remove in undo()
        // reports it as left behind.
        keyConfirmed = true

        steps[1].state = State.NOW
        allowed = true  // set before asking, so a failed allow is still revoked
        val a = safe { ops.allow(prep.publicKey, prep.from) }
        if (!a.ok) return stopOn(1, if (a.exit == 3) "$serverName doesn't run LibreVault." else why(a, serverName))
        steps[1].state = State.DONE

        steps[2].state = State.NOW
        val t = safe { ops.activate() }
        val act = if (t.ok) t.json()?.let {
            runCatching { EngineWire.json.decodeFromString(VcActivated.serializer(), it) }.getOrNull()
        } else null
        // All three fields are required, and the port must be positive, or the activation is
        // treated as not understood.
        if (act == null || act.address.isBlank() || act.port <= 0 || act.certSha256.isBlank())
            return stopOn(2, if (t.ok) "$backupName gave an answer that wasn't understood." else why(t, backupName))
        steps[2].state = State.DONE
        return finish(
            CopyOutcome.DONE,
            "$backupName keeps a read-only copy of the vault on $serverName.",
            CopyResult(ok = true, address = act.address, port = act.port, certSha256 = act.certSha256),
        )
    }

    private suspend fun off(): CopyResult {
        // Remove the copy on the backup first; the key on this server
        // is only taken away after that succeeded.
        steps[0].state = State.NOW
        val r = safe { ops.remove() }
        if (!r.ok) {
            steps[0].state = State.FAILED
            // Nothing is rolled back here. The server still allows the key, because revoking only
            // follows a successful remove.
            return finish(
                CopyOutcome.STOPPED,
                "${why(r, backupName)} The copy is still on.",
                CopyResult(ok = false, message = "The copy is still on."),
            )
        }
        steps[0].state = State.DONE

        steps[1].state = State.NOW
        val v = safe { ops.revoke() }
        if (!v.ok) {
            // The copy is gone from the backup; the leftover key is
            // reported rather than rolled back.
            steps[1].state = State.FAILED
            return finish(
                CopyOutcome.DONE_LEFTOVER,
                "The copy is gone. $serverName didn't answer when asked to take the key away; it " +
                    "opens nothing now, and it is removed the next time the copy is turned off or on.",
                CopyResult(ok = true, message = "The copy is gone."),
            )
        }
        steps[1].state = State.DONE
        return finish(
            CopyOutcome.DONE,
            "The copy is gone from $backupName.",
            CopyResult(ok = true, message = "The copy is gone."),
        )
    }
}
