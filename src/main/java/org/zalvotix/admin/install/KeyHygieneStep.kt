/*
 * Turns the bank's SSH key findings for the current server into a step status, and runs scans or
 * cleanup previews on request. look waits for DeviceKeyStep and for a first scan before it reports
 * anything. act sends device key choices on to DeviceKeyStep and handles the rest here. verify
 * passes once the bank holds findings, so a scan must have run.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural

/**
 * Which keys can log in to the server. The bank's findings for the server are reported here:
 * a bad one as wrong, any other as found with a choice to keep it or review it, with a preview
 * before anything is removed. Enrolling and regenerating the device key are left to
 * [DeviceKeyStep].
 */
object KeyHygieneStep : Step() {
    override val id = "keyhygiene"
    override val title = "SSH keys"
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) = "Keys nobody knows stay able to log in."
    /**
     * The step only shows for an admin, for a reachable server and for a device able to run ssh.
     */
    override fun applies(x: StepCtx): Boolean = admin(x) && reachable(x) && x.c.p.device.canRunSsh

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // The device key step has to be done first
        DeviceKeyStep.look(x).let { if (it is StepStatus.ToDo) return it }

        // Findings with the id "stale-old" are not reported here
        val findings = (x.c.bank.findings(s) ?: return StepStatus.ToDo).filter { it.id != "stale-old" }
        // Bad findings outrank the rest: the first bad text is shown, and only other bad ones are
        // counted, so three bad findings give "… And 2 more."
        findings.firstOrNull { it.bad }?.let { bad ->
            val more = findings.count { it.bad }
            return StepStatus.Wrong(
                bad.text + (if (more > 1) " And ${more - 1} more." else "")
            )
        }
        // Only findings that are not bad can reach this branch, so the count here covers all
        // remaining findings.
        if (findings.isNotEmpty()) {
            val more = if (findings.size > 1) " And ${findings.size - 1} more." else ""
            return StepStatus.Found(
                findings.first().text + more,
                listOf(
                    KEEP_IT,
                    StepChoice("review", "Review and clean up",
                        "A preview first; nothing is removed without your yes."),
                ),
            )
        }
        // Counts distinct keys across every list in this server's key facts, so a key listed twice
        // counts once; missing facts give 0.
        val n = x.c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.distinct()?.size ?: 0
        return StepStatus.Done("${plural(n, "key")} · all yours")
    }

    override fun explain(x: StepCtx) = Explain(
        "SSH keys",
        body = "Which keys can log in to this server, and where each one lives.",
        choices = listOf(
            StepChoice("scan", "Check now", default = true),
            StepChoice("review", "Review and clean up"),
        ),
        info = "Each device gets its own key on the server; private keys never move between " +
            "devices. Weak key types, keys nobody knows, old ${Brand.name} keys, password login " +
            "and root login are reported. The key the app logs in with is never removed.",
        infoTitle = "SSH keys",
        doneTitle = "All keys are yours",
    )

    override fun autoFix(x: StepCtx, st: StepStatus) =
        if (st is StepStatus.ToDo) (DeviceKeyStep.autoFix(x, st) ?: StepChoice("scan", "Check now")) else null

    override fun manual(x: StepCtx) = listOf(
        "Log in to the server.",
        "Read ~/.ssh/authorized_keys and /root/.ssh/authorized_keys.",
        "Remove lines nobody uses; keep the line ending in libreadmin-key.",
        "Set PasswordAuthentication no in /etc/ssh/sshd_config.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        return when (choice.id) {
            "review" -> {
                // Scans only when nothing is cached; a non-null scan result is an error message
                // and stops before the preview.
                if (x.c.bank.findings(s) == null) x.c.bank.scan(s)?.let { return ActResult.Failed(it) }
                x.c.bank.previewCleanup(s)
                ActResult.Ok("Preview shown.")
            }
            "keep" -> {
                // Records the keep choice under this step's id.
                x.choose(id, "keep")
                ActResult.Ok("Left as it is.")
            }
            "enrol", "regenerate" -> DeviceKeyStep.act(x, choice, progress)
            else -> {
                // Any other choice id, including "scan", runs a fresh scan.
                progress("Reading the logins")
                x.c.bank.scan(s)?.let { return ActResult.Failed(it) }
                ActResult.Ok("Checked.")
            }
        }
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false)
        // Being verified means findings exist, not that there are none.
        return Verified(x.c.bank.findings(s) != null)
    }
}
