/*
 * Defines the step that installs a LibreBackup on the step context's server. applies() and look()
 * decide whether the step shows and whether it counts as done, using the path, the server's
 * madeHere list and the cached caps. act() puts the server's id and name in the shared wizard,
 * starts its install, then reads the wizard's phase to report failure. verify() probes the server
 * again before trusting the caps.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * Install the LibreBackup on the new server.
 */
object BackupServerInstallStep : Step() {

    override val id = "bsinstall"

    override val title = "LibreBackup"

    /** Once done outside a path, names the installed LibreBackup with its
     *  version when one is known. */
    override fun titleFor(x: StepCtx, st: StepStatus): String {
        // With a path set, or before Done, the plain title stays; when Done, version 2.1 gives
        // "LibreBackup 2.1 installed", and no version gives "LibreBackup installed".
        if (x.path != null || st !is StepStatus.Done) return title
        val v = version(x)?.let { " $it" } ?: ""
        return "LibreBackup$v installed"
    }

    /**
     * Prefers a non-blank version from the backup-server document and falls back to the caps'
     * backupVersion, which may also be null.
     */
    private fun version(x: StepCtx): String? {
        val s = x.server ?: return null
        x.c.backupServers.doc(s)?.version?.takeIf { it.isNotBlank() }?.let { return it }
        return x.c.caps.of(s)?.backupVersion
    }

    override fun applies(x: StepCtx): Boolean {
        // All four backup paths show the step whatever state the server is in.
        if (x.path == PathId.BACKUP || x.path == PathId.BACKUP_OWN) return true

        if (x.path == PathId.BACKUPS || x.path == PathId.BACKUPS_USE) return true

        // Without a path, only a server that is a LibreBackup shows this step.
        if (x.path == null && isBackupServer(x)) {
            return true
        }
        return false
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server ?: return StepStatus.ToDo
        if (x.path == null && isBackupServer(x)) {
            return StepStatus.Done("Installed")
        }
        // Done if this app installed it here (the step id in madeHere) or the caps already report
        // a backup server; look() reads caps but never probes.
        if (id in s.madeHere || x.c.caps.of(s)?.backupServer == true) return StepStatus.Done("Installed")
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx): Explain {
        val name = x.server?.name ?: "the new server"
        return Explain(
            "Install the LibreBackup",
            body = "Runs the LibreBackup's installer on $name.",
            info = "The one-line installer from zalvotix.org. It checks the release's signature before unpacking anything.",
        )
    }

    override suspend fun act(
        x: StepCtx, choice: StepChoice, progress: (String) -> Unit,
    ): ActResult {
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        // The wizard takes its target from these fields, so they must be set before
        // installBackupServer() runs.
        x.c.wizard.serverId = s.id
        x.c.wizard.serverName = s.name
        x.c.wizard.installBackupServer()
        // Only the FAILED phase counts as failure; any other phase after the call is reported as
        // started, and verify() checks the result.
        return if (x.c.wizard.installPhase == Phase.FAILED)
            ActResult.Failed(x.c.wizard.installMessage)
        else ActResult.Ok("Started.")
    }

    override suspend fun verify(x: StepCtx): Verified {
        val s = x.server ?: return Verified(false)
        // Probes with force set before reading caps, unlike look(), which only reads them.
        x.c.caps.probe(s, force = true)
        val ok = x.c.caps.of(s)?.backupServer == true
        return Verified(ok, if (ok) "The LibreBackup answers." else "It isn't there yet.")
    }
}
