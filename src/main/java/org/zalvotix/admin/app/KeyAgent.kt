package org.zalvotix.admin.app

/**
 * Runs an ssh-agent for the app and loads decrypted keys into it through
 * ssh-add, so they are held by the agent for the session.
 */
class KeyAgent(private val c: Controller) {
    private val local get() = c.p.local
    var sock: String? = null
        private set
    private var pid: String? = null
    private fun path() = local.runtimeDir() + "/agent.sock"

    /** Is the socket still a live agent, rather than a stale leftover on disk. */
    fun alive(): Boolean {
        val sock = sock ?: return false
        // ssh-add -l exits 1 when the agent answers but holds no keys, so that still counts as
        // alive.
        return local.run(listOf("ssh-add", "-l"), env = mapOf("SSH_AUTH_SOCK" to sock), timeoutMs = 4000)
            .exit.let { it == 0 || it == 1 }
    }

    /** Start the agent if not running and return its socket, or null if it cannot. */
    fun ensure(): String? {
        if (alive()) return sock
        local.delete(path())   // clear a dead socket so ssh-agent can bind it
        val r = local.run(listOf("ssh-agent", "-a", path(), "-s"), timeoutMs = 8000)
        if (r.exit != 0) return null
        sock = path()
        // Read from the -s shell output. If it is absent, stop() can only delete the socket.
        pid = Regex("SSH_AGENT_PID=(\\d+)").find(r.out)?.groupValues?.get(1)
        return sock
    }

    /** Load a decrypted private key into the agent. */
    fun add(privateKey: String): Boolean {
        val sock = ensure() ?: return false
        // The key goes through stdin rather than arguments, and ends in exactly one newline.
        return local.run(listOf("ssh-add", "-"), privateKey.trimEnd() + "\n",
            mapOf("SSH_AUTH_SOCK" to sock), 8000).exit == 0
    }

    /** Listed keys, as fingerprints only, proof of what is held with no material. */
    fun fingerprints(): List<String> {
        val sock = sock ?: return emptyList()
        val r = local.run(listOf("ssh-add", "-l"), env = mapOf("SSH_AUTH_SOCK" to sock), timeoutMs = 4000)
        // This also covers an empty agent, which exits 1.
        if (r.exit != 0) return emptyList()
        return r.out.lineSequence().mapNotNull { line -> line.trim().split(Regex("\\s+")).firstOrNull { it.startsWith("SHA256:") } }.toList()
    }

    /** Drop every held key. */
    fun clear() { sock?.let { local.run(listOf("ssh-add", "-D"), env = mapOf("SSH_AUTH_SOCK" to it), timeoutMs = 4000) } }

    /** Kill the agent and remove its socket. */
    fun stop() {
        // The socket is deleted and cleared even when no pid is known.
        pid?.let { local.run(listOf("kill", it), timeoutMs = 3000) }
        sock?.let { local.delete(it) }
        sock = null; pid = null
    }
}
