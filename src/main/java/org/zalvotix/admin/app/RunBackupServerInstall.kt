/*
 * Runs the backup installer over a pseudo-terminal SSH session as the login user and turns its
 * output into wizard progress. Each output chunk goes into the caller's buffer, and the whole
 * buffer is scanned again for marker text. A zero exit code records backupsink on the stored
 * server entry. A null or nonzero code, or a thrown exception, ends in the failed phase.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt

/**
 * Installs the LibreBackup on the server through the built-in terminal, then
 * adds `backupsink` to the server's apps and probes its capabilities again.
 */
internal suspend fun Wizard.runBackupServerInstall(server: Server, remote: String, seen: StringBuilder) {
    val hold = p.keepAlive.hold("Installing the LibreBackup on ${server.name}", installSteps[0])
    try {
        val code = runDriven(server, "LibreBackup on ${server.name}", SshCall(SshTo.OfServer(server), SshWho.Login, remote, pty = true)) { out, _ ->
            seen.append(out)
            val text = Encrypt.plain(seen.toString())
            // Because the whole buffer is rescanned, a marker keeps counting once it has appeared.
            // After "Downloading" arrives, later plain output still yields 2, and any output lifts
            // step 0 to 1.
            installAt = when {
                text.contains("is installed") -> 3
                text.contains("Downloading") || text.contains("verified") -> 2
                else -> maxOf(installAt, 1)
            }
            // getOrElse shows "Finishing" whenever the index is past the last label.
            hold.update(installSteps.getOrElse(installAt) { "Finishing" })
        }
        when {
            code == null -> {
                installPhase = Phase.FAILED
                installMessage = "The built-in terminal could not start."
            }
            code != 0 -> {
                installPhase = Phase.FAILED
                installMessage = "The installer stopped (exit code $code). The terminal shows why."
            }
            else -> {
                val index = c.servers.indexOfFirst { it.id == server.id }
                if (index >= 0) {
                    c.servers[index] = c.servers[index].copy(
                        apps = (c.servers[index].apps.orEmpty() + "backupsink").distinct(),
                    )
                    c.save()
                    c.check(c.servers[index])
                    c.caps.probe(c.servers[index], true)
                }
                // Set to the size, one past the last index, so every step reads as passed.
                installAt = installSteps.size
                installPhase = Phase.DONE
                installMessage = "The LibreBackup is installed."
                c.markMade(server.id, "bsinstall")
            }
        }
    } catch (e: Exception) {
        installPhase = Phase.FAILED
        installMessage = "Something went wrong (${e::class.simpleName})."
    } finally {
        // Runs on every path, so the hold is released even after a failure.
        hold.close()
    }
}
