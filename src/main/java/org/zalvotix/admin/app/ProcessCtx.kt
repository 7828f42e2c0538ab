/*
 * Looks up the record by pid on each call; setMode copies it, swaps it into the list and passes
 * the whole settings to updateSettings.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ProcessStepSave

/**
 * Keeps a process's step modes in the app settings, one ProcessSave record
 * per process.
 */
class ProcessCtx(c: Controller, val pid: String, serverId: String?)
    : StepCtx(c, serverId) {

    private fun save(): ProcessSave? = c.settings.processes.firstOrNull { it.id == pid }

    /**
     * Unknown or blank saved names fall back to AUTO.
     */
    override fun mode(stepId: String): StepMode =
        save()?.steps?.get(stepId)?.mode?.let { n -> StepMode.values().firstOrNull { it.name == n } } ?: StepMode.AUTO

    override fun setMode(stepId: String, mode: StepMode?) {
        val s = save() ?: ProcessSave(pid, "MOVE", serverId ?: "")
        val updated = s.steps[stepId] ?: ProcessStepSave()
        // A null mode is stored as an empty name, which mode() then reads as AUTO.
        val next = s.copy(steps = s.steps + (stepId to updated.copy(mode = mode?.name ?: "")))
        c.updateSettings(c.settings.copy(processes = c.settings.processes.filter { it.id != pid } + next))
    }
}
