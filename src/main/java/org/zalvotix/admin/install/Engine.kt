package org.zalvotix.admin.install

import androidx.compose.runtime.internal.StabilityInferred
import org.zalvotix.admin.model.Reach

/**
 * Setting up ONE server, driven by the list of steps: what each step shows decides what can be done with it.
 */
@StabilityInferred(parameters = 1)
object Engine {

    /** What AUTO means for that step, or null when there is nothing to do by itself. */
    fun autoFor(step: InstallStep, x: StepCtx, st: StepStatus = step.detect(x)): StepChoice? {
        if (x.mode(step.id) != StepMode.AUTO) return null
        if (st !is StepStatus.ToDo && st !is StepStatus.Wrong) return null
        return step.autoFix(x, st)
    }

    /** Skipping is allowed only when the step can really wait: and never when it is already done. */
    fun canSkip(step: InstallStep, x: StepCtx): Boolean {
        if (step.detect(x) is StepStatus.Done) return false
        // A step that is not optional can be skipped only when it shows Found.
        return (step.optional(x) && step.detect(x) is StepStatus.ToDo) || step.detect(x).let {
            it is StepStatus.Found || (it is StepStatus.Skipped && step.optional(x))
        }
    }

    fun skip(step: InstallStep, x: StepCtx): Boolean {
        val s = step.detect(x)
        val allowed = (step.optional(x) && s is StepStatus.ToDo) || s is StepStatus.Found
        if (allowed) x.skip(step.id)
        return allowed
    }

    /** The steps that apply to this server, with what each of them shows. */
    fun listFor(x: StepCtx): List<Pair<InstallStep, StepStatus>> =
        Steps.setupOrder.filter { it.applies(x) }.map { it to it.detect(x) }

    /**
     * How many things are left to do: steps to do that count themselves, and steps that are wrong, once their
     * check has settled.
     *
     * [except] leaves out the steps already in motion.
     */
    fun left(x: StepCtx, except: Set<String> = emptySet()) =
        listFor(x).count { (step, status) ->
            step.id !in except &&
                ((status is StepStatus.ToDo && step.counts(x)) || status is StepStatus.Wrong) &&
                settled(x, step.id)
        }

    /** Whether any step of this server is still being checked. */
    fun anyChecking(x: StepCtx): Boolean {
        val s = x.server ?: return false
        return listFor(x).any { (step, _) -> StepCheck.phase(x.c, s, step.id) == CheckPhase.CHECKING }
    }

    /**
     * Whether the server's reach is known: a paired member never counts, a server with no address always does,
     * otherwise it has to be online, waiting to unlock or unreachable.
     */
    fun known(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // A paired member is never known, even when it has an address.
        if (s.paired?.isMember == true) return false
        // With no pairing, no host and no SSH alias there is nothing to reach, so it counts as
        // known.
        if (s.paired == null && s.host.isBlank() && s.sshAlias.isNullOrBlank()) return true
        val reach = x.c.reach[s.id]
        // Any other reach, or none recorded yet, means the reach is not known.
        return reach == Reach.ONLINE ||
            reach == Reach.WAITING_UNLOCK ||
            reach == Reach.UNREACHABLE
    }

    /** Whether the check of that step counts for this server; without a server there is nothing to wait for. */
    fun settled(x: StepCtx, stepId: String): Boolean {
        // Without a server every check counts as settled, so left() does not wait on it.
        val s = x.server ?: return true
        return StepCheck.counts(x.c, s, stepId)
    }
}
