package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

object InstallLpStep : Step() {
    override val id = "install"
    override val title = "ZalvoTix"

    /** On a backup server the job is running ZalvoTix beside the backup. */
    override fun titleFor(x: StepCtx, st: StepStatus): String =
        if (isBackupServer(x)) "Also run ZalvoTix here" else title
    /** Always skippable. */
    override fun optional(x: StepCtx) = true
    override fun skipNote(x: StepCtx) =
        "You can install it later from this server's Setup."
    /** Counts as an open job only on a server known not to run
     *  ZalvoTix, and never on a backup server. */
    override fun counts(x: StepCtx) =
        x.server?.runsZalvoTix == false && !isBackupServer(x)
    /**
     * Always applies on the buy and rent paths; otherwise only with a server whose pairing isn't a
     * member, and having no pairing counts as not a member.
     */
    override fun applies(x: StepCtx): Boolean =
        x.path == PathId.BUY || x.path == PathId.RENT ||
            (x.server != null && x.server!!.paired?.isMember != true)

    /**
     * A server listing this step's id in madeHere reports Done before runsZalvoTix is looked
     * at.
     */
    override fun look(x: StepCtx): StepStatus {
        val s = x.server
        // ZalvoTix on a backup-only server is not reported as found.
        return if (s != null && id in s.madeHere) StepStatus.Done("Installed")
        else if (s?.runsZalvoTix == true &&
            !x.c.backupServers.isBackupOnly(s)
        ) StepStatus.Found("ZalvoTix is already on this server.", listOf(KEEP))
        else StepStatus.ToDo
    }

    /** Backup servers get their own wording. */
    override fun explain(x: StepCtx): Explain = Explain(
        if (isBackupServer(x)) "Also run ZalvoTix here" else "Install ZalvoTix",
        if (isBackupServer(x))
            "A LibreBackup does its job without ZalvoTix. Install it only " +
                "if you also want this machine to run apps. The installer takes " +
                "several minutes."
        else
            "Runs ZalvoTix's installer on the server. It takes several " +
                "minutes.",
        info = if (isBackupServer(x))
            "The one-line installer from zalvotix.org: it checks the " +
                "machine, updates it, installs Docker and starts the WebUI. " +
                "The LibreBackup keeps working beside it."
        else
            "The one-line installer from zalvotix.org: it checks the " +
                "machine, updates it, installs Docker and starts the WebUI.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val server = x.server
            ?: return ActResult.Failed("There is no server yet.")
        // This server's id and name go onto the shared wizard before the install is started.
        val w = x.c.wizard
        w.serverId = server.id
        w.serverName = server.name
        w.installZalvoTix()
        // Only a FAILED phase right after the call fails the step; any other phase is reported as
        // started, and verify later decides whether the install took.
        return if (w.installPhase == Phase.FAILED)
            ActResult.Failed(w.installMessage) else ActResult.Ok("Started.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        // A missing server and an unknown runsZalvoTix both fail the check.
        val ok = x.server?.runsZalvoTix == true
        return Verified(ok, if (ok) "ZalvoTix answers." else "ZalvoTix isn't there yet.")
    }
}
