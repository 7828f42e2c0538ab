package org.zalvotix.admin.install

/**
 * ZalvoTix is on this server, and this app can reach it.
 *
 * When there is more to do, it says so, and it says where.
 */
object LpReadyStep : Step() {
    override val id: String = "lpready"
    override val title: String = "ZalvoTix"

    override fun optional(x: StepCtx): Boolean = true

    /**
     * Applies only to an admin, and only once the server is known either to run ZalvoTix or not
     * to; a backup server never gets this step.
     */
    override fun applies(x: StepCtx): Boolean =
        admin(x) && x.server?.runsZalvoTix != null && x.server?.let { x.c.backupServers.isBackupServer(it) } != true

    override fun counts(x: StepCtx): Boolean = false

    override fun skipNote(x: StepCtx): String = "Setup items stay open until you finish them."

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (s.runsZalvoTix == false) return StepStatus.ToDo

        // A recorded pairing issue means this device was signed out, or the
        // server answered as another one.
        x.c.pair.issue[s.id]?.let { issue ->
            val reason = when (issue) {
                "device_revoked", "no_key" -> "This device was signed out of it."
                else -> "It answered as another server."
            }
            return StepStatus.Wrong(reason)
        }

        if (s.paired == null) {
            return StepStatus.Found(
                "ZalvoTix is installed but this app is not paired with it.",
                listOf(
                    KEEP_IT,
                    StepChoice(
                        "enrol", "Pair this device",
                        "Over the SSH login."
                    ),
                ),
            )
        }

        // Paired: what is still to do is the rest of Setup order, followed by
        // the open items on this server's own setup list.
        val own = (x.c.pair.setupItems[s.id] ?: emptyList())
            .filter { it.state == "todo" }
            .map { it.title }
        // Only steps that apply and count are checked, and this step is left out of its own list.
        val fromOrder = Steps.setupOrder
            .filter { it.id != id && it.applies(x) && it.counts(x) }
            .filter { it.detect(x) is StepStatus.ToDo }
            .map { it.title }
        // A title on both lists appears once, and Setup order comes before the server's own items.
        val open = (fromOrder + own).distinct()

        return if (open.isEmpty()) {
            StepStatus.Done("Installed and set up")
        } else {
            // Name the first two, and how many more.
            val names = open.take(2).joinToString(" and ") +
                if (open.size > 2) " and ${open.size - 2} more" else ""
            StepStatus.Found(
                "Installed and paired. Still to do: $names.",
                listOf(KEEP_IT),
            )
        }
    }

    /**
     * Never fixes anything by itself; every change goes through act.
     */
    override fun autoFix(x: StepCtx, st: StepStatus): Nothing? = null

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")

        // Keeping records the choice and leaves the server as it is.
        if (choice.id == "keep") {
            x.choose(id, "keep")
            return ActResult.Ok("Left as it is.")
        }

        progress("Pairing over SSH")
        // enrolOne gives an error message on failure and null on success.
        return x.c.enroll.enrolOne(s)?.let { ActResult.Failed(it) } ?: ActResult.Ok("Paired.")
    }

    /** Done only when paired and nothing is left open. */
    override suspend fun verify(x: StepCtx) = Verified(detect(x) is StepStatus.Done)

    override fun manual(x: StepCtx) = listOf(
        "Open Setup on this server.",
        "Do each step marked To do.",
        "On the server, open ZalvoTix's own setup list and finish it."
    )

    override fun explain(x: StepCtx) = Explain(
        question = "ZalvoTix",
        body = "Installed, paired with this app and set up.",
        info = "Pairing gives this device its own key for the server's app " +
            "routes. The rest of Setup lists what is still open.",
    )
}
