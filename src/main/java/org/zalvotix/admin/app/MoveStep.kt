package org.zalvotix.admin.app

import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.Explain
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.ServerMove

/** Base for a server-move checklist step. */
abstract class MoveStep(
    protected val hub: ServerMoveHub,
    override val id: String,
    override val title: String,
    val group: String,
) : InstallStep {
    /**
     * Every step counts as one-way unless it overrides this; the other flags default to off.
     */
    open val oneWay: Boolean get() = true
    open val destructive: Boolean get() = false
    open val rerunnable: Boolean get() = false
    open val erases: Boolean get() = false
    open val observes: Boolean get() = false
    open val asksFirst: Boolean get() = false
    open val endsStage: Int? get() = null
    // What to say while this step runs (null = default).
    open val doing: String? get() = null
    /** Is this move far enough along that this step already happened? */
    abstract fun done(m: ServerMove): Boolean
    open fun applies(m: ServerMove): Boolean = true
    /** Manual fallback command (null = none). */
    open fun manualCmd(m: ServerMove): ManualCmd? = null
    /** Does this step still need doing? */
    open fun unfinished(m: ServerMove): Boolean = false
    /** What this step does, in plain words. */
    abstract val does: String
    /** Text to confirm before this step runs (null = no confirmation). */
    open fun confirmText(m: ServerMove): String? = null
    /** The real move for this step. */
    abstract suspend fun run(m: ServerMove): ServerMove
    /**
     * By default this only re-reads done(m) from the stored move; it probes nothing live.
     */
    open suspend fun check(m: ServerMove): Verified = Verified(done(m))
    open suspend fun markDone(m: ServerMove): ServerMove = m
    open fun resultLine(m: ServerMove): String = ""

    /**
     * Casts to ProcessCtx, so other contexts throw; a move missing from the hub raises an error.
     */
    protected fun mv(x: StepCtx): ServerMove = hub.get((x as ProcessCtx).pid) ?: error("no such move")

    // ── InstallStep surface ──
    override fun optional(x: StepCtx) = false
    /**
     * Reports false instead of throwing when the move is gone, unlike the members that go through
     * mv.
     */
    override fun applies(x: StepCtx): Boolean { val m = hub.get((x as ProcessCtx).pid); return m != null && applies(m) }
    override fun detect(x: StepCtx): StepStatus { val m = mv(x); return if (done(m)) StepStatus.Done(resultLine(m)) else StepStatus.ToDo }
    override fun explain(x: StepCtx) = Explain(title, does)
    override fun manual(x: StepCtx): List<String> { val c = manualCmd(mv(x)); return if (c != null) listOf(c.command) else emptyList() }
    override suspend fun verify(x: StepCtx): Verified = check(mv(x))
    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        return try {
            // Only ServerMoveHub.Stop becomes Failed; any other exception escapes act. The result
            // line comes from the move that run returned.
            val out = run(mv(x))
            ActResult.Ok(resultLine(out))
        } catch (e: ServerMoveHub.Stop) {
            ActResult.Failed(e.text)
        }
    }
}
