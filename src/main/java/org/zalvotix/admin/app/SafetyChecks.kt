package org.zalvotix.admin.app

import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.RootLogin
import org.zalvotix.admin.install.ServerChecks
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/**
 * The safety checks of a server, and the place that decides whether a found problem
 * may be allowed to stay.
 */
object SafetyChecks {

    /** Checks whose problems can never be allowed. */
    private val riskIds = setOf("unlocksaved", "lpready")

    /**
     * Allowances are stored as choices under this prefix, so their keys stay apart from a bare
     * step id.
     */
    private fun key(id: String) = "allow:$id"

    /** Whether this step has been checked on the server yet. */
    fun checked(x: StepCtx, step: InstallStep): Boolean {
        // With no server, no step counts as checked.
        val s = x.server ?: return false
        // Only keyhygiene, dnsrecords and unlocksaved can report not yet checked; every other id
        // counts as checked.
        return when (step.id) {
            "keyhygiene" -> x.c.bank.findings(s) != null
            "dnsrecords" -> x.c.dnsWanted.rows[s.id] != null
            "unlocksaved" -> x.c.secretsAvailable
            "vpnsaved" -> true
            else -> true
        }
    }

    /** Whether a problem found on this server may be waved away. */
    fun canAllow(step: InstallStep, st: StepStatus) =
        step.id !in riskIds && (st is StepStatus.Found || st is StepStatus.Wrong)

    /** What was found, used to tell whether an allowance still fits. */
    private fun sig(st: StepStatus) = when (st) {
        is StepStatus.Wrong -> st.what
        is StepStatus.Found -> st.what
        else -> ""
    }

    /**
     * When an allowance was made, or null if there isn't one, or if what it was
     * made for has since changed.
     */
    fun allowedAt(x: StepCtx, step: InstallStep, st: StepStatus): Long? {
        val kept = x.chosen(key(step.id)) ?: return null
        // The stored value is "time|finding", e.g. "123|two unknown keys"; no number before the
        // first '|' means no allowance.
        val at = kept.substringBefore('|').toLongOrNull() ?: return null
        // The allowance lapses as soon as the finding text differs. An empty signature never
        // matches, so only Found or Wrong statuses can show as allowed.
        return at.takeIf { kept.substringAfter('|') == sig(st) && sig(st).isNotEmpty() }
    }

    /** Record that this problem is allowed to stay this way, naming what it was. */
    fun allow(x: StepCtx, step: InstallStep, st: StepStatus) {
        // Problems that canAllow rejects are ignored here. allowedAt splits at the first '|', so a
        // finding that contains '|' still matches.
        if (canAllow(step, st)) x.choose(key(step.id), "${x.c.p.now()}|${sig(st)}")
    }

    /** Take the allowance back. */
    fun undo(x: StepCtx, step: InstallStep) = x.forgetChoice(key(step.id))

    /** Each check of this server with its status, whether it has run, and its allowance. */
    fun of(c: Controller, s: Server): SafetySummary {
        val x = c.installer.ctxFor(s)
        return SafetySummary(ServerChecks.listFor(x).map { pair ->
            val step = pair.first
            val st = pair.second
            SafetyRow(step, st, checked(x, step), allowedAt(x, step, st), step.counts(x))
        })
    }

    /** Runs the checks that haven't run yet; a failing one is skipped. */
    suspend fun runPending(c: Controller, s: Server) {
        val cx = c.installer.ctxFor(s)
        // Runs only when hardening is on AUTO. A failure is ignored, so the checks below still
        // run.
        if (cx.mode(HardenStep.id) == StepMode.AUTO) {
            try { RootLogin.work(cx) } catch (_: Exception) {}
        }
        // Only the step is taken; the status from listFor isn't used here.
        for ((step) in ServerChecks.listFor(cx)) {
            if (checked(cx, step)) continue
            val act = when (step.id) {
                "keyhygiene" -> StepChoice("scan", "Check now")
                "dnsrecords" -> StepChoice("check", "Check now")
                else -> null
            }
            // Checks with no action here stay unchecked. Exceptions are swallowed so that one
            // failing check doesn't stop the rest. The trailing lambda does nothing.
            if (act != null) try { step.act(cx, act) { } } catch (_: Exception) {}
        }
    }

    /** What the check actually looks at, in one plain line. */
    fun whatItChecks(id: String) = when (id) {
        "unlocksaved" -> "That the disk password is kept in LibreVault, so the server can be unlocked after a restart."
        "vpnsaved" -> "That each device's private network settings are kept on this device, so a device can be set up again."
        "keyhygiene" -> "Which keys can log in to this server, and that each one is known."
        "dnsrecords" -> "That the server's web addresses point at it and their records are right."
        "lpready" -> "That ZalvoTix is installed on this server and paired with this app."
        else -> "Part of how this server is kept safe."
    }

    /** What is wrong, as a layman sees it. Describes the problem, not the check. */
    fun whatIsWrong(r: SafetyRow): String = r.finding ?: when (r.step.id) {
        "unlocksaved" -> "The disk password isn't kept in LibreVault yet."
        "vpnsaved" -> "Some devices' settings aren't kept on this device yet."
        "keyhygiene" -> "This device has no key of its own on the server yet."
        "dnsrecords" -> "Some records the server needs are missing."
        "lpready" -> "ZalvoTix isn't set up on this server yet."
        else -> "It isn't set up yet."
    }

    /** What fixing it actually does. */
    fun whatFixDoes(id: String) = when (id) {
        "unlocksaved" -> "Asks for the disk password once, checks it against the server without restarting it, and hands it to LibreVault."
        "vpnsaved" -> "Opens the devices list, where each device's settings are kept on this device."
        "keyhygiene" -> "Gives this device its own key and lists the keys nobody knows. Nothing is removed without your yes."
        "dnsrecords" -> "Opens the web address page, where the missing records are added through your DNS company."
        "lpready" -> "Opens Setup on this server at the step that is still to do (and pairs this app first, if it isn't paired yet)."
        else -> "Opens the step that sets it up."
    }
}
