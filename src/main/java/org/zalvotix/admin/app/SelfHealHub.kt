package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/**
 * Self-healing a paired server's private network.
 *
 * It first hands the private network over again. If the server still doesn't answer, it
 * repairs over SSH and hands the network over once more. When neither works, it tells the
 * user to pair again.
 */
class SelfHealHub(private val c: Controller) {

    /** Per server: a repair in flight, or the advice to pair again. */
    val phase: SnapshotStateMap<String, Phase> = mutableStateMapOf<String, Phase>()

    /**
     * What the last repair attempt actually did, per server. Cleared when [fix] starts again.
     */
    val detail: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()

    /**
     * Hands the private network over again: syncs the networks, then probes the server up to
     * four times, two seconds apart, until it answers over the private network.
     *
     * `internal` and replaceable, like [repairWay].
     */
    internal var reHand: suspend (Server) -> Boolean = { s ->
        // Sync first, then probe until the server answers over the private network.
        c.networks.syncNow()
        var answered = false
        for (i in 0 until 4) {
            // A failed or throwing probe is ignored; answeredOnVpn decides. The pause also follows
            // the fourth miss, so a silent server costs four probes plus 8 s of waiting.
            withContext(c.p.io) { runCatching { c.pair.probe(s) } }
            if (c.pair.answeredOnVpn(s.id)) { answered = true; break }
            delay(2000)
        }
        answered
    }
    internal var repairWay: suspend (Server) -> Pair<HealRepair, String> = { s -> defaultRepair(s) }

    /** Where a server's repair stands. */
    enum class Phase { WORKING, PAIR_AGAIN }

    /** Whether this server shows anything at all: a fix in flight, or a mismatch worth answering. */
    fun showing(s: Server): Boolean = phase[s.id] != null || needs(s)

    /** Whether this server needs a fix: paired, with a network that is wrong, off or blocked. */
    fun needs(s: Server): Boolean {
        // An unpaired server never asks for a fix, whatever its network shows.
        if (s.paired == null) return false
        val row = c.networks.forServer(s.id) ?: return false
        return when (c.networks.state(row)) {
            is NetState.Wrong, is NetState.Off, is NetState.Blocked, -> true
            else -> false
        }
    }

    /**
     * Starts the repair in the background: hand the network over, then repair, then concede
     * "pair again". Returns immediately; [phase] carries the progress.
     */
    fun fix(s: Server) {
        // WORKING is set before the launch, so a second tap during a running repair returns here
        // and never starts a second walk.
        if (phase[s.id] == Phase.WORKING) return
        phase[s.id] = Phase.WORKING
        // Cleared so the card never shows the previous attempt's account while this one runs.
        detail.remove(s.id)
        c.scope.launch {
            val out = run(s)
            // NETWORK and REPAIRED clear the phase, so the card goes back to depending on needs()
            // alone.
            if (out == HealOutcome.PAIR_AGAIN) phase[s.id] = Phase.PAIR_AGAIN else phase.remove(s.id)
            if (out != HealOutcome.PAIR_AGAIN) c.say("Reconnected ${s.name}'s private network.")
        }
    }

    /**
     * The walk itself:
     *
     *  1. **Re-hand the network** and wait for the server to answer on it.
     *  2. **Repair** through [repairWay] if it didn't answer.
     *  3. **Re-hand again** after a repair.
     *  4. **Concede: "pair again"** when the repair or the last re-hand fails.
     *
     * Every step is written to [detail], so the card reads out what was tried and what happened.
     */
    suspend fun run(s: Server): HealOutcome {
        val tried = mutableListOf<String>()

        // 1. Re-hand the network.
        if (reHand(s)) {
            detail[s.id] = "Handed the private network over again, and ${s.name} answered."
            return HealOutcome.NETWORK
        }
        tried += "Handed the private network over again: no answer from ${s.name}."

        // 2. Repair.
        val (repair, repairDetail) = repairWay(s)
        tried += repairDetail
        if (repair != HealRepair.MENDED) {
            // This reassurance is appended on both paths that end in PAIR_AGAIN.
            tried += "Pairing again keeps this device's key and name, so nothing else changes."
            detail[s.id] = tried.joinToString("\n")
            return HealOutcome.PAIR_AGAIN
        }

        // 3. After a repair, hand the network over again.
        if (reHand(s)) {
            tried += "Handed the network over again after the repair: ${s.name} answered."
            detail[s.id] = tried.joinToString("\n")
            return HealOutcome.REPAIRED
        }
        tried += "Still no answer after the repair."
        tried += "Pairing again keeps this device's key and name, so nothing else changes."
        detail[s.id] = tried.joinToString("\n")
        return HealOutcome.PAIR_AGAIN
    }

    /** Clears the server's phase and opens the installer on the pairing path. */
    fun pairAgain(s: Server) {
        // Only the phase goes; detail stays, so what was tried can still be read.
        phase.remove(s.id)
        c.installer.open()
        c.installer.choose(PathId.HAVE_LP)
    }

    /**
     * The default repair, over SSH.
     *
     * On a backup server it runs `librebackup app repair` for this device and reads its JSON
     * reply; elsewhere it asks the pairing health check to repair the server.
     */
    private suspend fun defaultRepair(s: Server): Pair<HealRepair, String> {
        val p = s.paired ?: return HealRepair.NO_WAY to "This server isn't paired."

        if (!c.hasSsh(s)) {
            return HealRepair.NO_WAY to "No other way in: this device has no SSH way to ${s.name}."
        }
        if (c.backupServers.isBackupServer(s)) {
            // The id goes into a shell command, so it has to look like an id first.
            if (!idRx.matches(p.deviceId)) {
                return HealRepair.NO_WAY to "This device's id on ${s.name} looks wrong."
            }
            // The id sits inside single quotes, and idRx admits no quote, space or shell sign, so
            // it stays one argument. `sudo -n` fails instead of waiting for a password.
            val r = c.caps.run(s,
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                    "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "\$S librebackup app repair '${p.deviceId}' --json 2>&1\n",
                60)
            // Exit 255 means SSH couldn't reach the server.
            if (r.exit == 255) {
                return HealRepair.NO_WAY to "Couldn't reach ${s.name} over SSH."
            }
            // Because of 2>&1, stderr is parsed along with stdout; anything that isn't JSON counts
            // as a server too old for the repair.
            val doc = LpCli.json(r.out)
                ?: return HealRepair.NO_WAY to "${s.name} didn't understand the repair. It may need a newer LibreBackup."
            // Only an explicit false counts as refusal; a missing or non-boolean "ok" falls
            // through.
            if ((doc["ok"] as? JsonPrimitive)?.booleanOrNull == false)
                return HealRepair.NO_WAY to "${s.name} refused the repair."
            // `pairAgain` lists the device ids whose private network the server has lost.
            val again = (doc["pairAgain"] as? JsonArray)
                .orEmpty().mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            // Any other reply counts as mended, including an empty or missing pairAgain list.
            return if (p.deviceId in again)
                HealRepair.PAIR_AGAIN to
                    "Reached ${s.name} over SSH: this device's private network there is gone."
            else
                HealRepair.MENDED to
                    "Reached ${s.name} over SSH and mended this device's login and network."
        }
        // The health repair runs on the IO dispatcher; only the three codes below lead to pairing
        // again.
        return when (val r = withContext(c.p.io) { c.pair.health.repair(s) }) {
            is AppResult.Ok -> HealRepair.MENDED to
                "Reached ${s.name} over SSH and gave this device a new key there."
            // These codes mean re-pairing is the cure; anything else is left unmended.
            is AppResult.Err -> (if (r.code in setOf("device_gone", "no_ssh_key", "other_server"))
                HealRepair.PAIR_AGAIN else HealRepair.NO_WAY) to r.message
        }
    }

    /**
     * Drops both the phase and the detail kept for this server id.
     */
    fun forget(id: String) { phase.remove(id); detail.remove(id) }

    /** What a device id may look like before it goes into a shell command. */
    private val idRx = Regex("[A-Za-z0-9_-]{1,40}")
}
