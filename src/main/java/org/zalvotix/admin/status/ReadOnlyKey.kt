package org.zalvotix.admin.status

/**
 * The read-only basic-status door.
 *
 * A second, separate SSH key on the remote that may run ONLY the shipped status
 * script and nothing else. Revocable any time by removing the key line + the script.
 */
object ReadOnlyKey {
    /** Tag on the authorized_keys line so we can find ours to replace/remove. */
    const val MARKER = "libreadmin-status"
    const val SCRIPT_DIR = "/usr/local/lib/libreadmin"
    const val SCRIPT_PATH = "$SCRIPT_DIR/status.sh"

    /** Forced command + options + the target user's own ed25519 pubkey + marker. */
    fun line(pub: String): String {
        val p = pub.trim()
        // Rejecting newlines keeps the result to one authorized_keys line. The trailing part of
        // the regex lets a key comment through.
        require(!p.contains('\n') && PUB.matches(p)) { "That is not an ed25519 public key." }
        // Any key comment is dropped here. Only the algorithm and the base64 blob reach the line,
        // so no quote can get into the single-quoted printf in installScript.
        val (alg, blob) = p.split(' ')
        // OpenSSH's `restrict` turns off forwarding and pty allocation. `command=` runs the status
        // script whatever command the client asks for.
        return """restrict,command="$SCRIPT_PATH" $alg $blob $MARKER"""
    }

    /** True when [line] is ours (identified by the marker and the forced command). */
    fun isOurs(line: String): Boolean =
        line.trimEnd().endsWith(" $MARKER") && line.contains("command=\"$SCRIPT_PATH\"")

    /**
     * Installs the shipped [statusScript] at [SCRIPT_PATH] (root:755) and authorizes
     * ONLY its key for the account running it. Idempotent: replaces any prior
     * libreadmin-status line in that account's own `authorized_keys` before
     * appending. Ends with "LIBREADMIN_OK".
     *
     * When [forUser] is a valid non-root login name and the script runs as root, the
     * key goes into that account's home (looked up with `getent`) and the written
     * `.ssh` is chowned to it; otherwise the running account's `\$HOME` is used.
     */
    fun installScript(pub: String, statusScript: String, forUser: String? = null): String {
        // The body sits in a quoted heredoc, so it is not expanded. A line equal to the terminator
        // would end it early and run the rest as shell commands.
        require(!statusScript.contains(HEREDOC)) { "bad script" }
        val l = line(pub)
        val owner = userBlock(forUser)
        return """
set -e
umask 022
SUDO=; [ "${"$"}(id -u)" = 0 ] || SUDO="sudo -n"
${"$"}SUDO mkdir -p $SCRIPT_DIR
${"$"}SUDO tee $SCRIPT_PATH >/dev/null <<'$HEREDOC'
${statusScript.trimEnd()}
$HEREDOC
${"$"}SUDO chown root:root $SCRIPT_PATH $SCRIPT_DIR
${"$"}SUDO chmod 755 $SCRIPT_PATH $SCRIPT_DIR
$owner
ak="${"$"}HOME/.ssh/authorized_keys"
mkdir -p "${"$"}HOME/.ssh"; chmod 700 "${"$"}HOME/.ssh"
touch "${"$"}ak"; chmod 600 "${"$"}ak"
grep -vF ' $MARKER' "${"$"}ak" > "${"$"}ak.libreadmin" || true
printf '%s\n' '$l' >> "${"$"}ak.libreadmin"
cat "${"$"}ak.libreadmin" > "${"$"}ak"; rm -f "${"$"}ak.libreadmin"
[ -n "${"$"}OWNER" ] && chown -R "${"$"}OWNER:" "${"$"}HOME/.ssh"
echo $OK_WORD
""".trimStart()
    }

    /**
     * `OWNER` assignment for the scripts, resolving [forUser]'s home by name when
     * running as root. Null, "root" or an invalid name → `OWNER=` (always empty),
     * which skips the chown step entirely.
     */
    private fun userBlock(forUser: String?): String {
        // Only names matching USER are placed unquoted into the shell. Anything else leaves HOME
        // as the running account's own.
        if (forUser == null || forUser == "root" || !USER.matches(forUser)) return "OWNER="
        return """
            OWNER=
            if [ "${"$"}(id -u)" = 0 ]; then H=${"$"}(getent passwd $forUser | cut -d: -f6); if [ -n "${"$"}H" ]; then HOME="${"$"}H"; OWNER=$forUser; fi; fi
            """.trimIndent()
    }

    /**
     * Removes our forced-command line(s) for this account (and deletes the shared
     * script only if no other account still references it). Ends with "LIBREADMIN_OK".
     * [forUser] resolves the account's home by name exactly as [installScript] does.
     */
    fun removeScript(forUser: String? = null): String = """
set -e
SUDO=; [ "${"$"}(id -u)" = 0 ] || SUDO="sudo -n"
${userBlock(forUser)}
ak="${"$"}HOME/.ssh/authorized_keys"
if [ -f "${"$"}ak" ]; then
    grep -vF ' $MARKER' "${"$"}ak" > "${"$"}ak.libreadmin" || true
    cat "${"$"}ak.libreadmin" > "${"$"}ak"; rm -f "${"$"}ak.libreadmin"
fi
if ! ${"$"}SUDO sh -c "grep -rqsF 'command=\"$SCRIPT_PATH\"' /root/.ssh/authorized_keys /home/*/.ssh/authorized_keys" 2>/dev/null; then
    ${"$"}SUDO rm -f $SCRIPT_PATH; ${"$"}SUDO rmdir $SCRIPT_DIR 2>/dev/null || true
fi
echo $OK_WORD
""".trimStart()

    private val PUB = Regex("""^ssh-ed25519 [A-Za-z0-9+/]+={0,2}( .*)?$""")
    /** A valid unix login NAME — the only thing ever interpolated straight into a shell command here. */
    private val USER = Regex("""^[a-z_][a-z0-9_-]{0,31}$""")
    const val OK_WORD = "LIBREADMIN_OK"
    /** Quoted heredoc terminator; a script containing it is rejected. */
    private const val HEREDOC = "LIBREADMIN_SCRIPT_END"
}
