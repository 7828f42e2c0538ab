/*
 * Removes a vault copy on the backup server with a script that fixes PATH and the C locale, then
 * runs remove with sudo -n unless already root.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

internal class RemoveLeftoversGone(
    private val hub: VaultCopyHub,
    private val backup: Server,
    private val row: VcCopyRow,
    private val arg: String,
) {
    suspend operator fun invoke(): RunResult {
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
            "export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\$S librebackup vault-copy remove --id " +
            "${hub.shq(row.id.substringBefore('~'))}$arg\n"
        return hub.c.caps.runAdmin(backup, script, 120)
    }
}
