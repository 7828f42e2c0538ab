package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.sshHost

/**
 * The SSH names each server has in `~/.ssh`: the managed file `~/.ssh/config.d/lp-<id>.conf`
 * ([SshFile]) and the names the server record lists. Renames and removals here rewrite that
 * file; the server's own display name is changed over SSH by [runRename].
 */
class SshNamesHub(val c: Controller) {
    /** The rename being planned on the Rename screen; null when none is. */
    var plan by mutableStateOf<RenamePlan?>(null)

    /** Whether this device has an SSH config to keep names in. */
    val available: Boolean get() = c.p.device.hasSshConfig

    /** The current copy of a server, or null when it is gone. */
    fun fresh(id: String): Server? = c.servers.firstOrNull { it.id == id }

    private fun path(serverId: String) = SshFile.path(c.p.local.home(), serverId)

    private fun blocksOf(serverId: String): List<SshFile.Block>? =
        c.p.local.readText(path(serverId))?.let { SshFile.blocks(it) }

    private fun write(s: Server, blocks: List<SshFile.Block>) {
        c.p.local.writeText(path(s.id), SshFile.render(s.name, s.id, blocks))
    }

    /** Every SSH name in use on this device: the servers' own and the Host names in ~/.ssh/config and its includes. */
    private fun taken(except: Server?): Set<String> {
        val out = HashSet<String>()
        c.servers.filter { it.id != except?.id }.forEach { s ->
            s.sshNames.forEach { out += it.name }
            s.sshAlias?.let { out += it }
        }
        val main = runCatching { c.p.sshConfig.main() }.getOrNull().orEmpty()
        SshFile.blocks(main).forEach { b -> out += b.names }
        runCatching { c.p.sshConfig.include("~/.ssh/config.d/*") }.getOrDefault(emptyList())
            .filterNot { except != null && it.contains("(server ${except.id})") }
            .forEach { t -> SshFile.blocks(t).forEach { b -> out += b.names } }
        return out
    }

    /**
     * What is wrong with [name] as the name of [server] (null for a new one), or null when it
     * can be used: it must not be blank and no other server may have it.
     */
    fun nameProblem(server: Server?, name: String): String? {
        val n = name.trim()
        if (n.isBlank()) return "Give it a name."
        if (n.length > 60) return "That name is too long. Keep it under 60 characters."
        c.servers.firstOrNull { it.id != server?.id && it.name.equals(n, ignoreCase = true) }
            ?.let { return "Another server is already called ${it.name}. Pick another name." }
        return null
    }

    /**
     * Renames the SSH name [old] of [server] to [new], in its managed file and its record.
     * Returns what went wrong, or null when it was renamed.
     */
    fun rename(server: Server, old: String, new: String): String? {
        val n = new.trim()
        if (n == old) return null
        if (!SshFile.valid(n)) return "Use lower-case letters, digits and hyphens, starting with a letter or digit."
        if (n in taken(server) || fresh(server.id)?.sshNames?.any { it.name == n } == true)
            return "The name $n is already used. Pick another."
        val s = fresh(server.id) ?: return "${server.name} is not in the app any more."
        val blocks = blocksOf(s.id)
        if (blocks != null) {
            val changed = blocks.map { b -> if (old in b.names) b.copy(names = b.names.map { if (it == old) n else it }) else b }
            runCatching { write(s, changed) }.onFailure { return "The SSH names file couldn't be written." }
        }
        c.upsert(s.copy(
            sshNames = s.sshNames.map { if (it.name == old) it.copy(name = n) else it },
            sshAlias = if (s.sshAlias == old) n else s.sshAlias,
            unlock = s.unlock?.let { u -> if (u.alias == old) u.copy(alias = n) else u },
        ))
        c.loadHosts()
        return null
    }

    /**
     * Removes the SSH name [name] of [server], dropping its Host block once it has no names
     * left. Returns what went wrong, or null.
     */
    fun remove(server: Server, name: String): String? {
        val s = fresh(server.id) ?: return "${server.name} is not in the app any more."
        if (s.sshAlias == name && s.sshNames.count { !it.unlock } <= 1)
            return "This is the name the app reaches ${s.name} by. Rename it instead."
        val blocks = blocksOf(s.id)
        if (blocks != null) {
            val left = blocks.map { b -> b.copy(names = b.names - name) }.filter { it.names.isNotEmpty() }
            runCatching { write(s, left) }.onFailure { return "The SSH names file couldn't be written." }
        }
        c.upsert(s.copy(
            sshNames = s.sshNames.filterNot { it.name == name },
            sshAlias = if (s.sshAlias == name) null else s.sshAlias,
        ))
        c.loadHosts()
        return null
    }

    /**
     * Points every managed entry at the address the server is reached by now (its private
     * network address when it has one), keeping the host key under the public address.
     * Unlock entries stay on the public address, since the unlock prompt is not on a network.
     */
    fun syncRoutes() {
        if (!available) return
        for (s in c.servers.toList()) {
            val blocks = blocksOf(s.id) ?: continue
            val unlockNames = s.sshNames.filter(SshName::unlock).map { it.name }.toSet()
            val routed = s.route.isNotBlank() && s.route != s.host
            val changed = blocks.map { b ->
                if (b.names.any { it in unlockNames }) b
                else b.copy(body = SshFile.withRoute(b.body, s.sshHost, if (routed) s.host.ifBlank { null } else null))
            }
            if (changed != blocks) runCatching { write(s, changed) }
        }
    }

    /**
     * Removes the server's managed file, keeping a copy first next to it. False when there is a
     * file but no copy could be kept, and the file is left.
     */
    fun forgetFile(s: Server): Boolean {
        val p = path(s.id)
        val text = c.p.local.readText(p) ?: return true
        val kept = runCatching {
            c.p.local.writeText("$p.removed", text)
            c.p.local.readText("$p.removed") == text
        }.getOrDefault(false)
        if (!kept) return false
        c.p.local.delete(p)
        return true
    }

    companion object {
        /**
         * The shell script that gives the server [newName] as its display (pretty) host name.
         * The name travels single-quoted with embedded quotes escaped.
         */
        fun displayNameScript(newName: String): String {
            val q = "'" + newName.take(60).replace("'", "'\\''") + "'"
            return buildString {
                append("PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL\n")
                append("if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n")
                append("if command -v hostnamectl >/dev/null 2>&1; then \$S hostnamectl set-hostname --pretty $q\n")
                append("else printf 'PRETTY_HOSTNAME=%s\\n' $q | \$S tee /etc/machine-info >/dev/null; fi\n")
            }
        }
    }
}
