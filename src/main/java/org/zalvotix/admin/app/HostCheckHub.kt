package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import java.util.HashMap

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.zalvotix.admin.caps.IpAddr
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.OvhDnsHost
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

/**
 * Checks whether a server can host apps: its memory and disk, a verdict per app, its mail
 * setup, and whether its port 25 can be reached from outside.
 *
 * One call to `--can-host` returns the memory and the disk AND a verdict for every app it is shown.
 * Mail is a second call.
 */
class HostCheckHub(private val c: Controller) {

    /** Where the work for one server stands. */
    val phases = mutableStateMapOf<String, HostPhase>()
    /** The two answers about a server, held separately because they are fetched separately. */
    val mail = mutableStateMapOf<String, HostMail>()
    val facts = mutableStateMapOf<String, CanHost>()
    /** Can the rest of the internet reach this server's port 25, tested from another one. */
    val outside = mutableStateMapOf<String, Outside>()
    /** The outcome of the last reverse-name change, shown next to the fix button. */
    val notes = mutableStateMapOf<String, String>()
    /** Servers with a reverse-name change in flight, so the button waits for an answer. */
    val fixing = mutableStateMapOf<String, Boolean>()

    /** Non-null while one app is waiting on a decision. */
    var gate: AppGate? by mutableStateOf(null)

    private val readAt = HashMap<String, Long>()

    /** Overrides for the wanted reverse name and for the reverse-name control. */
    internal var mailName: ((Server) -> String?)? = null
    internal var reverseOps: ((Server) -> ReverseOps?)? = null

    /** Apps that run a mail server. */
    private val mailApps = setOf("stalwart")

    /** Usable means a ZalvoTix server that is not a paired member and that we can reach over SSH. */
    fun canUse(s: Server): Boolean =
        s.runsZalvoTix == true && s.paired?.isMember != true && c.hasSsh(s)

    /** A report ten minutes old no longer describes the server. */
    fun stale(s: Server): Boolean {
        // 600_000 ms is ten minutes, counted from when the last read began. A server that was
        // never read is not stale.
        return canUse(s) && (readAt[s.id]?.let { c.p.now() - it > 600_000L } ?: false)
    }

    private class Out(val out: String, val dropped: Boolean)

    /** Run one CLI command on the server. Dropped means no answer: SSH failed or it timed out. */
    private suspend fun ask(s: Server, args: List<String>, timeoutSec: Int): Out {
        /**
         * The connection gets ten seconds more than the command's own limit, so the command's
         * limit is reached first.
         */
        val r = c.caps.run(s, LpCli.script(args.toTypedArray(), timeoutSec = timeoutSec), timeoutSec + 10)
        /**
         * 255 is the exit code ssh uses for its own errors, as opposed to the remote command's.
         */
        return Out(r.out, dropped = r.exit == 255 || r.timedOut)
    }

    /** Ask once, in the background. */
    fun refresh(s: Server) {
        // Only the first refresh shows CHECKING. A server with a result keeps showing it while it
        // refreshes.
        if (phases[s.id] == null) phases[s.id] = HostPhase.CHECKING
        c.scope.launch { read(s) }
    }

    /** Reads the mail report and the host facts, then tests port 25 from outside. */
    suspend fun read(s: Server) {
        if (!canUse(s)) return
        // Stamped before asking, so a failed read also restarts the ten-minute clock.
        readAt[s.id] = c.p.now()
        val m = ask(s, HostCheckCli.mailArgs(), timeoutSec = 120)
        val f = ask(s, HostCheckCli.canHostArgs(), timeoutSec = 60)
        val mm = HostCheckCli.mail(m.out)
        val ff = HostCheckCli.canHost(f.out)
        if (mm != null) mail[s.id] = mm
        if (ff != null) facts[s.id] = ff
        phases[s.id] = when {
            mm != null || ff != null -> HostPhase.READY
            // Old means it answered and there is nothing to read. Dropped means it never did.
            !m.dropped || !f.dropped -> HostPhase.OLD
            // Both calls dropped. Earlier reports stay in the maps, so the card stays READY with
            // them. It is FAILED only when nothing was ever read.
            mail[s.id] == null && facts[s.id] == null -> HostPhase.FAILED
            else -> HostPhase.READY
        }
        // The second half of the same check: can anything outside reach port 25.
        // Only asked when the mail report came back.
        if (mm != null) outside[s.id] = probeFromOutside(s, mm)
    }

    /** The address to reach, and nothing else. A private address here would lie about the test. */
    private fun publicAddress(s: Server): String? {
        val raw = (c.dnsWanted.ipOf(s) ?: s.host).trim()
        return raw.takeIf {
            it.isNotBlank() && !Commands.isPrivateAddress(it) && LpCli.plainValue(it)
        }
    }

    /** Tests port 25 from another usable server. UNKNOWN when the test can't be run or
     *  nothing is listening yet. */
    private suspend fun probeFromOutside(s: Server, m: HostMail): Outside {
        if (!m.listening) return Outside(HostLook.UNKNOWN,
            "Nothing is listening on port 25 yet, so there is nothing to reach")
        val to = publicAddress(s) ?: return Outside(HostLook.UNKNOWN,
            "This server has no public address to reach")
        // The test runs from one server only, the first other usable one in list order.
        val asker = c.servers.firstOrNull { it.id != s.id && canUse(it) }
            ?: return Outside(HostLook.UNKNOWN, "Can't test from outside yet. Add another server and it can")
        val r = ask(asker, HostCheckCli.probeArgs(to), timeoutSec = 30)
        val p = HostCheckCli.probe(r.out)
        return when {
            p == null && r.dropped -> Outside(HostLook.UNKNOWN,
                "Can't test from outside yet: ${asker.name} didn't answer",
                other = asker.name)
            // The asker answered but didn't understand the probe.
            p == null -> Outside(HostLook.UNKNOWN,
                "Update ZalvoTix on ${asker.name} to test this",
                other = asker.name)
            p.open -> Outside(HostLook.GOOD,
                "Other servers can reach port 25 here", other = asker.name)
            else -> Outside(HostLook.PROBLEM,
                "Port 25 can't be reached from outside (tried from ${asker.name})",
                other = asker.name)
        }
    }

    /** The mail problems one server has, plus its resource problems, for a badge beside its name. */
    fun problems(s: Server): Int {
        // Without a mail report only the resource problems are counted.
        val m = mail[s.id] ?: return resourceProblems(s)
        // A local shadowing the `mail` map. An outside test never run counts as UNKNOWN, not a
        // problem.
        val mail = listOf(m.outbound.look, m.ptr.look, m.lists.look, outside[s.id]?.look ?: HostLook.UNKNOWN)
        return mail.count { it == HostLook.PROBLEM } + resourceProblems(s)
    }

    /** Warnings about the machine itself: memory and free disk. */
    fun resourceProblems(s: Server): Int {
        val f = facts[s.id]?.server ?: return 0
        return listOf(memoryLook(f), diskLook(f)).count { it == HostLook.PROBLEM }
    }

    /** Under a gigabyte of memory is a machine that cannot run an app alongside the system. */
    fun memoryLook(f: HostServer): HostLook =
        if (f.ramMb in 1L until 1024L) HostLook.PROBLEM else HostLook.GOOD

    /** Under ten gigabytes of free disk is a problem. */
    fun diskLook(f: HostServer): HostLook =
        if (f.diskFreeGb < 10) HostLook.PROBLEM else HostLook.GOOD

    /** The reverse name this server should have: the injected one, else `mail.` plus the first
     * mail domain that points at this server. */
    fun ptrWanted(s: Server): String? {
        // The injected name wins unchecked. It is only validated in fixPtr.
        mailName?.invoke(s)?.let { return it }
        val d = c.domains.rows()
            .firstOrNull { it.mail && it.servers.any { sv -> sv.id == s.id } }?.name ?: return null
        // A domain "Example.org" gives "mail.example.org".
        return "mail.${d.lowercase()}"
    }

    /** The hosting company's reverse-name control. The injected one when set, otherwise
     *  OVH's, through the connected OVH DNS account. */
    private fun opsFor(s: Server): ReverseOps? {
        // The injected control is used even when the provider is not OVH.
        reverseOps?.let { return it(s) }
        if (s.provider.type != ProviderType.OVH || !c.ovh.connected) return null
        val h = c.domains.host("ovh") as? OvhDnsHost ?: return null
        return object : ReverseOps {
            override suspend fun current(ip: String) =
                withContext(c.p.io) { h.reverseOf(ip) }
            override suspend fun set(ip: String, name: String) {
                withContext(c.p.io) { h.setReverse(ip, name) }
            }
        }
    }

    /** Offer the fix only where it can be made: a bad reverse name on an IPv4 address, a wanted
     *  name, and a way to set it. */
    fun canFixPtr(s: Server): Boolean {
        val m = mail[s.id] ?: return false
        return m.ptr.look == HostLook.PROBLEM && m.ptr.ipv4.isNotBlank()
            && ptrWanted(s) != null && opsFor(s) != null
    }

    /** Set the reverse name to [ptrWanted], then read it back. */
    fun fixPtr(s: Server) {
        val m = mail[s.id] ?: return
        val target = ptrWanted(s) ?: return
        val ip = m.ptr.ipv4
        val ops = opsFor(s) ?: return
        // A second tap while a change is in flight does nothing.
        if (fixing[s.id] == true) return
        // Validate before the call. A bad value should not leave the account touched.
        if (!IpAddr.valid(ip) || ip.contains('/')) {
            notes[s.id] = "That isn't a single address. Nothing was changed."
            return
        }
        // Labels of 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen, at
        // least two of them. "mail.example.org" passes. "localhost" and "mail.example.org." fail.
        if (!Regex("[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)+")
                .matches(target)) {
            notes[s.id] = "That isn't a host name. Nothing was changed."
            return
        }
        // Set before launching, so the guard holds before the coroutine starts.
        fixing[s.id] = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                ops.set(ip, target)
                // Read the name back instead of trusting the change.
                val now = runCatching { ops.current(ip) }.getOrNull()
                // Null never equals the target. Names compare without case, as DNS does.
                if (now.equals(target, ignoreCase = true)) {
                    // Only the reverse-name part is replaced. The rest is copied from the report
                    // read before the change.
                    mail[s.id] = HostMail(
                        m.outbound,
                        PtrPart("ok", ip, target, true, "Reverse name is $target"),
                        m.lists, m.port25, m.mailApp)
                    notes[s.id] = "The reverse name is now $target."
                } else {
                    notes[s.id] = "The company accepted it, but still shows " +
                        (now ?: "no reverse name") + ". Look again in a minute."
                }
            } catch (x: DnsException) {
                notes[s.id] = x.message ?: "The company would not set it."
            } catch (x: Exception) {
                notes[s.id] = "Something went wrong (${x::class.simpleName})."
            } finally {
                // Cleared on every outcome so the button is never stuck waiting.
                fixing[s.id] = false
            }
        }
    }

    /** Whether the app runs a mail server. */
    fun isMailApp(app: String): Boolean = app in mailApps

    /**
     * One read on the server an app is about to move to: a verdict for every app that isn't OK,
     * and the mail report when a mail app is among them. The mail report is kept for the host card.
     *
     * The first value of the result says whether there was an answer at all.
     */
    suspend fun checkForMove(t: Server, apps: List<String>): MoveHostCheck {
        // Names that aren't plain values are dropped silently, never sent.
        val names = apps.filter { LpCli.plainValue(it) }
        if (!canUse(t) || names.isEmpty()) return MoveHostCheck(false, emptyList(), null)
        val ff = HostCheckCli.canHost(ask(t, HostCheckCli.canHostArgs(names), timeoutSec = 60).out)
        // Mail is only read when a mail app is among them, since it costs another round trip.
        val m = if (names.any { it in mailApps })
            HostCheckCli.mail(ask(t, HostCheckCli.mailArgs(), timeoutSec = 120).out) else null
        // Keep the mail report for the host card.
        if (m != null) mail[t.id] = m
        // One readable answer is enough for true.
        if (ff == null && m == null) return MoveHostCheck(false, emptyList(), null)
        // True with an empty list means every app was OK.
        val verdicts = (ff?.apps ?: emptyList()).filter { it.verdict != Verdict.OK }
        return MoveHostCheck(true, verdicts, m)
    }

    /**
     * One question at the moment of install: can THIS server run the app. A fresh round trip,
     * not a cached answer. Raises the gate when there is something to stop for, otherwise calls
     * [go] with `false`.
     *
     * Returns whether the check was started. When it was, [go] is called later, directly or
     * through the gate.
     */
    fun checkBefore(s: Server, app: String, go: (anyway: Boolean) -> Unit): Boolean {
        // On false nothing runs and go is never called.
        if (!canUse(s) || !LpCli.plainValue(app)) return false
        c.scope.launch {
            val o = ask(s, HostCheckCli.canHostArgs(listOf(app)), timeoutSec = 60)
            val v = HostCheckCli.canHost(o.out)?.apps?.firstOrNull { it.app == app }
            // Mail apps also get the mail report, turned into a warning line.
            val mailNote = if (app in mailApps)
                HostCheckCli.mail(ask(s, HostCheckCli.mailArgs(), timeoutSec = 120).out)?.let(::mailLine)
            else null
            when {
                // `&&` binds tighter than `||`. The gate opens for a non-OK verdict or any mail
                // note. The verdict shown is the app's own, then WARN when only a mail note
                // exists. So an OK verdict with a mail note still shows OK.
                v != null && v.verdict != Verdict.OK || mailNote != null -> gate =
                    AppGate(s, app, v?.verdict ?: Verdict.WARN.takeIf { mailNote != null } ?: Verdict.OK,
                        v?.reasons ?: emptyList(), mailNote, go)
                else -> go(false)
            }
        }
        return true
    }

    /** What, if anything, is worth stopping for about mail: mail that can't leave the server,
     *  or port 25 taken by something that isn't a known mail app. */
    fun mailLine(m: HostMail): String? = when {
        // Checked first, so the port-25 line only appears when mail can leave.
        m.outbound.look == HostLook.PROBLEM ->
            "Your hosting company blocks email from this server, so mail it sends won't leave. LibrePost can send it for you."
        // Port 25 held by a known mail app is not worth stopping for.
        m.port25.used && m.mailApp == null ->
            "Port 25 is already used by ${m.port25.by.ifBlank { "another program" }}, which mail needs."
        else -> null
    }

    /** Closes the gate and, if the person chose to install, goes on. */
    fun answerGate(install: Boolean, anyway: Boolean) {
        val g = gate ?: return
        // Cleared before go, so a gate raised by go is kept.
        gate = null
        if (install) g.go(anyway)
    }
}
