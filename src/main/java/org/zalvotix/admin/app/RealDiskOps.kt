package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * [DiskRenewOps] that runs cryptsetup on the server over SSH, as root.
 * Passphrases reach the remote shell only as secret stdin lines.
 */
class RealDiskOps(private val c: Controller, private val s: Server) : DiskRenewOps {
    private fun target(): Server = if (s.sshUser == "root") s else s.copy(sshUser = "root")

    // Disks act on the node's root OS (cryptsetup is root-only), so every call
    // goes to the server as root.
    private suspend fun runOn(script: String, lines: Array<String>): String {
        // One remote line: § becomes $, and each newline with its surrounding
        // whitespace collapses to a single space. The body is single-quoted
        // below, so it must not contain '.
        val one = script.replace('§', '$').replace(Regex("""\s*\n\s*"""), " ")
        require('\'' !in one)
        val call = SshCall(
            to = SshTo.OfServer(target()),
            who = c.bank.who(target()),
            command = "bash -c '$one'",
            timeoutMs = 120_000,
        )
        val secret = (lines.joinToString("\n") + "\n").toCharArray()
        // SSH and cryptsetup run on the IO dispatcher, with the lines fed as secret stdin.
        return withContext(c.p.io) { c.ssh.runSecret(call, secret) }.out
    }

    // Paths are validated before they are spliced into any command.
    private fun okDev(d: String) = d.matches(Regex("""/dev/[A-Za-z0-9._/-]+""")) && ".." !in d
    // keyFile is spliced into double-quoted shell words, so the whitelist keeps
    // `$`, spaces, quotes and angle brackets out.
    private fun okFile(f: String) = f.matches(Regex("""/[A-Za-z0-9._/@+=,:-]+""")) && ".." !in f
    override suspend fun disks(): List<LuksDisk>? {
        val out = runOn("""
            for d in §(lsblk -rno PATH,FSTYPE 2>/dev/null | while read -r p f; do [ "§f" = crypto_LUKS ] && echo "§p"; done); do
            u=§(cryptsetup luksUUID "§d" 2>/dev/null); kf=-; nm=-;
            if [ -r /etc/crypttab ]; then while read -r n s k o; do
            case "§n" in ""|"#"*) continue;; esac;
            case "§s" in
            UUID=*) [ "§{s#UUID=}" = "§u" ] || continue;;
            *=*) [ "§(blkid -t "§s" -o device 2>/dev/null | head -n1)" = "§d" ] || continue;;
            *) [ "§(readlink -f "§s" 2>/dev/null)" = "§d" ] || continue;;
            esac;
            nm=§n; kf=§{k:--}; case "§kf" in none) kf=-;; esac; break;
            done < /etc/crypttab; fi;
            echo "LP-DISK §d §kf §nm"; done; echo LP-END""", emptyArray())
        // Without LP-END the scan did not complete, so nothing from it is trusted.
        if (!out.contains("LP-END")) return null
        val disks = out.lineSequence().map { it.trim() }
            .filter { it.startsWith("LP-DISK ") }
            .mapNotNull { l ->
                val p = l.split(' ').filter { it.isNotEmpty() }
                if (p.size < 4 || !okDev(p[1])) null
                else LuksDisk(dev = p[1], keyFile = p[2].takeIf { it != "-" },
                    mapName = p[3].takeIf { it != "-" })
            }.toList()
        // A keyFile outside the whitelist is not "no keyFile": the whole set is
        // answered with null.
        if (disks.any { it.keyFile?.let(::okFile) == false }) return null
        return disks
    }

    override suspend fun opens(dev: String, pw: String): Boolean {
        if (!okDev(dev)) return false
        val out = runOn(
            """IFS= read -r A; cryptsetup open --test-passphrase --key-file=<(printf %s "§A") "$dev" >/dev/null 2>&1 && echo LP-OK""",
            arrayOf(pw))
        return out.contains("LP-OK")
    }

    // Slot numbers, parsed from `luksDump` output. "Key Slot N: ENABLED" rows
    // (LUKS1) are taken anywhere; "  N: luks…" rows (LUKS2) only inside the
    // "Keyslots:" section, which ends at "Tokens:" or "Digests:".
    override suspend fun slots(dev: String): List<Int>? {
        if (!okDev(dev)) return null
        val out = runOn("""
            o=§(cryptsetup luksDump "$dev" 2>/dev/null) || exit 1; sec=0;
            while IFS= read -r l; do case "§l" in
            "Keyslots:"*) sec=1;; "Tokens:"*|"Digests:"*) sec=0;;
            "Key Slot "[0-9]*": ENABLED"*) n=§{l#Key Slot }; echo "LP-SLOT §{n%%:*}";;
            "  "[0-9]*": luks"*) [ §sec = 1 ] && { n=§{l#  }; echo "LP-SLOT §{n%%:*}"; };;
            esac; done <<< "§o"; echo LP-END""", emptyArray())
        if (!out.contains("LP-END")) return null
        return out.lineSequence().map { it.trim() }.filter { it.startsWith("LP-SLOT ") }
            .mapNotNull { it.removePrefix("LP-SLOT ").toIntOrNull() }.toList()
    }

    // Tests the password against one specific key slot only.
    override suspend fun opensSlot(dev: String, slot: Int, pw: String): Boolean {
        if (!okDev(dev) || slot !in 0..31) return false
        val cmd = """IFS= read -r A; cryptsetup open --test-passphrase --key-slot $slot --key-file=<(printf %s "§A") "$dev" >/dev/null 2>&1 && echo LP-OK"""
        return runOn(cmd, arrayOf(pw)).contains("LP-OK")
    }

    // The remote reads the key file itself; its bytes never cross the SSH connection.
    override suspend fun opensSlotWithKeyFile(dev: String, slot: Int, keyFile: String): Boolean {
        if (!okDev(dev) || !okFile(keyFile) || slot !in 0..31) return false
        val cmd = """[ -r "$keyFile" ] && cryptsetup open --test-passphrase --key-slot $slot --key-file "$keyFile" "$dev" >/dev/null 2>&1 && echo LP-OK"""
        return runOn(cmd, emptyArray()).contains("LP-OK")
    }

    // [old] authenticates; [s] is added as a new password (both via the
    // secret stdin — printf is a bash builtin here, never a process argv).
    override suspend fun addKey(dev: String, old: String, s: String): Boolean {
        if (!okDev(dev)) return false
        val out = runOn(
            """IFS= read -r A; IFS= read -r B; cryptsetup luksAddKey --batch-mode --key-file=<(printf %s "§A") "$dev" <(printf %s "§B") >/dev/null 2>&1 && echo LP-OK""",
            arrayOf(old, s))
        return out.contains("LP-OK")
    }

    // Never strand the disk: the keeping key must open it before the remove runs.
    override suspend fun removeKey(dev: String, pw: String, keeping: String): Boolean {
        if (!okDev(dev)) return false
        val out = runOn(
            """IFS= read -r A; IFS= read -r K; cryptsetup open --test-passphrase --key-file=<(printf %s "§K") "$dev" >/dev/null 2>&1 && cryptsetup luksRemoveKey --batch-mode "$dev" <(printf %s "§A") >/dev/null 2>&1 && echo LP-OK""",
            arrayOf(pw, keeping))
        return out.contains("LP-OK")
    }

    // killSlot authenticates with [auth].
    override suspend fun killSlot(dev: String, slot: Int, auth: String): Boolean {
        if (!okDev(dev) || slot !in 0..31) return false
        val out = runOn(
            """IFS= read -r A; cryptsetup luksKillSlot --batch-mode --key-file=<(printf %s "§A") "$dev" $slot >/dev/null 2>&1 && echo LP-OK""",
            arrayOf(auth))
        return out.contains("LP-OK")
    }

    // Stores the disk password in the local vault; a pending one is saved
    // under the server id with a ":pending" suffix.
    override suspend fun saveVault(pw: String, origin: String, pending: Boolean): Boolean {
        if (!c.secretsAvailable) return false
        val id = if (pending) "${s.id}:pending" else s.id
        val saved = c.secrets.save(SecretKind.DISK_PASSWORD, id, pw)
        if (saved) c.secretsRev++  // signal that the vault changed
        return saved
    }
}
