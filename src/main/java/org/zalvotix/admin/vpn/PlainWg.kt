package org.zalvotix.admin.vpn

import org.zalvotix.admin.caps.Plain

/** Shell scripts that swap a WireGuard peer's public key on a plain host, with a watcher that
 *  puts the old key back on its own unless the new one shakes hands in time, and parsers for
 *  what those scripts print.
 *
 *  The watcher script is generic: it takes the interface, old key, new key, wait, and a run
 *  id as ARGUMENTS, so the whole file is written in one quoted heredoc. Every value put into
 *  a script is checked first (Plain.iface, validKey, ID) and only then single-quoted in. */
object PlainWg {
    // A WireGuard key is 32 bytes, base64, so 44 chars ending in "=". Matched as a whole, so
    // nothing can be smuggled in around it.
    private val KEY = Regex("[A-Za-z0-9+/]{43}=")
    /**
     * An id goes into /run file names and into a quoted argument, so it may hold only letters and
     * digits.
     */
    private val ID = Regex("[A-Za-z0-9]{4,24}")

    fun validKey(k: String): Boolean = KEY.matches(k)

    /** For each WireGuard config that mentions [pub]: the interface name, how many of its
     *  live peers match [pub], and the interface's own public key. Ends with "find-end". */
    fun findScript(pub: String): String {
        // The key is single-quoted into grep, and this check keeps any quote out.
        require(validKey(pub)) { "not a WireGuard key" }
        // A fixed PATH and the C locale keep command lookup and output independent of the login
        // environment.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\n" +
            "for f in \$(\$S ls /etc/wireguard 2>/dev/null); do\n" +
            "  case \"\$f\" in *.conf) ;; *) continue;; esac\n" +
            "  n=\${f%.conf}\n" +
            "  if \$S grep -qF -- '$pub' \"/etc/wireguard/\$f\" 2>/dev/null; then\n" +
            "    echo \"iface=\$n\"\n" +
            "    echo \"live=\$(\$S wg show \"\$n\" peers 2>/dev/null | grep -cF -- '$pub')\"\n" +
            "    echo \"spub=\$(\$S wg show \"\$n\" public-key 2>/dev/null)\"\n" +
            "  fi\n" +
            "done\n" +
            "echo find-end\n"
    }

    /** Null while the reply is not yet a complete answer (empty, or cut off before find-end).
     *  A finished answer with no iface lines is an empty list. */
    fun parseFind(out: String): List<PlainWgPeer>? {
        // "find-end" anywhere in the reply counts as complete.
        if (!out.contains("find-end")) return null
        val res = mutableListOf<PlainWgPeer>()
        var iface: String? = null
        var live = false
        var spub: String? = null
        fun flush() {
            iface?.let { res += PlainWgPeer(it, live, spub) }
            iface = null; live = false; spub = null
        }
        for (line in out.lineSequence()) {
            when {
                line.startsWith("iface=") -> {
                    // Flush before taking a new name, so the previous interface keeps the live and
                    // spub lines that followed it.
                    flush()
                    val v = line.removePrefix("iface=").trim()
                    // A rejected name leaves iface null, so this interface's live and spub lines
                    // are dropped at the next flush.
                    iface = if (Plain.iface(v)) v else null   // only a plain interface name is kept
                }
                line.startsWith("live=") ->
                    live = (line.removePrefix("live=").trim().toIntOrNull() ?: 0) > 0
                line.startsWith("spub=") -> {
                    val v = line.removePrefix("spub=").trim()
                    // An empty or malformed key, as when wg show fails, becomes null.
                    spub = if (validKey(v)) v else null
                }
            }
        }
        // The last interface has no later iface line to flush it.
        flush()
        return res
    }

    // The watcher, quoted once, run detached from a heredoc. Args: iface oldKey newKey wait id.
    //   - it first copies the config to a backup, which every failure and the revert restore;
    //   - the peer's allowed IPs and keepalive are read from wg, its preshared key from the
    //     config, and all of them are carried onto the new peer;
    //   - the config text is changed and checked, then the new peer is set live and the old
    //     one removed;
    //   - the change is confirmed only by a handshake of the new key at or after the moment it
    //     was set, so a handshake from before cannot confirm it;
    //   - on timeout the old peer goes back with its preshared key, the new one is removed and
    //     the config is restored.
    val WATCHER = """
#!/bin/sh
# Written by ZalvoTix admin. Swaps one WireGuard peer's public key; puts the old key back unless the new one shakes hands in time.
IF="${'$'}1"; OLD="${'$'}2"; NEW="${'$'}3"; SECS="${'$'}4"; ID="${'$'}5"
CONF="/etc/wireguard/${'$'}IF.conf"; ST="/run/lp-wgkey-${'$'}ID.status"; BAK="/run/lp-wgkey-${'$'}ID.conf"
umask 077
fail() { rm -f "${'$'}BAK"; echo "failed: ${'$'}1" > "${'$'}ST"; exit 1; }
echo pending > "${'$'}ST"
cp -p "${'$'}CONF" "${'$'}BAK" || fail "the config file can't be read"
AIPS=${'$'}(wg show "${'$'}IF" allowed-ips | awk -v k="${'$'}OLD" '${'$'}1==k { ${'$'}1=""; sub(/^ +/, ""); gsub(/ +/, ","); print }')
{ [ -n "${'$'}AIPS" ] && [ "${'$'}AIPS" != "(none)" ]; } || fail "that key isn't a peer of ${'$'}IF"
KA=${'$'}(wg show "${'$'}IF" persistent-keepalive | awk -v k="${'$'}OLD" '${'$'}1==k {print ${'$'}2}'); [ "${'$'}KA" = off ] && KA=""
PSK=${'$'}(awk -v k="${'$'}OLD" 'BEGIN { RS=""; FS="\n" } /\[Peer\]/ { has=0; for (i=1;i<=NF;i++) if (${'$'}i ~ /^[ \t]*PublicKey[ \t]*=/) { v=${'$'}i; sub(/^[^=]*=[ \t]*/, "", v); sub(/[ \t]+${'$'}/, "", v); if (v==k) has=1 }
  if (has) for (i=1;i<=NF;i++) if (${'$'}i ~ /^[ \t]*PresharedKey[ \t]*=/) { v=${'$'}i; sub(/^[^=]*=[ \t]*/, "", v); print v } }' "${'$'}CONF")
setpeer() {
  if [ -n "${'$'}PSK" ]; then printf '%s\n' "${'$'}PSK" | wg set "${'$'}IF" peer "${'$'}1" allowed-ips "${'$'}AIPS" preshared-key /dev/stdin ${'$'}{KA:+persistent-keepalive ${'$'}KA}
  else wg set "${'$'}IF" peer "${'$'}1" allowed-ips "${'$'}AIPS" ${'$'}{KA:+persistent-keepalive ${'$'}KA}; fi
}
sed -i "s#^\([ \t]*PublicKey[ \t]*=[ \t]*\)${'$'}OLD\([ \t]*\)\$#\1${'$'}NEW\2#" "${'$'}CONF"
grep -qF "${'$'}NEW" "${'$'}CONF" || { cp -p "${'$'}BAK" "${'$'}CONF"; fail "the config file could not be changed"; }
if ! setpeer "${'$'}NEW"; then cp -p "${'$'}BAK" "${'$'}CONF"; fail "wg did not take the new key"; fi
wg set "${'$'}IF" peer "${'$'}OLD" remove
T0=${'$'}(date +%s)
i=0
while [ "${'$'}i" -lt "${'$'}SECS" ]; do
  HS=${'$'}(wg show "${'$'}IF" latest-handshakes | awk -v k="${'$'}NEW" '${'$'}1==k {print ${'$'}2}')
  if [ -n "${'$'}HS" ] && [ "${'$'}HS" -ge "${'$'}T0" ] 2>/dev/null; then echo confirmed > "${'$'}ST"; rm -f "${'$'}BAK"; exit 0; fi
  sleep 1; i=${'$'}((i+1))
done
setpeer "${'$'}OLD"; wg set "${'$'}IF" peer "${'$'}NEW" remove; cp -p "${'$'}BAK" "${'$'}CONF"
rm -f "${'$'}BAK"; echo reverted > "${'$'}ST"
""".trimStart()

    /**
     * Every value is single-quoted or put into a /run path, so none may hold a quote, slash or
     * space. Seconds limits the watcher to between 5 and 600 polls, one second apart.
     */
    fun startScript(iface: String, oldPub: String, newPub: String, seconds: Int, id: String): String {
        // A value that is not a key, an interface from Plain or a plain id must never reach the shell.
        require(Plain.iface(iface) && validKey(oldPub) && validKey(newPub)
            && ID.matches(id) && seconds in 5..600) { "not plain values" }
        // The heredoc delimiter is quoted, so the shell expands nothing in WATCHER and its dollar
        // signs reach the file as written. Inside sh -c, $0 is the path in F.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "F=/run/lp-wgkey-$id.sh\n" +
            // Write the watcher, then detach it (setsid, or nohup where there is none) with
            // every stream redirected.
            "\$S sh -c 'umask 077; cat > \"\$0\"' \"\$F\" <<'LP_WATCHER_END'\n" + WATCHER + "\nLP_WATCHER_END\n" +
            "if command -v setsid >/dev/null 2>&1; then " +
            "( \$S setsid sh \"\$F\" '$iface' '$oldPub' '$newPub' $seconds '$id' </dev/null >/dev/null 2>&1 & ); " +
            "else ( \$S nohup sh \"\$F\" '$iface' '$oldPub' '$newPub' $seconds '$id' </dev/null >/dev/null 2>&1 & ); fi\n" +
            "echo started\n"
    }

    /**
     * Once the status is anything but pending or empty, both files are deleted. A second read of
     * the same id then gets an empty status, which parses as Unknown.
     */
    fun statusScript(id: String): String {
        require(ID.matches(id)) { "not a plain id" }
        // A resolved result is removed once read, together with the watcher script.
        return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "st=\$(\$S cat /run/lp-wgkey-$id.status 2>/dev/null)\n" +
            "echo \"status=\$st\"\n" +
            "case \"\$st\" in pending|'') ;; *) \$S rm -f /run/lp-wgkey-$id.status /run/lp-wgkey-$id.sh;; esac\n" +
            "echo status-end\n"
    }

    /** Unknown when the reply is cut off before status-end or names no known state. */
    fun parseStatus(out: String): PlainWgStatus {
        // A reply cut off before status-end is Unknown, even if a status line arrived before the
        // cut.
        if (!out.contains("status-end")) return PlainWgStatus.Unknown
        val st = out.lineSequence().firstOrNull { it.startsWith("status=") }
            ?.removePrefix("status=")?.trim().orEmpty()
        return when {
            st == "confirmed" -> PlainWgStatus.Confirmed
            st == "reverted" -> PlainWgStatus.Reverted
            st == "pending" -> PlainWgStatus.Pending
            // "failed: wg did not take the new key" gives that reason, and a bare "failed:" gives
            // "the server refused".
            st.startsWith("failed") ->
                PlainWgStatus.Failed(st.removePrefix("failed:").trim().ifBlank { "the server refused" })
            else -> PlainWgStatus.Unknown
        }
    }
}
