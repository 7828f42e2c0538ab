package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.server.Encrypt

// Per-server SSH keys. Each server may hold one key, stored in the secret store as an encoded `ServerKey`.
// This class makes or imports such a key, loads it into the app's own agent, writes its public half to
// `runtimeDir()/key-<id>.pub`, and points ssh at that agent and that public key.
class ManagedKeys(private val c: Controller) {

    val agent = KeyAgent(c)

    // The last non-empty stderr line of the most recent `worksAlone` probe, capped at 200 chars.
    var lastWhy: String = ""
        private set

    private val local: Local get() = c.p.local

    /**
     * The secretsRev read has no value of its own; keep and forget bump it on every change made
     * here.
     */
    fun item(s: Server): ServerKey? { c.secretsRev; return ServerKey.decode(c.quietly { c.secrets.get(SecretKind.SSH_KEY, s.id) }) }

    // Store the key in the secret store. Returns false (and says why unless quiet) when saving fails.
    fun keep(s: Server, k: ServerKey, quiet: Boolean = false): Boolean {
        if (c.secrets.save(SecretKind.SSH_KEY, s.id, k.encode())) { c.secretsRev++; return true }
        if (!quiet) c.say(LibreVaultNeeded.line(c.secrets.status), true)
        return false
    }

    fun exists(s: Server): Boolean = item(s) != null
    fun publicLine(s: Server): String? = item(s)?.publicKey
    fun fingerprint(s: Server): String? = item(s)?.fingerprint

    fun pubPath(s: Server): String = local.runtimeDir() + "/key-" + s.id + ".pub"
    private fun comment(s: Server) = "libreadmin-key " + Encrypt.hostnameFor(s.name)

    // The fingerprint of a public key line, or null when it can't be read.
    fun fingerprintOf(pub: String): String? = Encrypt.parseFingerprint(c.ssh.fingerprints(pub.trim()))?.second

    // Make a fresh ed25519 key for a server and keep it. The key is written to temp files in the runtime dir,
    // read back, kept in the secret store, and the temp files are removed. Returns an error line, or null on success.
    fun generate(s: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        val dir = local.runtimeDir()
        val tmp = "$dir/new-${s.id}"
        // Stale files from an earlier try are removed first, since ssh-keygen asks before
        // overwriting an existing file and would stall until the timeout.
        local.delete(tmp); local.delete("$tmp.pub")
        // ssh-keygen needs a file to write; both files are deleted right after they are read.
        val r = local.run(listOf("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", comment(s), "-f", tmp), timeoutMs = 15000)
        // Both files are read before the exit code is checked, so the delete below runs on failure
        // too.
        val priv = local.readText(tmp); val pub = local.readText("$tmp.pub")
        local.delete(tmp); local.delete("$tmp.pub")
        if (r.exit != 0 || priv == null || pub == null) return "Couldn't make a key on this computer."
        val fp = fingerprintOf(pub) ?: return "Couldn't read the new key."
        if (!keep(s, ServerKey(priv, pub.trim(), fp))) return LibreVaultNeeded.line(c.secrets.status)
        return null
    }

    // Take over a key the user already logs in with: the first identity file from ssh's config dump for this
    // server that exists and opens without a passphrase. Returns an error line, or null on success.
    fun importFound(s: Server): String? {
        if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)
        // The controller's own agent environment, or none when no agent is up.
        val env = c.agentEnvQuiet() ?: emptyMap()
        val dump = local.run(Commands.sshConfigDump(s), env = env, timeoutMs = 5000)
        // A failed dump gives no candidates and ends in the passphrase message below.
        val candidates = if (dump.exit == 0) org.zalvotix.admin.status.Ssh.identityFiles(dump.out, local.home()) else emptyList()
        for (p in candidates) {
            if (!local.exists(p)) continue
            // Derive the public key with an empty passphrase; this fails for a passphrase-protected key.
            val pre = local.run(listOf("ssh-keygen", "-y", "-P", "", "-f", p), timeoutMs = 4000)
            val priv = local.readText(p)
            if (pre.exit != 0 || priv == null) continue
            val pub = pre.out.trim().lines().firstOrNull() ?: continue
            val fp = fingerprintOf(pub) ?: continue
            // A save failure ends the search at once; later candidates are not tried.
            if (!keep(s, ServerKey(priv, pub, fp))) return LibreVaultNeeded.line(c.secrets.status)
            return null
        }
        return "The key that logs in is held by your SSH agent or protected by a passphrase, so it can't be copied here. Keep it as it is, or make a new key."
    }

    // Write the public half to disk and add the key to the agent unless it is already there.
    // Returns true when the key is in the agent.
    fun load(s: Server): Boolean {
        val k = item(s) ?: return false
        // Written even when the agent already holds the key, because inject only rewrites argv
        // when this file exists.
        local.writeText(pubPath(s), k.publicKey + "\n")    // .pub is not a secret; inject points ssh at it
        if (k.fingerprint in agent.fingerprints()) return true
        return agent.add(k.secret)
    }

    // Is the server's key already held by the agent?
    fun inAgent(s: Server): Boolean {
        // keyFp is checked first; unlockKeyFp is used only when keyFp is null.
        val fp = s.keyFp ?: s.unlockKeyFp ?: return false
        return fp in agent.fingerprints()
    }

    // Load every server's key into the agent. Servers without a key are skipped.
    fun loadAll() {
        // Only servers with a recorded fingerprint are tried, and a failed load is ignored.
        for (s in c.servers) if (s.keyFp != null || s.unlockKeyFp != null) load(s)
    }

    // Point an ssh argv at the agent and at this server's public key, with IdentitiesOnly.
    // The argv is returned unchanged when the server has no key, there is no agent, or it isn't an ssh call.
    fun inject(s: Server, argv: List<String>): List<String> {
        if (s.keyFp == null && s.unlockKeyFp == null) return argv
        val sock = agent.sock ?: return argv
        // load must have written the .pub file first, or the call goes out unchanged.
        if (argv.firstOrNull() != "ssh" || !local.exists(pubPath(s))) return argv
        // The options go right after "ssh" because ssh takes the first value it sees for an
        // option, so these win over later -o flags and the config file.
        return listOf("ssh",
            "-o", "IdentityAgent=$sock",
            "-o", "IdentityFile=${pubPath(s)}",
            "-o", "IdentitiesOnly=yes"
        ) + argv.drop(1)
    }

    // Can this server be logged into with the managed key alone right now?
    fun worksAlone(s: Server): Boolean {
        if (agent.sock == null) return false
        val r = c.ssh.run(org.zalvotix.admin.platform.SshCall(
            org.zalvotix.admin.platform.SshTo.OfServer(s),
            org.zalvotix.admin.platform.SshWho.ManagedAlone,
            "echo libreadmin-key-ok", null, 20000))
        // The last non-empty error line, capped.
        lastWhy = r.err.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }?.take(200) ?: ""
        // The exit code, the echoed marker and the classified outcome must all agree.
        return r.exit == 0 && r.out.contains("libreadmin-key-ok") &&
            org.zalvotix.admin.status.Ssh.classify(r.exit, r.err, r.timedOut) == org.zalvotix.admin.status.SshOutcome.OK
    }

    // An idempotent script that adds a public key to ~/.ssh/authorized_keys. Returns null when the key can't be
    // read or contains a char that could break the quoting.
    fun addScript(pubLine: String): String? {
        val line = Encrypt.keyLine(pubLine) ?: return null
        val full = pubLine.trim().lines().first()
        // The key line is placed into a remote single-quoted shell string, so only safe chars are allowed.
        if (!full.all { it.isLetterOrDigit() || it in " +/=@._:-" }) return null
        // umask 077 leaves a new ~/.ssh and authorized_keys private; grep -qF makes a rerun a
        // no-op; set -e means LIBREADMIN_OK is printed only if every step before it succeeded.
        return "set -e; umask 077; mkdir -p ~/.ssh; touch ~/.ssh/authorized_keys; " +
            "grep -qF '$line' ~/.ssh/authorized_keys || printf '%s\\n' '$full' >> ~/.ssh/authorized_keys; " +
            "echo LIBREADMIN_OK"
    }

    // A shell command that takes off the managed key lines labelled [label], except the one holding key body [keep].
    fun removeManagedScript(label: String, keep: String): String =
        "set -e; f=~/.ssh/authorized_keys; [ -f \"\$f\" ] || { echo LIBREADMIN_OK; exit 0; }; " +
            "awk -v b='$keep' -v m='libreadmin-key' -v h='$label' " +
            "'NF >= 4 && index(\$0, b) == 0 && \$(NF-1) == m && \$NF == h { next } { print }' \"\$f\" > \"\$f.lpheal\"; " +
            "cat \"\$f.lpheal\" > \"\$f\"; rm -f \"\$f.lpheal\"; echo LIBREADMIN_OK"

    // Remove a server's managed key from the secret store and its public half from the runtime dir.
    fun forget(s: Server) {
        // secretsRev is bumped whatever remove returns.
        c.secrets.remove(SecretKind.SSH_KEY, s.id); c.secretsRev++
        local.delete(pubPath(s))
    }
}
