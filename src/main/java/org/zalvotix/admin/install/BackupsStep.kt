/*
 * Defines the optional step that pairs the context's server with a LibreBackup for remote copies.
 * applies() hides the step for members of a pairing and, outside a path, for servers already
 * backed up. look() reports Done when a LibreBackup lists this server as a source or the pairing
 * marks remote backup. act() branches on the chosen option: "later" skips the step, "use" pairs
 * through offsite and clears the skip, and the rest return Ok. verify() polls reachable
 * LibreBackups before looking for a source again.
 */
package org.zalvotix.admin.install

/**
 * Pair THIS server with one of your LibreBackups.
 */
object BackupsStep : Step() {

    override val id = "backups"

    override val title = "Remote backups"

    override fun optional(x: StepCtx) = true

    override fun skipNote(x: StepCtx) =
        "Backups stay on this server only. You can add a remote copy later from its Setup page."

    override fun applies(x: StepCtx): Boolean {
        val s = x.server ?: return false
        // Outside a path, a server already backed up remotely needs no step.
        if (x.path == null) {
            // Either a LibreBackup listing this server as a source or a pairing flagged
            // remoteBackup counts as already backed up.
            if (x.c.backupServers.sourceFor(s) != null) return false
            if (s.paired?.remoteBackup == true) return false
        }
        val paired = s.paired
        // A member of a pairing never gets the step, whichever path is set.
        if (paired != null && paired.isMember) return false

        // A server with "install" in madeHere, or on the HAVE_LP path, qualifies even if
        // runsZalvoTix is not true.
        return s.runsZalvoTix == true
            || (("install" in s.madeHere) || x.path == PathId.HAVE_LP)
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        // src.first is the LibreBackup holding this server as a source; without one, the pairing's
        // remoteBackup flag alone can still mark the step Done.
        val src = x.c.backupServers.sourceFor(s)
            ?: return if (s.paired?.remoteBackup == true)
                StepStatus.Done("Backed up remotely") else StepStatus.ToDo
        return StepStatus.Done("Backed up to ${src.first.name}")
    }

    override fun explain(x: StepCtx): Explain {
        return Explain(
            "Remote backups",
            body = "A second copy on another server, safe if this one is lost.",
            info = "A LibreBackup pulls an encrypted copy of this server's backups. " +
                "It never gets a key that can delete them. The app pairs the two for you " +
                "when it can log in to both.",
            choices = listOf(
                StepChoice("use", "Use a LibreBackup", "One you already have.", default = true),
                StepChoice("new", "Buy a LibreBackup", "Rents a small server."),
                StepChoice("own", "Set it up myself", "On a machine you have."),
                StepChoice("later", "Not now", "It stays on the setup list."),
            ),
        )
    }

    override fun manual(x: StepCtx): List<String> =
        x.server?.let { x.c.offsite.manualSteps(it, "") } ?: emptyList()

    override suspend fun act(
        x: StepCtx, choice: StepChoice, progress: (String) -> Unit,
    ): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // "later" records a skip but still returns Ok, so choosing it never shows as a failure.
        if (choice.id == "later") {
            x.skip(id)
            return ActResult.Ok("It stays on the setup list.")
        }
        // "new" and "own" return Ok with an empty message and take no action in this method.
        if (choice.id != "use") return ActResult.Ok()

        // The target comes from the choice's "server" value; a missing id, or one that matches
        // none of the known servers, fails with a prompt to pick.
        val bs = x.c.servers.firstOrNull { it.id == choice.values["server"] }
            ?: return ActResult.Failed("Pick one of your LibreBackups.")
        progress("Pairing ${s.name} with ${bs.name}")
        // pair returns null on success and an error message otherwise; on success the shown
        // message is whatever offsite.message holds after the call.
        val err = x.c.offsite.pair(s, bs)
        return if (err == null) {
            // Clears any skip recorded by an earlier "later" choice.
            x.unskip(id)
            ActResult.Ok(x.c.offsite.message)
        } else ActResult.Failed(err)
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false, "No server yet.")
        // Refresh every reachable LibreBackup before asking which one has this server as a source.
        val servers = x.c.servers.filter { x.c.backupServers.isBackupServer(it) && x.c.hasSsh(it) }
        // Only servers that are LibreBackups and have SSH access are polled, each with emit set.
        servers.forEach { x.c.backupServers.poll(it, emit = true) }
        // Same lookup as look(), now run after the polls; src.first names the LibreBackup
        // reported.
        val src = x.c.backupServers.sourceFor(s)
            ?: return Verified(false, "No LibreBackup lists ${s.name} yet.")
        return Verified(true, "${src.first.name} has a source for ${s.name}.")
    }
}
