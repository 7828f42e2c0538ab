/*
 * Revokes one vault copy on a server through runAdmin with a limit of 60. The script pins PATH and
 * LC_ALL=C and shell-quotes the id before calling revoke.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

internal class RevokeLeftover(
    private val hub: VaultCopyHub,
    private val srv: Server,
    private val id: String,
) {
    suspend operator fun invoke(): RunResult {
        // Runs as root, or through sudo otherwise.
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
            "export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\$S zalvotix vault-copy revoke --id ${hub.shq(id)}\n"
        return hub.c.caps.runAdmin(srv, script, 60)
    }
}
