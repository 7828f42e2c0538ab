/*
 * Runs the ZalvoTix installer over a pseudo-terminal SSH session as the login user and maps its
 * output onto wizard steps. Chunks build up in the caller's buffer, which is rescanned for markers
 * on each chunk. On exit code zero, the web address printed by the installer is stored, the server
 * is flagged as running ZalvoTix, and the checkpoint is cleared. A null or nonzero code, or an
 * exception, sets the failed phase with a message.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.Encrypt

/**
 * Installs ZalvoTix onto the server through the built-in terminal and
 * follows the installer's output to show the current step.
 */
internal suspend fun Wizard.runZalvoTixInstall(server: Server, remote: String, seen: StringBuilder) {
    val hold = p.keepAlive.hold("Installing ZalvoTix on ${server.name}", installSteps[0])
    try {
        val code = runDriven(server, "ZalvoTix on ${server.name}", SshCall(SshTo.OfServer(server), SshWho.Login, remote, pty = true)) { out, _ ->
            seen.append(out)
            val text = Encrypt.plain(seen.toString())
            // "installation complete" is tested first, so it wins over "Docker" or "Updating" when
            // both appear in the buffer.
            installAt = when {
                text.contains("installation complete") -> 3
                text.contains("Docker") || text.contains("apt-get") || text.contains("Updating") -> 2
                else -> maxOf(installAt, 1)
            }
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
                // Take the web address from the installer's output.
                val url = Regex("http://[0-9.]+:[0-9]{4}").find(Encrypt.plain(seen.toString()))?.value
                // The wizard field takes the result even when it is null. The stored entry instead
                // keeps its earlier address through the elvis operator below.
                webUrl = url
                val index = c.servers.indexOfFirst { it.id == server.id }
                // If the server has left the list, the update is skipped but the install still
                // counts as done.
                if (index >= 0) {
                    c.servers[index] = c.servers[index].copy(
                        runsZalvoTix = true,
                        webUrl = url ?: c.servers[index].webUrl,
                    )
                    c.save()
                    c.check(c.servers[index])
                }
                installAt = installSteps.size
                installPhase = Phase.DONE
                installMessage = "ZalvoTix is installed."
                c.markMade(server.id, "install")
                // Only success clears the checkpoint; the failure paths leave it in place.
                clearCheckpoint()
            }
        }
    } catch (e: Exception) {
        installPhase = Phase.FAILED
        installMessage = "Something went wrong (${e::class.simpleName})."
    } finally {
        hold.close()
    }
}
