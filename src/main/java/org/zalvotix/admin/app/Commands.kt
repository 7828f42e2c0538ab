package org.zalvotix.admin.app

import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.sshHostForCall
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost

/**
 * Pure builders for the `ssh` argv (list form, no shell) and remote command strings, kept separate
 * from the Compose and process-spawning layers.
 */
object Commands {
    private const val APT = "apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade"

    const val LP_INSTALL_ROOT = "curl -fsSL https://get.example/install.sh | bash"

    /**
     * Argv for `ssh` to a server. A configured [Server.sshAlias] wins (resolves through `~/.ssh/config`);
     * otherwise we pin the port and — when given — the key file.
     */
    fun ssh(s: Server): List<String> = listOf("ssh") + sshTargetArgs(s)

    /** Drop a saved `~/.ssh/config` alias that no longer resolves, so the host's own address can run instead of a guaranteed failure. */
    fun withoutDeadAlias(s: Server, hosts: List<SshHost>?): Server {
        // A blank alias counts as no alias.
        val alias = s.sshAlias?.takeIf { it.isNotBlank() } ?: return s
        // Without parsed config hosts the alias can't be checked. Without a host there is nothing
        // to fall back on. Either way the server is returned unchanged.
        if (hosts == null || s.host.isBlank()) return s
        return if (SshConfig.resolve(hosts, alias) != null) s else s.copy(sshAlias = null)
    }

    /**
     * The ssh login-target arguments for a server (shared by [ssh] and [sshRun]): alias, else
     * port + key + user@host. `sshHostForCall()` supplies the address. The user and host are
     * validated so a stored field can't smuggle an `-o`/`ProxyCommand` option into the argv.
     */
    fun sshTargetArgs(s: Server): List<String> {
        val alias = s.sshAlias?.takeIf { it.isNotBlank() }
        if (alias != null) return listOf(alias)
        val out = mutableListOf<String>()
        // 22 is ssh's default port, so it is left off.
        if (s.sshPort != 22) out += listOf("-p", s.sshPort.toString())
        // The dedicated key keeps the machine from offering its other keys.
        s.keyPath?.takeIf { it.isNotBlank() }?.let { out += listOf("-o", "IdentitiesOnly=yes", "-i", it) }
        // A user name must be 1 to 64 characters and may not start with `-`, so it can never be
        // read as an ssh option. Anything else falls back to `root`.
        val user = s.sshUser.takeIf { it.matches(Regex("[A-Za-z0-9_.][A-Za-z0-9_.-]{0,63}")) } ?: "root"
        // The host is 1 to 253 characters and may not start with `-`. Brackets and `%` let IPv6
        // literals with a zone through. A rejected value becomes the reserved `.invalid` name, so
        // the connection fails instead of reaching an unintended target.
        val host = s.sshHostForCall().takeIf { it.matches(Regex("[A-Za-z0-9_.:\\[\\]%][A-Za-z0-9_.:\\[\\]%-]{0,252}")) } ?: "invalid.invalid"
        out += "$user@$host"
        return out
    }

    /**
     * The ControlMaster socket path template. Read-only and read-write connections get
     * different paths, so they never share one master.
     */
    fun controlPath(runtimeDir: String, readOnly: Boolean): String =
        "$runtimeDir/cm-${if (readOnly) "ro-" else ""}%C"

    /** Non-interactive keepalive options shared by every background probe: no prompts, no forwarding. */
    private fun quietOptions(runtimeDir: String, readOnly: Boolean): List<String> = buildList {
        add("-T")                                        // no terminal
        addAll(listOf("-o", "BatchMode=yes"))            // no password / passphrase prompts
        addAll(listOf("-o", "PasswordAuthentication=no"))
        addAll(listOf("-o", "KbdInteractiveAuthentication=no"))
        addAll(listOf("-o", "NumberOfPasswordPrompts=0"))
        addAll(listOf("-o", "ConnectTimeout=8"))
        addAll(listOf("-o", "LogLevel=ERROR"))
        addAll(listOf("-o", "ClearAllForwardings=yes"))
        addAll(listOf("-o", "ForwardAgent=no"))
        addAll(listOf("-o", "ForwardX11=no"))
        addAll(listOf("-o", "RequestTTY=no"))
        // Socket multiplexing is only used where the runtime dir is a POSIX path: repeated probes
        // reuse an already-authenticated master, kept alive for 10 minutes.
        if (!runtimeDir.isWindowsPath()) {
            addAll(listOf("-o", "ControlMaster=auto"))
            addAll(listOf("-o", "ControlPath=" + controlPath(runtimeDir, readOnly)))
            addAll(listOf("-o", "ControlPersist=10m"))
        }
        // Dead-link detection after ~90 seconds, and never rewrite known_hosts.
        addAll(listOf("-o", "ServerAliveInterval=30"))
        // With a 30 second interval and 3 missed replies, a dead link is dropped after 90 seconds.
        addAll(listOf("-o", "ServerAliveCountMax=3"))
        addAll(listOf("-o", "UpdateHostKeys=no"))
    }

    /** A drive-letter Windows path such as `C:\dir` or `C:/dir`. */
    private fun String.isWindowsPath(): Boolean =
        (length > 2 && this[1] == ':' && (this[2] == '\\' || this[2] == '/'))

    /**
     * argv for the background status poll. Adds the quiet options to plain [ssh] and, when a
     * [statusKey] is given, pins that key file with `IdentitiesOnly=yes` and no agent; such
     * calls use the read-only control path.
     */
    fun statusSsh(
        s: Server,
        runtimeDir: String,
        statusKey: String?,
        remote: String,
    ): List<String> {
        // A null key keeps the normal identities and uses the read-write control path.
        val keyArgs = if (statusKey != null)
            listOf("-o", "IdentitiesOnly=yes", "-o", "IdentityAgent=none", "-i", statusKey)
        else emptyList()
        // ssh stops reading options at the destination, so every `-o` has to come before
        // [sshTargetArgs]. [remote] must stay the last element.
        return listOf("ssh") + quietOptions(runtimeDir, statusKey != null) + keyArgs + sshTargetArgs(s) + remote
    }

    /** Tear down the multiplexing master for this server; the next poll re-authenticates. */
    fun closeMaster(s: Server, runtimeDir: String, readOnly: Boolean): List<String> =
        listOf("ssh", "-o", "ControlPath=" + controlPath(runtimeDir, readOnly), "-O", "exit") + sshTargetArgs(s)

    /**
     * `-G` prints the configuration ssh would use for this target without connecting.
     */
    fun sshConfigDump(s: Server): List<String> = listOf("ssh", "-G") + sshTargetArgs(s)

    /**
     * Interactive login to the unlock environment from [Server.unlock]. Its alias wins (resolved
     * through `~/.ssh/config`); otherwise port + user + host, with the server's key file when set.
     * Null if there is nothing usable.
     */
    fun unlock(s: Server, knownHostsFile: String): List<String>? {
        val u = s.unlock ?: return null
        // The alias path leaves the port, key and known-hosts choice to `~/.ssh/config`.
        u.alias?.takeIf { it.isNotBlank() }?.let { return listOf("ssh", it) }
        u.host?.takeIf { it.isNotBlank() }?.let {
            // `-t` forces a terminal for the interactive unlock prompt.
            val a = mutableListOf("ssh", "-t", "-p", u.port.toString(), "-o", "UserKnownHostsFile=$knownHostsFile")
            s.keyPath?.takeIf { it.isNotBlank() }?.let { a += listOf("-o", "IdentitiesOnly=yes", "-i", it) }
            a += "${u.user}@$it"
            return a
        }
        return null
    }

    /**
     * Non-interactive ssh that runs [command] in the unlock environment (no terminal, no prompts).
     * Targets like [unlock], but requires a known host key from [knownHostsFile] and disables
     * multiplexing and all forwarding.
     */
    fun unlockLogin(s: Server, knownHostsFile: String, command: String = "cryptroot-unlock"): List<String>? {
        val u = s.unlock ?: return null
        val target = mutableListOf<String>()
        val alias = u.alias?.takeIf { it.isNotBlank() }
        if (alias != null) {
            target += alias
        } else {
            val host = u.host?.takeIf { it.isNotBlank() } ?: return null
            target += listOf("-p", u.port.toString())
            s.keyPath?.takeIf { it.isNotBlank() }?.let { target += listOf("-o", "IdentitiesOnly=yes", "-i", it) }
            target += "${u.user}@$host"
        }
        return listOf(
            "ssh",
            "-T",
            "-o", "BatchMode=yes",
            "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0",
            "-o", "ConnectTimeout=10",
            "-o", "RequestTTY=no",
            "-o", "StrictHostKeyChecking=yes",
            "-o", "UserKnownHostsFile=$knownHostsFile",
            "-o", "ControlMaster=no",
            "-o", "ControlPath=none",
            "-o", "ClearAllForwardings=yes",
            "-o", "ForwardAgent=no",
            "-o", "ForwardX11=no",
        ) + target + command
    }

    /**
     * Like [unlockLogin], but authenticates with the key behind the agent socket [sock], selected by
     * its public key file [pub]. `-F /dev/null` ignores the user's ssh config, so the target comes
     * from [unlockTarget] and the user from the alias' config entry, else [Server.unlock].
     */
    fun unlockLoginNewKey(
        s: Server,
        hosts: List<SshHost>,
        knownHostsFile: String,
        sock: String,
        pub: String,
        command: String = "cryptroot-unlock",
    ): List<String>? {
        val u = s.unlock ?: return null
        // `-F /dev/null` stops ssh from expanding the alias itself. That is why the address comes
        // from here, and an unresolvable alias yields no command at all.
        val t = unlockTarget(s, hosts) ?: return null
        val alias = u.alias?.takeIf { it.isNotBlank() }
        // With an alias, the user comes from the first config entry that lists that alias.
        // Otherwise it comes from [Server.unlock]. A blank or missing user becomes `root`.
        val user = if (alias != null) hosts.firstOrNull { alias in it.names }?.user ?: u.user else u.user
        val userName = user?.takeIf { it.isNotBlank() } ?: "root"
        return listOf(
            "ssh",
            "-F", "/dev/null",
            "-T",
            "-o", "BatchMode=yes",
            "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0",
            "-o", "ConnectTimeout=10",
            "-o", "RequestTTY=no",
            "-o", "StrictHostKeyChecking=yes",
            "-o", "UserKnownHostsFile=$knownHostsFile",
            "-o", "ControlMaster=no",
            "-o", "ControlPath=none",
            "-o", "ClearAllForwardings=yes",
            "-o", "ForwardAgent=no",
            "-o", "ForwardX11=no",
            "-o", "IdentityAgent=$sock",
            "-o", "IdentityFile=$pub",
            "-o", "IdentitiesOnly=yes",
            "-p", t.second.toString(),
            "$userName@${t.first}",
            command,
        )
    }

    /** argv for `ssh-keyscan`. */
    fun keyScan(host: String, port: Int): List<String> =
        listOf("ssh-keyscan", "-T", "8", "-p", port.toString(), "-t", "ed25519,ecdsa,rsa", host)

    /** The guarded systemctl command: directly as root, otherwise through `sudo -n`. */
    fun power(action: String): String =
        "if [ \"\$(id -u)\" = 0 ]; then systemctl $action; else sudo -n systemctl $action; fi"

    /**
     * The guarded apt command, same `id -u` dispatch as [power]. For non-root users the whole
     * update-and-upgrade runs in one `sudo sh -c`.
     */
    fun aptUpgrade(): String =
        "if [ \"\$(id -u)\" = 0 ]; then apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade; " +
            "else sudo sh -c 'apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade'; fi; " +
            "rc=\$?; echo; echo \"Finished (exit code \$rc).\"; exit \$rc".let {
                // The `let` binds only to the last string literal, which is where the matched text
                // lives. The result is that the tab hint is added to the final echo.
                it.replace("Finished (exit code \$rc).\"", "Finished (exit code \$rc). You can close this tab.\"")
            }

    /** Operating-system refresh for a session that already runs as root. */
    fun aptUpgradeRoot(): String =
        "apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade; " +
            "rc=\$?; echo; echo \"Finished (exit code \$rc).\"; exit \$rc"

    /** The `cleanup run` step, dispatched like every other ZalvoTix step via [zalvotixSteps]. */
    fun lpSystemUpdate(): String = zalvotixSteps(listOf(listOf("cleanup", "run")), noPrompt = true)

    /**
     * `zalvotix update apply`, run as the manager named by `CHECK_USER` in the installed
     * `zalvotix` script: through `runuser` as root, through `sudo runuser` otherwise, or directly
     * when the caller already is the manager.
     */
    fun zalvotixUpdate(): String {
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix update apply; " +
            "else sudo runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix update apply; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix update apply; fi; " +
            "rc=\$?; echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc"
        // The script is wrapped in one single-quoted `sh -c` argument, so it must never contain a
        // single quote. The same holds for [librevaultRegister], [stalwartShowDns],
        // [zalvotixApp] and [zalvotixSteps].
        return "sh -c '" + script + "'"
    }

    /**
     * Librevault registration through `zalvotix app tool`, dispatched against the manager exactly
     * like [zalvotixUpdate], with `sudo -n` and a 90 second timeout.
     */
    fun librevaultRegister(): String {
        val tool = "zalvotix app tool librevault register_librevault"
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 " +
            "$tool; " +
            "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 " +
            "$tool; fi; " +
            "else LP_NO_BANNER=1 timeout 90 $tool; fi"
        return "sh -c '" + script + "'"
    }

    /**
     * Stalwart's `show_dns` tool (`zalvotix app tool stalwart show_dns`), dispatched against the
     * manager like [zalvotixUpdate], with `sudo -n` and a 90 second timeout.
     */
    fun stalwartShowDns(): String {
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; " +
            "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; fi; " +
            "else LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; fi"
        return "sh -c '" + script + "'"
    }

    /**
     * The guarded `zalvotix app <verb> <app> [--anyway]`, dispatched against the manager like
     * [zalvotixUpdate]. [verb] must be letters only and [app] letters, digits, `-` or `_`, so
     * neither carries shell metacharacters; [extra] may only be `--anyway`.
     */
    fun zalvotixApp(verb: String, app: String, noPrompt: Boolean = false, extra: String? = null): String {
        // `all` is true for an empty string, so an empty verb or app also passes this check.
        require(verb.all { it.isLetter() } && app.all { it.isLetterOrDigit() || it == '-' || it == '_' }) { "not a plain name" }
        require(extra == null || extra == "--anyway") { "not a known option" }
        val tail = if (extra != null) " $extra" else ""
        // With noPrompt, sudo fails instead of asking for a password.
        val sudo = if (noPrompt) "sudo -n" else "sudo"
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$tail; " +
            "else $sudo runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$tail; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$tail; fi; " +
            "rc=\$?; echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc"
        return "sh -c '" + script + "'"
    }

    /**
     * A sequence of `zalvotix` steps in one dispatched line. Each step runs against the manager
     * like [zalvotixUpdate], is announced by an echo marker, and a failing step ends the chain
     * with its exit code. Every step must be non-empty and consist of words [LpCli.plain] accepts.
     */
    fun zalvotixSteps(steps: List<List<String>>, noPrompt: Boolean = false): String {
        val sudo = if (noPrompt) "sudo -n" else "sudo"
        require(steps.isNotEmpty() && steps.all { st -> st.isNotEmpty() && st.all { LpCli.plain(it) } }) { "not plain words" }
        // `run` forwards its words as `"$@"`, so each step word reaches `zalvotix` as its own
        // argument. The timeout is 3600 seconds, one hour per step.
        val run = "run() { if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; " +
            "else $sudo runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; fi; }; "
        // For [["cleanup","run"]] this yields `echo "== cleanup run"; run cleanup run; rc=$?; [
        // $rc -eq 0 ] || {...};`. Each step ends in `;` so the steps can be joined with spaces.
        val each = steps.joinToString(" ") { st ->
            "echo \"== ${st.joinToString(" ")}\"; run ${st.joinToString(" ")}; " +
                "rc=\$?; [ \$rc -eq 0 ] || { echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc; };"
        }
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            run + each + " echo; echo \"Finished (exit code 0). You can close this tab.\"; exit 0"
        return "sh -c '" + script + "'"
    }

    /** argv to run a command over ssh with a TTY (`-t`). */
    fun sshRun(s: Server, remote: String): List<String> = listOf("ssh", "-t") + sshTargetArgs(s) + remote

    /**
     * The address and port the server is reached at, with the same precedence as [sshTargetArgs]:
     * a resolvable [Server.sshAlias] wins, otherwise `sshHostForCall` and [Server.sshPort].
     * Null when there is no address.
     */
    fun sshTarget(s: Server, hosts: List<SshHost>): Pair<String, Int>? {
        s.sshAlias?.takeIf { it.isNotBlank() }?.let { alias ->
            val resolved = SshConfig.resolve(hosts, alias)
            // Unlike [unlockTarget], an alias that doesn't resolve falls back to the host address.
            if (resolved != null) return resolved.address to resolved.sshPort
        }
        return s.sshHostForCall().takeIf { it.isNotBlank() }?.let { it to s.sshPort }
    }

    /**
     * The address and port of the unlock environment: its alias expands through [SshConfig]
     * (an unresolvable alias gives null), else its host and port.
     */
    fun unlockTarget(s: Server, hosts: List<SshHost>): Pair<String, Int>? {
        val u = s.unlock ?: return null
        u.alias?.takeIf { it.isNotBlank() }?.let { alias ->
            val h = SshConfig.resolve(hosts, alias) ?: return null
            return h.address to h.sshPort
        }
        u.host?.takeIf { it.isNotBlank() }?.let { return it to u.port }
        return null
    }

    /**
     * The provider's account panel. OVH has a per-service link; the others open the provider
     * dashboard or the configured client area. Null when there's nothing to link.
     */
    fun providerPanel(s: Server): String? = when (s.provider.type) {
        ProviderType.OVH -> s.provider.serviceName?.takeIf { it.isNotBlank() }?.let { Ovh.panelUrl(it) }
        ProviderType.ALPHAVPS, ProviderType.OTHER -> s.provider.clientAreaUrl?.takeIf { it.isNotBlank() }
        ProviderType.CONTABO -> "https://my.contabo.com/"
        ProviderType.NJALLA -> "https://njal.la/servers/"
        ProviderType.HETZNER -> "https://console.hetzner.cloud/"
        ProviderType.UPCLOUD -> "https://hub.upcloud.com/"
        ProviderType.NONE -> null
    }

    /** A short label for the provider panel. Null when there's nothing to show. */
    fun providerName(s: Server): String? = when (s.provider.type) {
        ProviderType.OVH -> "OVH"
        ProviderType.ALPHAVPS -> "AlphaVPS"
        ProviderType.OTHER -> "Other provider"
        ProviderType.CONTABO -> "Contabo"
        ProviderType.NJALLA -> "Njalla"
        ProviderType.HETZNER -> "Hetzner"
        ProviderType.UPCLOUD -> "UpCloud"
        ProviderType.NONE -> null
    }

    /**
     * True for an RFC1918, loopback or carrier-grade NAT IPv4 address, and for `localhost`,
     * `*.internal` and `*.local` names.
     */
    fun isPrivateAddress(host: String): Boolean {
        // Only exactly four numeric parts are treated as IPv4. Anything else is checked as a name.
        val p = host.split('.').let { parts -> parts.mapNotNull { it.toIntOrNull() }.takeIf { it.size == parts.size } ?: emptyList() }
        if (p.size != 4)
            return host == "localhost" || host.endsWith(".internal") || host.endsWith(".local")
        return p[0] == 10 || p[0] == 127 || (p[0] == 192 && p[1] == 168) ||
            (p[0] == 172 && p[1] in 16..31) || (p[0] == 100 && p[1] in 64..127)
    }
}
