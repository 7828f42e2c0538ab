package org.zalvotix.admin.app

import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

/**
 * Works out which of the ssh keys Admin can already see opens the owner's server, when no alias and
 * no key file was given.
 *
 * The key files named by the ssh config are tried first, then whatever the agent offers besides
 * them. The search is given up after [MAX] connections, and a server is looked at no more than once
 * every [EVERY_MS].
 *
 * An agent key that opens is pinned to a file of its own under the status directory.
 */
internal class LoginKeyFinder(private val c: Controller) {
    private val lastLook = ConcurrentHashMap<String, Long>()
    private val local: Local get() = c.p.local
    private fun dir() = local.statusKeyPath().substringBeforeLast('/')
    private fun finalPub(s: Server) = "${dir()}/found-${s.id}.pub"

    /** Whether there is anything here for a key to have to work out. */
    fun applies(s: Server): Boolean =
        s.sshAlias.isNullOrBlank() && s.keyPath.isNullOrBlank() &&
            !((s.keyFp != null || s.unlockKeyFp != null) && managedLoaded(s))

    /**
     * Any failure while checking the file counts as the managed key not being there.
     */
    private fun managedLoaded(s: Server): Boolean =
        runCatching { local.exists(c.keys.pubPath(s)) }.getOrElse { false }

    /**
     * The server with the key found earlier filled in, as long as that key file still exists. Read
     * straight off the server when it is not in the list.
     */
    fun pinned(s: Server): Server? {
        if (!applies(s)) return null
        // The entry in the server list wins over the value on the server passed in.
        val fp = c.servers.firstOrNull { it.id == s.id }?.foundKey ?: s.foundKey ?: return null
        // A blank path or a key file that has since gone counts as nothing pinned.
        if (fp.isBlank() || !local.exists(fp)) return null
        return s.copy(foundKey = fp)
    }

    /** Clears the rate limit so the next probe looks for the key at once. */
    fun again(s: Server) {
        lastLook.remove(s.id)
    }

    /**
     * Tries the candidates in turn and returns the one that opened: the key file itself, or the file
     * an agent key was pinned to. Stops at the first that takes, at [MAX] connections, and never
     * looks again before [EVERY_MS] has passed.
     */
    fun find(
        s: Server,
        env: Map<String, String>,
        now: Long,
        attempt: (String) -> RunResult,
    ): String? {
        if (!applies(s)) return null
        // A server never looked at counts as last seen at -EVERY_MS, so any now >= 0 passes.
        // Otherwise 30 minutes (1,800,000 ms) must pass between looks.
        if (now - (lastLook[s.id] ?: -EVERY_MS) < EVERY_MS) return null
        // Stamped before the search, so a search that finds nothing or stops early still waits out
        // the interval.
        lastLook[s.id] = now

        val home = local.home()
        // Asked with the environment handed over, so the agent the config names is still known.
        val cfg = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5_000)
        // If the config dump fails, no key files or agent are known, and the environment is used
        // as given.
        val dump = if (cfg.exit == 0) cfg.out else ""
        val agent = Ssh.identityAgent(dump, home)
        val tryEnv = when {
            agent == null -> env
            // An agent set to "none" means agent keys are never tried.
            agent == "none" -> null
            else -> env + ("SSH_AUTH_SOCK" to agent)
        }

        // The key files that exist and either have a .pub beside them or open without a passphrase.
        val keys = HashSet<String>()
        val files = ArrayList<String>()
        for (file in Ssh.identityFiles(dump, home)) {
            if (!local.exists(file)) continue
            val pub = local.exists("$file.pub")
            // Without a .pub, a file is kept only if a public key can be derived with an empty
            // passphrase, so passphrase-protected keys without a .pub are left out.
            if (!pub && local.run(
                    listOf("ssh-keygen", "-y", "-P", "", "-f", file),
                    timeoutMs = 4_000,
                ).exit != 0
            ) continue
            files.add(file)
            val text = if (pub) local.readText("$file.pub") else null
            text?.let { Encrypt.keyLine(it) }?.let { keys.add(it) }
        }

        // Then whatever an agent offers that is not one of them.
        val loaded = ArrayList<String>()
        if (tryEnv != null) runCatching {
            local.run(listOf("ssh-add", "-L"), env = tryEnv, timeoutMs = 4_000)
        }.getOrNull()?.takeIf { r -> r.exit == 0 }?.let { r ->
            for (line in r.out.lines()) {
                val k = Encrypt.keyLine(line) ?: continue
                // The shared set drops agent keys already covered by a key file, and repeats
                // within the agent list.
                if (keys.add(k)) loaded.add(line.trim())
            }
        }

        var tried = 0

        for (file in files) {
            // One counter runs across file and agent keys, so MAX caps the whole search at 12
            // connections.
            if (tried++ >= MAX) return null
            when (outcome(attempt(file))) {
                Try.WORKS -> return file
                Try.REFUSED -> Unit
                // Anything other than an authentication refusal ends the whole search, not just
                // this key.
                Try.STOP -> return null
            }
        }

        // Each agent key is offered from a file of its own.
        local.makeDir(dir())
        loaded.forEachIndexed { i, line ->
            if (tried++ >= MAX) return null
            // Each try gets its own index in the name, so one try never reuses another's file.
            val tmp = "${dir()}/found-${s.id}-try$i.pub"
            local.writeText(tmp, "$line\n")
            val out = outcome(attempt(tmp))
            if (out == Try.WORKS) {
                val keep = finalPub(s)
                local.writeText(keep, "$line\n")
                local.delete(tmp)
                return keep
            }
            // The temporary file is removed whatever the outcome; only the pinned copy stays.
            local.delete(tmp)
            if (out == Try.STOP) return null
        }
        return null
    }

    private enum class Try { WORKS, REFUSED, STOP }

    /**
     * A connection that exited cleanly without a timeout worked; one refused at authentication moves
     * on to the next key; anything else stops the search.
     */
    private fun outcome(r: RunResult): Try = when {
        // A clean exit that also timed out does not count as working.
        r.exit == 0 && !r.timedOut -> Try.WORKS
        Ssh.classify(r.exit, r.err, r.timedOut) == SshOutcome.AUTH -> Try.REFUSED
        else -> Try.STOP
    }

    companion object {
        const val MAX = 12
        const val EVERY_MS = 30L * 60_000L
    }
}
