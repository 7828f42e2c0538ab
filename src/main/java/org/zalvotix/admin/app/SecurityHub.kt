package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.health.KeyChange
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.PlainFacts
import org.zalvotix.admin.health.PlainSecurity
import org.zalvotix.admin.health.SecurityAlert
import org.zalvotix.admin.health.SecurityAlerts
import org.zalvotix.admin.health.SecurityDoc
import org.zalvotix.admin.health.SecurityRead
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.SshMode

/**
 * Reads each server's security state (SSH keys, open ports and the like) over
 * SSH, keeps the latest read and its doc per server, and raises a notice for
 * what is new.
 */
class SecurityHub(private val c: Controller) {
    /**
     * The latest read of each server, whether Ok, NeedsUpgrade or Failed.
     */
    val reads: SnapshotStateMap<String, SecurityRead> = mutableStateMapOf()

    /** The doc of each server's last good read. */
    val docs: SnapshotStateMap<String, SecurityDoc> = mutableStateMapOf()

    /** A read is in flight for the server, so a second one is not started. */
    val busy: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    /**
     * The time each server's last unforced or forced poll started.
     */
    private val last = HashMap<String, Long>()
    private val limiter = RateLimit(6)

    /** The facts of each server's last plain read, used when accepting a baseline. */
    private val facts = HashMap<String, PlainFacts>()

    /**
     * For example, server "a1" gives "a1:security".
     */
    private fun modeKey(s: Server): String = "${s.id}:security"

    fun mode(s: Server): StepMode {
        val raw = c.settings.stepModes.get(modeKey(s)) ?: return StepMode.AUTO
        // An unknown stored name falls back to AUTO, as does a missing one.
        return StepMode.values().find { it.name == raw } ?: StepMode.AUTO
    }

    fun setMode(
        s: Server,
        m: StepMode,
    ) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(s) to m.name)))
    }

    fun doc(s: Server): SecurityDoc? = docs.get(s.id)

    /**
     * The ids of this app's devices (enrolled, this one, and those paired to
     * servers) and the SSH fingerprints of the enrolled devices.
     */
    private fun ownIds(): Pair<Set<String>, Set<String>> {
        val peers = c.settings.enrolled.map { it.id }
        // If the device id can't be read, only this device is left out of the ids.
        val own = runCatching { c.enroll.deviceId() }.getOrNull()
        val servers = c.servers.mapNotNull { s -> s.paired?.deviceId }
        val ids: Set<String> = (peers + listOfNotNull(own) + servers).toSet()
        // Blank fingerprints are dropped so they can't match a key.
        val fps: Set<String> = c.settings.enrolled.map { it.sshFp }.filter { it.isNotBlank() }.toSet()
        return Pair(ids, fps)
    }

    /** True when the last read came back as [SecurityRead.NeedsUpgrade]. */
    fun needsUpgrade(s: Server): Boolean = reads.get(s.id) is SecurityRead.NeedsUpgrade

    /**
     * Reads [s]'s security state and records it, at most once per [EVERY_MS]
     * unless [force], and only for a server that is online with working SSH.
     * Afterwards the server's blocks are reconciled and its SSH VPN state read.
     */
    suspend fun poll(
        s: Server,
        force: Boolean = false,
    ) {
        if (!(c.hasSsh(s) && c.reach.get(s.id) == Reach.ONLINE && c.sshMode.get(s.id) == SshMode.OK)) return
        val now = c.p.now()
        // last defaults to 0, so a server's first poll always passes. EVERY_MS is 600,000 ms, ten
        // minutes.
        if (!force && now - (last.get(s.id) ?: 0L) < EVERY_MS) return
        if (busy.get(s.id) == true) return
        busy.put(s.id, true)
        try {
            // The time is stored before the read, so a poll that fails or returns early still
            // waits out the interval unless forced.
            last.put(s.id, now)
            if (c.bank.who(s) == SshWho.Login) {
                // Returning here skips the reconcile and VPN read below, while finally still
                // clears busy.
                if (withContext(c.p.io) { c.ssh.signIn(s, false) } != SignIn.OK) return
            }
            val caps = c.caps.of(s)
            val read =
                if (caps != null && caps.basic) {
                    plainRead(s, caps)
                } else {
                    val r = c.health.lp(s, *arrayOf("security", "events", "--since", "24h", "--json"), timeoutSec = 40)
                    SecurityRead.of(r.exit, r.out, c.p.now(), s.paired?.version)
                }
            when (read) {
                is SecurityRead.Ok -> {
                    // The device keys are read first; a failure there does not stop this read.
                    runCatching { c.deviceKeys.read(s) }
                    // This app's own keys are left out of the doc.
                    val own = ownIds()
                    val keep = c.keyRec.roles(s)
                    val raw = read.doc.withoutKeys({ keepKey(own, keep, it) })
                    docs.put(s.id, raw)
                    reads.put(s.id, SecurityRead.Ok(raw))
                    // Alerts are only for what was not already seen.
                    val seen = c.settings.securitySeen.get(s.id)?.toSet()
                    val alerts = SecurityAlerts.diff(s.name, raw, seen)
                    // Alerts keyed "k:" count as keys and those keyed "p:" as ports.
                    c.weekly.record("keys", alerts.count { a -> a.key.startsWith("k:") })
                    c.weekly.record("ports", alerts.count { a -> a.key.startsWith("p:") })
                    tell(s, alerts)
                    // The stored list is sorted, so a change in order alone never rewrites
                    // settings.
                    val now2 = SecurityAlerts.now(raw).toList().sorted()
                    if (c.settings.securitySeen.get(s.id) != now2) {
                        c.updateSettings(c.settings.copy(securitySeen = c.settings.securitySeen + (s.id to now2)))
                    }
                }
                is SecurityRead.NeedsUpgrade -> {
                    reads.put(s.id, read)
                    // The doc is dropped so no older doc is shown beside a read that needs an
                    // upgrade.
                    docs.remove(s.id)
                }
                is SecurityRead.Failed -> {
                    // A failed poll never replaces a good read.
                    if (reads.get(s.id) !is SecurityRead.Ok) reads.put(s.id, read)
                }
            }
        } finally {
            // This runs on every exit from the try, including an early return or a thrown error,
            // so a server is never left marked busy.
            busy.remove(s.id)
        }
        // These run only when the try finished normally. Their own failures are ignored.
        runCatching { c.blocks.reconcile(s) }
        runCatching { c.sshVpn.read(s) }
    }

    /**
     * Reads a basic server's security state with one script and builds the doc
     * against its saved baseline, saving a first baseline when there is none.
     * Exit 255 means SSH could not connect.
     */
    private suspend fun plainRead(
        s: Server,
        caps: Capabilities,
    ): SecurityRead {
        val r = c.caps.run(s, PlainSecurity.script(caps), 60)
        if (r.exit == 255) return SecurityRead.Failed("Couldn't reach the server over SSH.")
        val f = PlainSecurity.parse(r.out, c.p.crypto) ?: return SecurityRead.Failed("The server's answer wasn't understood.")
        facts.put(s.id, f)
        // With no saved baseline, the first read becomes the baseline, so whatever it finds counts
        // as normal.
        val baseline =
            c.settings.plainBaselines.get(s.id) ?: PlainSecurity.baselineOf(f, c.p.now()).also { b ->
                c.updateSettings(c.settings.copy(plainBaselines = c.settings.plainBaselines + (s.id to b)))
            }
        return SecurityRead.Ok(PlainSecurity.doc(f, baseline, caps.crowdsec, c.p.now()))
    }

    /** Polls [s] now, forced, in the controller's scope without waiting for it. */
    fun refresh(s: Server) {
        c.scope.launch { poll(s, true) }
    }

    /** Drops everything held for the server [id]. */
    fun forget(id: String) {
        // Seen alerts and baselines in settings are kept.
        facts.remove(id)
        reads.remove(id)
        docs.remove(id)
        busy.remove(id)
        last.remove(id)
    }

    private fun tell(
        s: Server,
        alerts: List<SecurityAlert>,
    ) {
        // Notices go out only when notifications are on and the server's security mode is AUTO.
        if (alerts.isEmpty() || !c.settings.notifications || mode(s) != StepMode.AUTO) return
        if (c.settings.notifyOff.contains(AlertKind.SECURITY_NEW.key)) return
        // One notice per alert, rate-limited per server and alert key.
        for (a in alerts) {
            if (limiter.allow("${s.id}:${a.key}", c.p.now())) {
                // The limiter has already counted this alert even when the notice is held.
                if (c.notices.hold(s.id)) continue
                val section = if (a.key.startsWith("k:")) ServerSection.KEYS else ServerSection.OVERVIEW
                c.p.notifier.notify(a.title, a.body, "Open") {
                    c.openSection(s, section)
                    c.bringToFront?.invoke()
                }
            }
        }
    }

    /**
     * Accepts [s]'s current SSH keys and open ports as normal, then polls it
     * again. Returns a message when that did not work, null when it did.
     */
    suspend fun accept(s: Server): String? {
        if (c.caps.of(s)?.basic == true) {
            // A basic server's baseline is kept here, built from the facts of a fresh read.
            poll(s, true)
            // facts holds the last parsed read. It can predate this poll when the poll returned
            // early or could not parse.
            val f = facts.get(s.id) ?: return "Couldn't look at ${s.name} just now."
            c.updateSettings(c.settings.copy(plainBaselines = c.settings.plainBaselines + (s.id to PlainSecurity.baselineOf(f, c.p.now()))))
            c.users.log(s, "Accepted the SSH keys and open ports as normal")
            // The second poll rebuilds the doc against the baseline just saved.
            poll(s, true)
            return null
        }
        val r = c.health.lp(s, *arrayOf("security", "baseline", "--json"), timeoutSec = 30)
        // This is checked before the exit code, since a missing CLI also exits non-zero.
        if (r.out.contains("lp-no-cli")) return "ZalvoTix isn't on ${s.name}."
        // A failing exit whose output is not JSON is taken as a CLI too old for this command.
        if (r.exit != 0) return if (LpCli.json(r.out) == null) "Needs ZalvoTix 0.10.58." else "${s.name} didn't take it."
        c.users.log(s, "Accepted the SSH keys and open ports as normal")
        poll(s, true)
        return null
    }

    /**
     * True for one of this app's own keys: an enrolled device's fingerprint, a
     * key recorded as its own, or one labelled as an app or root key of one of
     * its devices.
     */
    private fun keepKey(
        own: Pair<Set<String>, Set<String>>,
        roles: Map<String, KeyRoleOf>,
        k: KeyChange,
    ): Boolean {
        if (k.fingerprint in own.second) return true
        val record = roles.get(k.fingerprint)
        if (record?.role == KeyRole.OWN) return true
        if (k.fingerprint in c.ownFingerprints() || k.fingerprint in c.appKeys.fingerprints()) return true
        // The label has the form "zalvotix-app:ID" or "zalvotix-root:ID", and ID must be one
        // of this app's device ids.
        return k.label.substringBefore(':') in setOf("zalvotix-app", "zalvotix-root") && k.label.substringAfter(':', "") in own.first
    }

    companion object {
        /** Least time between two unforced polls of one server. */
        const val EVERY_MS: Long = 600_000L
    }
}
