package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.KeyStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.status.SshMode

/**
 * Adds a server and takes it as far as its [ServerAddArgs] ask.
 *
 * Call [start], then read [phase]. Where the run stops short of the
 * end, [error] says what is missing and how to carry on. [summary] is
 * the same account written as lines, for a terminal.
 */
class ServerAddJob(
    internal val c: Controller,
    private val pollMs: Long = 1000,
    private val reachMs: Long = 120_000,
    private val certCheck: suspend (String) -> Boolean = { false },
) {
    /** The account of what has been done, as plain lines. */
    val lines = mutableStateListOf<String>()

    /** idle, running, done, failed: the state of the run. */
    var phase by mutableStateOf("idle")

    /** Where the server ended up, once it has one. */
    var serverId: String? by mutableStateOf(null)

    /** Why the run stopped short, and what to do. Empty while fine. */
    var error by mutableStateOf("")

    private fun say(s: String) { lines.add(s) }

    /**
     * Why [a] cannot run, checked without running. [start] returns
     * this as its reply.
     */
    fun problem(a: ServerAddArgs): String? {
        if (phase == "running") {
            return "A server is being added already. Check it with: server add progress."
        }
        val host = a.address.trim()
        // This allows letters, digits, dot, underscore, colon, hyphen and square brackets, 1 to
        // 253 characters, so bracketed IPv6 forms match.
        if (host.isBlank() || !Regex("[A-Za-z0-9._:\\-\\[\\]]{1,253}").matches(host)) {
            return "That address doesn't look right. Give an IP address or a name."
        }
        a.key?.let {
            if (!c.p.local.exists(it)) {
                return "The key file $it isn't there."
            }
        }
        // Example.COM. becomes example.com, the same form run uses.
        val domain = a.domain?.trim()?.lowercase()?.trimEnd('.')
        if (domain != null) {
            if (!Zone.validDomain(domain)) {
                return "$domain is not a domain name."
            }
            val answer = dnsFor(domain, a.dns)
                ?: return "No DNS company is linked for $domain. Link one in the app (Providers) or add --dns <company>."
            if (c.domains.host(answer) == null) {
                return "${c.providers.displayName(answer)} isn't connected here, so its DNS can't be changed. Link it in the app, then try again."
            }
        }
        a.backup?.let { wanted ->
            if (c.servers.none { it.name.equals(wanted, true) }) {
                return "I can't find a Backup Server called \"$wanted\". You have: " +
                    c.servers.joinToString(", ") { it.name }
            }
        }
        // The zones the DNS host lists; when they can't be read, the
        // check is skipped.
        if (domain != null) {
            val zones = try {
                c.domains.host(dnsFor(domain, a.dns)!!)!!
                    .domains().map { it.name.lowercase() }
            } catch (_: Throwable) {
                null
            }
            if (zones != null && domain !in zones) {
                // A subdomain of a listed zone passes. With example.com listed, shop.example.com
                // is accepted.
                val inside = zones.any { domain.endsWith(".$it") }
                if (!inside) {
                    val shown = c.providers.displayName(dnsFor(domain, a.dns)!!)
                    val have = zones.joinToString(", ").ifBlank { "none" }
                    return "$shown doesn't have $domain. Add it there first, or use one of: $have."
                }
            }
        }
        return null
    }

    /** The company that runs [domain]'s DNS, given the app knows it. */
    fun dnsFor(domain: String, asked: String?): String? {
        // A company given with --dns wins over anything the app knows.
        if (!asked.isNullOrBlank()) return asked
        // The longest matching settings domain wins. For a.shop.example.com, an entry for
        // shop.example.com beats one for example.com. When no entry matches, the domain row's
        // editHost is used.
        return c.settings.domains
            .filter { domain == it.name || domain.endsWith(".${it.name}") }
            .maxByOrNull { it.name.length }?.dnsProvider
            ?: c.domains.row(domain)?.editHost
    }

    /**
     * Checks [a], and if it can run at all, starts the run in the
     * background. What was wrong comes back at once instead, for the
     * remote to read; null means the run has started.
     */
    fun start(a: ServerAddArgs): String? {
        // The check comes before anything is reset, so a run in progress keeps its lines, phase
        // and serverId when a second start is refused.
        problem(a)?.let { return it }
        lines.clear()
        error = ""
        phase = "running"
        serverId = null
        c.scope.launch {
            val err = run(a)
            if (err != null) {
                error = err
                phase = "failed"
            } else {
                phase = "done"
            }
        }
        return null
    }

    /**
     * Asks [ok] until it answers, for [maxMs] or until it is yes.
     * Returns true as soon as it is.
     */
    private suspend fun waitFor(maxMs: Long, ok: suspend () -> Boolean): Boolean {
        // The first check runs before any delay, so maxMs 0 asks once. Only the poll delays are
        // counted, not the time spent inside ok(). With 120_000 and 1000 that is 121 checks, and
        // the real wait can run longer than maxMs.
        var w = 0L
        while (true) {
            if (ok()) return true
            if (w >= maxMs) return false
            delay(pollMs)
            w += pollMs
        }
    }

    // This is built on each call, so it carries the current serverId.
    private fun ctx() = StepCtx(c, serverId, PathId.PLAIN, null, false)

    /** Runs the whole add; returns why it stopped short, or null. */
    internal suspend fun run(a: ServerAddArgs): String? {
        val domain = a.domain?.trim()?.lowercase()?.trimEnd('.')?.ifBlank { null }
        val dns = domain?.let { dnsFor(it, a.dns) }
        domain?.let {
            // When started through start, problem has already required a DNS company for this
            // domain.
            say("Web address first: $it, DNS at ${c.providers.displayName(dns!!)}.")
        }

        // A server already in the app need not be saved again.
        val have = c.servers.firstOrNull { it.host == a.address.trim() }
            ?: a.name?.takeIf { it.isNotBlank() }
                ?.let { n -> c.servers.firstOrNull { it.name.equals(n, true) } }
        if (have != null) {
            serverId = have.id
            say("${have.name} is in the app already; carrying on with it.")
        } else {
            val r = ReachStep.act(StepCtx(c, null, PathId.PLAIN, null), StepChoice("save", "Save", values = mapOf(
                "host" to a.address.trim(),
                "user" to a.user,
                "port" to a.port.toString(),
                "name" to (a.name ?: ""),
            )))
            if (r is ActResult.Failed) {
                return r.message
            }
            // An Ok without a serverId, or any other result, stops the run here.
            serverId = (r as? ActResult.Ok)?.serverId ?: return "The server was not saved."
            say("Saved ${a.address}.")
        }
        var target = c.servers.first { it.id == serverId }

        if (a.key != null && target.keyPath != a.key) {
            c.upsert(target.copy(keyPath = a.key))
            // The list is read again so target carries the new key path.
            target = c.servers.first { it.id == serverId }
        }

        say("Waiting for ${target.name} to answer.")
        c.tryAgain(target)
        // With --trust-host-key, it waits here until the server is online and its SSH mode is
        // known (tryAgain cleared it) before reading it. A HOSTKEY state is only acted on once the server answers. This wait and the one
        // below can each take up to reachMs.
        if (a.trustHostKey) {
            val up = waitFor(reachMs) { c.reach[target.id] == Reach.ONLINE && c.sshMode[target.id] != null }
            if (!up) {
                return "${target.name} doesn't answer on ${a.address}:${a.port}."
            }
        }

        // Its identity, trusted the first time only when
        // --trust-host-key is given.
        if (a.trustHostKey && c.sshMode[target.id] == SshMode.HOSTKEY) {
            val hp = Commands.sshTarget(target, c.hosts)
                ?: return "${target.name} has no address."
            val ident = withContext(c.p.io) {
                c.ssh.scanHostKeys(hp.first, hp.second)
            }
            if (ident.isBlank()) {
                return "Couldn't read ${target.name}'s identity."
            }
            c.enroll.keepTrusted(target.id, ident)
            c.enroll.trustKnownHostKeys(c.servers.first { it.id == target.id })
            say("Trusted its identity (first time seen, as you asked).")
            c.tryAgain(c.servers.first { it.id == target.id })
        }

        // Both conditions must hold: it answers, and the login was made (tryAgain cleared the mode).
        val reachable = waitFor(reachMs) {
            c.reach[target.id] == Reach.ONLINE &&
                c.sshMode[target.id] == SshMode.OK
        }
        if (!reachable) {
            if (c.reach[target.id] != Reach.ONLINE) {
                return "${target.name} doesn't answer on ${a.address}:${a.port}."
            }
            return if (c.sshMode[target.id] == SshMode.HOSTKEY) {
                "${target.name}'s identity isn't known to this computer yet. " +
                    "If it is a brand new server, add --trust-host-key to trust it the first time."
            } else {
                "${target.name} answers but doesn't accept this computer's login. " +
                    "Pass a key that works with --key <file>."
            }
        }
        say("It answers and the login works.")

        // Its own key.
        if (target.keyFp == null) {
            // A new key can only be kept when the secrets store is available.
            if (!c.secretsAvailable) {
                return LibreVaultNeeded.line(c.secrets.status)
            }
            say("Making the app's own key for it.")
            when (val k = KeyStep.act(ctx(), StepChoice("new", "New key"))) {
                is ActResult.Failed -> return k.message
                is ActResult.NeedsKeeper -> return k.message
                else -> {}
            }
        } else {
            say("Its own key is kept already.")
        }
        // This is read again after KeyStep so later steps see the stored key.
        target = c.servers.first { it.id == serverId }

        // A Backup Server gets no ZalvoTix.
        if (target.runsZalvoTix != true) {
            val cap = withContext(c.p.io) {
                c.caps.probe(target)
            }
            if (cap != null && cap.backupServer) {
                say("${target.name} is a Backup Server (LibreBackup), so ZalvoTix is not installed on it.")
                // A Backup Server ends the run as done, with no pairing, domain or backup link.
                return null
            }
        }

        // ZalvoTix.
        if (target.runsZalvoTix == true) {
            say("ZalvoTix is on it already.")
        } else {
            say("Installing ZalvoTix. This takes several minutes.")
            // The wizard is taken before the step starts, and its phase is then polled.
            val w = c.wizard
            val r = InstallLpStep.act(ctx(), StepChoice("install", "Install"))
            if (r is ActResult.Failed) {
                return r.message
            }
            // 3_600_000 ms is one hour, checked every pollMs.
            val finished = waitFor(3_600_000) {
                w.installPhase == Phase.DONE || w.installPhase == Phase.FAILED
            }
            if (!finished) {
                return "The install is taking longer than an hour; I stopped waiting."
            }
            if (w.installPhase == Phase.FAILED) {
                return w.installMessage.ifBlank { "The install didn't finish." }
            }
            say("ZalvoTix is installed.")
        }
        target = c.servers.first { it.id == serverId }

        // Pairing.
        say("Pairing this app with ${target.name}.")
        c.enroll.enrolOne(target)?.let { return it }
        target = c.servers.first { it.id == serverId }
        if (target.paired == null) {
            return "Pairing with ${target.name} did not finish."
        }
        say("Paired.")

        // The domain.
        if (domain != null) {
            c.installer.wantDomain = domain
            c.installer.wantDns = dns
            c.installer.wantMove = false
            say("Writing the records for $domain.")
            c.installer.applyDomain(target, true)
            // Only "done" counts as success. Any other non-blank state is passed back as the
            // reason.
            if (c.installer.domainState != "done") {
                return c.installer.domainState
                    .ifBlank { "The records for $domain weren't written." }
            }
            // Notes on the records are passed on; they don't stop the run.
            c.installer.domainNotes.forEach { say(it) }
            say("Records written. The padlock comes with the first app on $domain.")

            a.waitCert?.let { wanted ->
                say("Waiting for the certificate of $wanted.")
                // 900_000 ms is 15 minutes.
                val full = waitFor(900_000) { certOk(wanted) }
                if (!full) {
                    return "The certificate for $wanted wasn't issued within 15 minutes."
                }
                say("The certificate for $wanted is issued.")
            }
        }

        // The backup server, last.
        a.backup?.let { wanted ->
            val bs = c.servers.first { it.name.equals(wanted, true) }
            withContext(c.p.io) {
                c.caps.probe(bs, force = true); c.caps.probe(target, force = true)
            }
            say("Pairing ${target.name} with ${bs.name}.")
            // The link steps are reported before the error is returned, so a failed pairing still
            // lists each step.
            val err = c.offsite.pair(target, bs)
            // Every step of the link is reported, done or not.
            c.backupLink.steps.forEach { s ->
                say("  ${s.title}: ${s.state.name.lowercase()}"
                    + if (s.note.isNotBlank()) " (${s.note})" else "")
            }
            if (err != null) {
                return err
            }
            say(c.backupLink.message.ifBlank { "${bs.name} will back it up." })
        }

        return null
    }

    /** Whether the certificate for [d] is issued; false when the check throws. */
    private suspend fun certOk(d: String): Boolean = try {
        // A throwing check counts as not issued yet, so polling goes on until the limit.
        certCheck(d)
    } catch (_: Throwable) { false }

    /** The run set out as plain lines, for a terminal. */
    fun summary(): String = lines.joinToString("\n").ifBlank { "No server is being added." }
}
