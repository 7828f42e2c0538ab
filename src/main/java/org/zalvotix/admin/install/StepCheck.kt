package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ScanPhase
import org.zalvotix.admin.model.Server

/**
 * Whether a step has had long enough to count. The timeout bounds the
 * wait; past it the step reads as not checkable.
 */
object StepCheck {
    const val TIMEOUT_MS = 90_000L

    /** What the cache alone says, before counting. */
    private fun raw(c: Controller, s: Server, stepId: String): CheckPhase = when (stepId) {
        "webaddress" -> {
            // Only domains still in use are considered; a parked one never holds it up.
            val parts = org.zalvotix.admin.install.WebAddressStep
                .all(org.zalvotix.admin.install.StepCtx(c, s.id))
                .filter { !it.parked }
            when {
                // An unchecked domain wins over one still waiting. With no active domains left,
                // the step is DONE.
                parts.any { it.unchecked } -> CheckPhase.COULDNT
                parts.any { it.records == null } -> CheckPhase.CHECKING
                else -> CheckPhase.DONE
            }
        }
        // It cannot be done until the harden reads have actually come in.
        "harden" -> when {
            // No SSH, or an inventory already present, counts as done. A missing or running scan
            // is waiting; any other scan phase means it couldn't be checked.
            !c.hasSsh(s) || c.adopt.inventory[s.id] != null -> CheckPhase.DONE
            else -> when (c.adopt.scan[s.id]?.phase) {
                null, ScanPhase.RUNNING -> CheckPhase.CHECKING
                else -> CheckPhase.COULDNT
            }
        }
        "keyhygiene" -> when {
            !c.hasSsh(s) || c.bank.findings(s) != null -> CheckPhase.DONE
            else -> CheckPhase.CHECKING
        }
        "dnsrecords" -> when (c.dnsWanted.rows[s.id]) {
            null -> CheckPhase.CHECKING
            else -> CheckPhase.DONE
        }
        else -> CheckPhase.DONE
    }

    /**
     * Resolves the answer a step *counts for*. It counts toward the gate
     * only once every read behind it has answered. See [org.zalvotix.admin.install.CheckPhase].
     */
    fun phase(c: Controller, s: Server, stepId: String): CheckPhase {
        // The key is per server and step, so each has its own timer.
        val key = s.id + ":" + stepId
        val raw = raw(c, s, stepId)
        if (raw != CheckPhase.CHECKING) {
            // Leaving CHECKING clears the mark, so a later wait starts its timer afresh.
            c.checkSince.remove(key)
            return raw
        }
        // The first look also marks when this step started to be watched.
        val now = c.p.now().toLong()
        val since = c.checkSince.getOrPut(key) { now }
        // For example, first seen at 1_000 and now 91_001 gives 90_001 > 90_000, so COULDNT.
        // Exactly 90_000 still reads CHECKING.
        return if (now - since > TIMEOUT_MS) CheckPhase.COULDNT else CheckPhase.CHECKING
    }

    /** Ready to count: every read behind the step has answered. */
    fun counts(c: Controller, s: Server, stepId: String): Boolean =
        phase(c, s, stepId) == CheckPhase.DONE
}
