package org.zalvotix.admin.status

/**
 * Decides, from a single batch-ssh probe (`exit` + combined `stderr`), how a host's SSH
 * must be treated.
 *
 *  - OK: exit 0 without timeout
 *  - HOSTKEY: host key verification failed or remote host identification has changed
 *  - TRANSIENT: timeout, connection/network failure or anything else unrecognised
 *  - AUTH: permission denied / too many auth failures / no remaining auth methods
 */
object Ssh {

    /**
     * Order of checks matters: host-key text wins even over a timeout, and a timeout wins over
     * auth text.
     */
    fun classify(exit: Int, stderr: String, timedOut: Boolean = false): SshOutcome {
        // An exit of 0 reached after a timeout is not taken as success.
        if (exit == 0 && !timedOut) return SshOutcome.OK
        // Lowercased so the phrase matching ignores case.
        val e = stderr.lowercase()
        if ("host key verification failed" in e || "remote host identification has changed" in e) {
            return SshOutcome.HOSTKEY
        }
        // A timed-out probe with "permission denied" in stderr is TRANSIENT, not AUTH.
        if (timedOut) return SshOutcome.TRANSIENT
        return when {
            "permission denied" in e ||
                "too many authentication failures" in e ||
                "no more authentication methods" in e -> SshOutcome.AUTH
            else -> SshOutcome.TRANSIENT // network/other: do NOT count as a lock
        }
    }

    /**
     * Identity files named in `ssh -G` output. Tilde-expanded against [home];
     * order = precedence; deduped.
     */
    fun identityFiles(sshG: String, home: String): List<String> = sshG.lineSequence()
        .map { it.trim() }
        .filter { it.startsWith("identityfile ") }
        .map { it.removePrefix("identityfile ").trim() }
        .filter { it.isNotEmpty() && it != "none" }
        .map { if (it.startsWith("~/")) home + it.substring(1) else it }
        .distinct()
        .toList()

    /**
     * Resolved ssh-agent socket from `ssh -G` output, or null for the default agent.
     * - "none" (or empty) → IdentityAgent explicitly none: the host uses only its IdentityFile keys.
     * - SSH_AUTH_SOCK / $SSH_AUTH_SOCK → null, use the default agent.
     * - otherwise → the socket path, tilde-expanded against [home].
     * Returns null as well when no IdentityAgent line is present.
     */
    fun identityAgent(sshG: String, home: String): String? {
        val v = sshG.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("identityagent ") }
            ?.removePrefix("identityagent ")?.trim() ?: return null
        return when {
            // Kept as the string "none" rather than null, so callers can tell an explicit none
            // from the default agent.
            v == "none" || v.isEmpty() -> "none"
            v == "SSH_AUTH_SOCK" || v == "\$SSH_AUTH_SOCK" -> null
            // Home "/home/a" and "~/.ssh/agent.sock" give "/home/a/.ssh/agent.sock".
            v.startsWith("~/") -> home + v.substring(1)
            else -> v
        }
    }
}
