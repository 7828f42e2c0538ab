package org.zalvotix.admin.app

import org.zalvotix.admin.caps.Plain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/** Production [VaultCopyOps]: runs the vault-copy verbs on the server and on
 *  its backup through the admin caps. */
class RealVaultCopyOps(
    private val c: Controller,
    private val server: Server,
    private val backup: Server,
    /** The vault manager it belongs to. "librevault" passes no `--app`. */
    private val app: String = "librevault",
    /** Vault identity passed as `--id` to the backup. Defaults to the server id. */
    copyId: String = server.id,
) : VaultCopyOps {
    /**
     * Cleaned and then quoted once here, so every command can splice it in as it is. For example,
     * a'b becomes 'a'\''b'.
     */
    private val id: String = sq(clean(copyId))

    /**
     * The leading space matters because this is appended straight after the quoted id with no
     * separator. With librevault there is no --app at all.
     */
    private val appArg: String = if (app == "librevault") "" else " --app " + sq(app)

    /**
     * This is derived from the backup id and app rather than from copyId, so it can differ from
     * id.
     */
    private val mainId: String = sq(StandbyKey.mainId(backup.id, app))

    /** Single-quotes a value for the remote shell. */
    private fun sq(s: String): String = "'" + s.replace("'", "'\\''") + "'"

    /** Strip control characters before a value crosses a trust boundary. */
    private fun clean(s: String): String = s.filter { it.code >= 0x20 && it != 0x7f.toChar() }.trim()

    private suspend fun run(s: Server, line: String, timeout: Int): VcOut {
        // Pins PATH and the C locale. `$S` expands to "" when the admin is
        // already root and to "sudo -n" otherwise.
        val o = c.caps.runAdmin(
            s,
"""PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
$line
""", timeout,
        )
        val r = o
        // A 255 exit that isn't a timeout and reads as an auth failure means the key was refused.
        val refused = r.exit == 255 && !r.timedOut &&
            Ssh.classify(r.exit, r.err, false) == org.zalvotix.admin.status.SshOutcome.AUTH
        // The third flag is set on any 255 exit or timeout. The last flag is set only for a 255
        // exit that did not time out.
        return VcOut(r.exit, r.out, r.exit == 255 || r.timedOut, refused, r.exit == 255 && !r.timedOut)
    }

    override suspend fun prepare(): VcOut {
        val hostKey = VaultCopyHub.hostKey(server)
            ?: return VcOut(1, "")   // no baked key → can't trust the pin

        // The source's address on the backup link interface ("backupserver" or lpbs-*).
        val linkCmd = "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}\$/'"
        val link = run(server, linkCmd, 30)
        // With no link address, an unreachable source reports 255 and anything else reports 1.
        // Both trailing flags are set either way.
        val host = VaultCopyHub.linkAddress(link.out)
            ?: return VcOut(
                if (link.unreachable) 255 else 1, "",
                link.unreachable, link.refused,
                true,
                true,
            )

        // \$S stays literal in Kotlin, so the remote shell expands it from the preamble in run.
        val s = "\$S librebackup vault-copy prepare --id $id --name ${sq(clean(server.name))} " +
                "--ssh ${sq("$host:${server.sshPort}")} --host-key ${sq(clean(hostKey))}$appArg"
        return run(backup, s, 120)
    }

    override suspend fun fetchTarget(): String? {
        val link = run(server, "ip -4 -o addr show 2>/dev/null | awk '\$2==\"backupserver\" || \$2 ~ /^lpbs-[0-9a-f]{6}\$/'", 30)
        // A result that is not ok, including an unreachable source, yields null rather than a
        // target built from partial output.
        if (!link.ok) return null
        return VaultCopyHub.linkAddress(link.out)
            ?.let { "$it:${server.sshPort}" }
    }

    override suspend fun allow(publicKey: String, from: String): VcOut {
        // Both values are checked before any command runs, so a rejected pair never reaches the
        // source.
        if (!VaultCopyHub.safeKey(publicKey) || !Plain.word(from)) {
            return VcOut(1, "") // nothing safe to hand the source
        }
        // Keyed on the main id, not the copy id.
        return run(server, "\$S zalvotix vault-copy allow " +
            "--id $mainId --public-key ${sq(publicKey)} --from ${sq(from)}", 60)
    }

    /**
     * Activate and fetchNow get the longest timeout of these verbs.
     */
    override suspend fun activate(): VcOut =
        run(backup, "\$S librebackup vault-copy activate --id $id$appArg", 300)

    override suspend fun remove(): VcOut = run(backup, "\$S librebackup vault-copy remove --id $id$appArg", 120)

    override suspend fun revoke(): VcOut = run(server, "\$S zalvotix vault-copy revoke --id $mainId", 60)
    override suspend fun fetchNow(): VcOut = run(backup, "\$S librebackup vault-copy run", 300)
}
