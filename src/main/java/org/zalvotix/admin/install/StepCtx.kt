package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The context a setup step runs in: the controller, the server it is about (by id), the
 * Path that led here (null outside a setup) and who asked for it.
 *
 * Choices, skips and step modes live in the app settings under "serverId:key", so they
 * stay for the server between launches. Subclasses (ProcessCtx) may keep modes elsewhere.
 */
open class StepCtx(
    val c: Controller,
    val serverId: String?,
    val path: PathId? = null,
    val requester: String? = null,
    /** The step runs by itself, without the person asking (an automatic run). */
    assumeOwnLogin: Boolean = false,
) {
    /** True when the step runs by itself rather than on the person's request. */
    val background: Boolean = assumeOwnLogin

    /** The current record of the server, looked up fresh each time. */
    val server: Server? get() = serverId?.let { id -> c.servers.firstOrNull { it.id == id } }

    private fun key(id: String) = "${serverId ?: ""}:$id"

    /** Keep [value] as the choice made for [key] on this server. */
    fun choose(key: String, value: String) {
        val k = key(key)
        if (c.settings.stepChoices[k] == value) return
        c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices + (k to value)))
    }

    /** The choice kept for [key] on this server, or null. */
    fun chosen(key: String): String? = c.settings.stepChoices[key(key)]

    fun forgetChoice(key: String) {
        val k = key(key)
        if (k !in c.settings.stepChoices) return
        c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices - k))
    }

    /** Mark the step [id] as skipped for this server. */
    fun skip(id: String) {
        val k = key(id)
        if (k in c.settings.setupSkipped) return
        c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped + k))
    }

    fun unskip(id: String) {
        val k = key(id)
        if (k !in c.settings.setupSkipped) return
        c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped - k))
    }

    fun skipped(id: String): Boolean = key(id) in c.settings.setupSkipped

    /**
     * The mode of step [stepId]: the one set for it, else the one set for the whole
     * server ("*"), else AUTO. A stored name that is no StepMode counts as unset.
     */
    open fun mode(stepId: String): StepMode {
        fun read(k: String) = c.settings.stepModes[k]?.let { n -> StepMode.values().firstOrNull { it.name == n } }
        return read(key(stepId)) ?: (if (stepId != "*") read(key("*")) else null) ?: StepMode.AUTO
    }

    /** Set the mode of step [stepId]; null removes it, so the server's mode applies again. */
    open fun setMode(stepId: String, mode: StepMode?) {
        val k = key(stepId)
        val next = if (mode == null) c.settings.stepModes - k else c.settings.stepModes + (k to mode.name)
        c.updateSettings(c.settings.copy(stepModes = next))
    }
}
