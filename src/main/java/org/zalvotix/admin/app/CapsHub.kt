package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.CapsProbe
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Per-server capability detection, shared app-wide. Probes each server with [CapsProbe] and caches
 * the answer, plus whether the box can be reached as root.
 */
class CapsHub(private val c: Controller) {
    val caps: SnapshotStateMap<String, Capabilities> = mutableStateMapOf()
    /**
     * Probe times keyed by server id, read only for the maxAgeMs check and cleared together with
     * caps in forget.
     */
    private val at = HashMap<String, Long>()
    val rootOk: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /** The last-detected capabilities for [s], or null if not yet probed this session. */
    fun of(s: Server): Capabilities? = caps[s.id]
    /** True when [s] runs ZalvoTix, or not yet probed. */
    fun isLp(s: Server): Boolean = caps[s.id]?.lp ?: true
    /** The software shown for [s]: the probed label, or the ZalvoTix default. */
    fun label(s: Server): String = caps[s.id]?.label ?: "ZalvoTix"

    /**
     * Probe [s] and cache the result. Returns the cached value within [maxAgeMs] of the last probe
     * unless [force]. Unreachable leaves the previous value (or null).
     */
    suspend fun probe(s: Server, force: Boolean = false, maxAgeMs: Long = 0): Capabilities? {
        val now = c.p.now()
        // With the default maxAgeMs of 0 the age check can never pass, so every call probes again;
        // with 60000, a probe 20000 ms after the last returns the cached value.
        if (!force && caps[s.id] != null && now - (at[s.id] ?: 0L) < maxAgeMs) return caps[s.id]
        val r = run(s, CapsProbe.SCRIPT, timeoutSec = 30)
        // Exit 255 or a timeout counts as unreachable and leaves the cache untouched; an
        // unparsable reply also changes nothing.
        if (r.exit != 255 && !r.timedOut) {
            CapsProbe.parse(r.out)?.let {
                caps[s.id] = it; at[s.id] = now
                // A reachable backup server gets "backupsink" added to its saved apps if missing.
                if (it.backupServer && !(s.apps ?: emptyList()).contains("backupsink"))
                    c.upsertApps(s, (s.apps ?: emptyList()) + "backupsink")
                // A backup-only server (not ZalvoTix, no zalvotix app listed, not paired)
                // loses its ZalvoTix mark.
                if (it.backupServer && !it.lp && (s.apps ?: emptyList()).contains("backupsink") &&
                    !(s.apps ?: emptyList()).contains("zalvotix") && s.paired == null)
                    c.dropZalvoTixMark(s.id)
            }
        }
        return caps[s.id]
    }

    /** Drop cached caps (server removed or credential rotated). */
    fun forget(id: String) { caps.remove(id); at.remove(id) }

    /** Run one script on [s] through `sh -s` as its saved account. */
    suspend fun run(s: Server, script: String, timeoutSec: Int = 30): RunResult = withContext(
        c.p.io,
    ) { c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", script, (timeoutSec + 15) * 1000)) }

    /** [s] itself if it already logs in as root, else a copy of it that logs in as root. */
    internal fun rootTarget(s: Server): Server = if (s.sshUser == "root") s else s.copy(sshUser = "root")

    /**
     * Whether this box can be reached as root: uid 0 either as the saved user or over a root login.
     * A definitive answer is cached per server; [force] re-probes. An unreachable box yields false
     * without caching it.
     */
    suspend fun probeRoot(s: Server, force: Boolean = false): Boolean {
        // A saved root login is answered without probing or caching.
        if (s.sshUser == "root") return true
        if (!force) rootOk[s.id]?.let { return it }
        val t = rootTarget(s)
        val r = withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(t), c.bank.who(t), "sh -s", "id -u\necho lp-root-ok\n", 25_000)) }
        // Both the uid line and the marker are required, so output cut short before the echo does
        // not count as root.
        val ok = r.exit == 0 && r.out.lineSequence().firstOrNull()?.trim() == "0" && r.out.contains("lp-root-ok")
        // Cache only a definitive answer: root confirmed, or a reached box without root access.
        // A connection failure (exit 255 / timeout) stays uncached and returns false for this attempt only.
        if (ok || (r.exit != 255 && !r.timedOut)) rootOk[s.id] = ok
        return ok
    }

    /** Whether admin actions may run on [s]: root is confirmed, or the probe did not find that it
     *  cannot act (an unprobed server counts as able). */
    fun canAdmin(s: Server): Boolean =
        rootOk[s.id] == true || caps[s.id]?.canAct != false

    /** Run [script] as root where this box allows, else as the regular account. */
    suspend fun runAdmin(s: Server, script: String, timeoutSec: Int = 30): RunResult {
        if (s.sshUser != "root" && probeRoot(s)) {
            val t = rootTarget(s)
            val r = withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(t), c.bank.who(t), "sh -s", script, (timeoutSec + 15) * 1000)) }
            // Only a connection failure falls back to the regular account; any other root result
            // is returned as is and not retried.
            if (r.exit != 255 && !r.timedOut) return r
        }
        return run(s, script, timeoutSec)
    }
}
