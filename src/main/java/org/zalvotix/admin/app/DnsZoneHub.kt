package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Holds each zone's DNS records and hosting moves, as read from the server that
 * manages the domain.
 */
class DnsZoneHub(private val c: Controller) {

    val docs: SnapshotStateMap<String, ZoneDoc> = mutableStateMapOf()
    val failed: SnapshotStateMap<String, String> = mutableStateMapOf()
    val busy: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    val moves: SnapshotStateMap<String, MoveDoc> = mutableStateMapOf()
    /**
     * Holds the word shown while a move command runs for that domain.
     */
    val moveBusy: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** The one server that manages a domain's zone, if it is reachable over SSH and not a paired member. */
    fun serverOf(domain: String): Server? {
        val g = c.domains.row(domain) ?: return null
        // Falls back to the only server when no home is set. With several servers and no home, the
        // result is null.
        val home = g.home ?: g.servers.singleOrNull() ?: return null
        return home.takeIf { c.hasSsh(it) && it.paired?.isMember != true }
    }

    /**
     * Runs as the zalvotix user. Root uses runuser directly; otherwise sudo -n fails instead of
     * asking for a password. Stdin is closed so the command never waits on input, and stderr is
     * dropped.
     */
    private fun cmd(args: String): String =
        "if [ \"$(id -u)\" = 0 ]; then runuser -u zalvotix -- zalvotix $args; " +
            "else sudo -n runuser -u zalvotix -- zalvotix $args; fi 2>/dev/null </dev/null"

    private suspend fun run(s: Server, args: String, ms: Long): String? =
        withContext(c.p.io) {
            runCatching {
                c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), cmd(args), null, ms.toInt()))
            }.getOrNull()
        }?.out

    /**
     * Returns the lower-case name only if it is 3 to 253 letters, digits, dots or hyphens.
     * Otherwise the action does nothing. All maps here are keyed by this lower-case form.
     */
    private fun safe(d: String): String? {
        val n = d.lowercase()
        return n.takeIf { it.matches(Regex("[a-z0-9.-]{3,253}")) }
    }

    /** Read the zone's records, unless a read is already under way. */
    fun load(domain: String) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        if (busy[d] == true) return
        busy[d] = true
        c.scope.launch {
            val out = run(s, "dns records list --all --zone $d --json", 90_000)
            val doc = out?.let { ZoneDoc.parse(it) }
            if (doc != null) { docs[d] = doc; failed.remove(d) }
            else failed[d] = "${s.name} could not list the records (it may be older than ZalvoTix 0.10.113)."
            busy.remove(d)
        }
    }

    /** Choose who adds records to this zone, then read the zone again. */
    fun setMode(domain: String, mode: StepMode) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        val word = when (mode) { StepMode.AUTO -> "automatic"; StepMode.CHECK -> "check"; StepMode.MANUAL -> "manual" }
        c.scope.launch {
            val out = run(s, "dns zone mode $d $word --json", 30_000)
            // Cleared so the load below is not skipped by its busy check.
            busy.remove(d)
            if (out == null) {
                failed[d] = "${s.name} did not answer, so it isn't known whether the mode changed. The list below is read again."
            }
            load(d)
        }
    }

    fun addMissing(domain: String) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        busy[d] = true
        c.scope.launch {
            val out = run(s, "dns records sync --zone $d --json", 120_000)
            val doc = run(s, "dns records list --all --zone $d --json", 90_000)?.let { ZoneDoc.parse(it) }
            if (doc != null) { docs[d] = doc; failed.remove(d) }
            else failed[d] = "${s.name} could not list the records (it may be older than ZalvoTix 0.10.113)."
            busy.remove(d)
            if (out == null) failed[d] = "${s.name} did not answer, so it isn't known which records were added. " +
                "The list was read again; what shows as missing is still to do."
        }
    }

    // ---- Hosting moves --------------------------------------------------

    fun moveCheck(domain: String, to: String) =
        move(domain, "dns move $domain --to ${to.filter { it.isLetterOrDigit() || it == '-' }} --check --json", "Checking", 120_000)

    /**
     * Only letters, digits and hyphens of the target are put into the command.
     */
    fun moveYes(domain: String, to: String) =
        move(domain, "dns move $domain --to ${to.filter { it.isLetterOrDigit() || it == '-' }} --yes --json", "Moving", 600_000)

    fun moveStatus(domain: String) =
        move(domain, "dns move $domain --status --json", "Checking", 90_000)

    fun moveBack(domain: String) =
        move(domain, "dns move $domain --back --yes --json", "Putting it back", 300_000)

    private fun move(domain: String, args: String, word: String, ms: Long) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        moveBusy[d] = word
        c.scope.launch {
            val out = run(s, args, ms)
            // When the action's output does not parse, the status is asked for once so a slow or
            // lost reply can still show where the move stands. A status call is not repeated.
            val doc = MoveDoc.parse(out.orEmpty()) ?: if (!args.contains("--status"))
                MoveDoc.parse(run(s, "dns move $domain --status --json", 90_000).orEmpty())
            else null
            // With no readable answer, the state becomes "unavailable" rather than keeping an
            // older move document.
            moves[d] = doc ?: MoveDoc(false, "",
                "${s.name} did not answer, so it isn't known whether the move happened. " +
                    "Press Check status when it answers.",
                "unavailable", null, null, null, null, null, emptyList(), emptyList())
            moveBusy.remove(d)
            // Read the zone again once the move has changed something.
            if (moves[d]?.state in setOf("done", "reverted", "propagating")) load(d)
        }
    }

    /** Whether the DNS offer for this domain has been hidden. */
    fun offerHidden(domain: String): Boolean =
        c.settings.stepChoices["dnsoffer:$domain"] == "hidden"

    /**
     * Stored under "dnsoffer:" plus the domain as given.
     */
    fun hideOffer(domain: String) =
        c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices + ("dnsoffer:$domain" to "hidden")))

    /** Required records that are missing, as pairs of zone and full name. */
    fun missingLines(): List<Pair<String, String>> =
        docs.values.flatMap { d -> d.records.filter { it.required == true && it.state == "missing" }.map { d.zone to it.fqdn(d.zone) } }
}
