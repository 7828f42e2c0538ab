/*
 * Turns the text printed by the scan script into per-server key facts, keeps a register of public
 * keys with one record per fingerprint, and derives findings from both. The usual path is
 * parseScan on the script output, then add (or merge, which drops a place) to update the register
 * with the parsed keys, then findings. findings checks each authorized key through classify and
 * KeyRoles, and adds vpnFindings for the WireGuard peers. The register functions build and return
 * a new list rather than changing the one passed in.
 */
package org.zalvotix.admin.bank

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.VpnPeer
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.server.AuthorizedKeys

/**
 * Key bank logic: parsing scans, keeping the key register and turning
 * server facts into findings.
 */
object KeyBank {

    /** Read-only scan script. Prints sections for the login's authorized_keys,
     *  root's keys, the sshd settings and the WireGuard peer handshakes. */
    val SCAN =
        "\necho '== ak'; cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null\n" +
        "if [ \"\$(id -u)\" != 0 ]; then echo '== root'; sudo -n cat /root/.ssh/authorized_keys 2>/dev/null; fi\n" +
        "echo '== sshd'; { sshd -T 2>/dev/null || sudo -n sshd -T 2>/dev/null; } | grep -Ei '^(permitrootlogin|passwordauthentication) '\n" +
        "echo '== wg'; { wg show all dump 2>/dev/null || sudo -n wg show all dump 2>/dev/null; } | awk 'NF==9{print \$2, \$6}'\n" +
        "echo '== end'\n" +
        "true\n"

    /** Parses the output of [SCAN]. */
    fun parseScan(out: String, login: String, crypto: Crypto, now: Long):
            Pair<ServerKeyFacts, List<PubKey>> {
        // Output is split into sections by "== name" header lines. Lines before the first header
        // go under a blank section name, which nothing reads.
        val parts = HashMap<String, MutableList<String>>()
        var cur = ""
        for (l in out.lines()) {
            if (l.startsWith("== ")) { cur = l.removePrefix("== ").trim(); continue }
            parts.getOrPut(cur) { ArrayList() }.add(l)
        }
        // Output that got as far as the sshd section still parses even if it lacks the end marker;
        // anything else throws IllegalArgumentException.
        require(parts.containsKey("end") || parts.containsKey("sshd")) { "not a scan" }

        val all = ArrayList<PubKey>()
        val keys = LinkedHashMap<String, List<String>>()
        val entries = ArrayList<KeyEntry>()
        var repeated = 0
        // readScan treats a missing section as empty, so the login user always gets an entry in
        // keys.
        repeated += readScan(login, keys, entries, all, crypto, login, parts["ak"])
        // The script prints a root section only for a non-root login. When sudo fails the section
        // is empty, so root is recorded only if a non-blank line came back.
        if (login != "root") parts["root"]?.let { lines ->
            if (lines.any { it.isNotBlank() })
                repeated += readScan(login, keys, entries, all, crypto, "root", lines)
        }
        var root: String? = null
        var pw: Boolean? = null
        // sshd -T prints lowercase "key value" lines. "passwordauthentication yes" gives pw = true
        // and any other value gives false. If the line is absent, pw stays null, meaning unknown.
        for (l in parts["sshd"].orEmpty()) {
            val s = l.trim().lowercase().split(Regex("\\s+"), limit = 2)
            val k = s[0]; val v = if (1 < s.size) s[1] else ""
            if (k == "permitrootlogin") root = v
            if (k == "passwordauthentication") pw = v == "yes"
        }
        // awk reduces each wg dump peer line to "publickey handshake". A non-numeric handshake
        // becomes 0, which vpnFindings reads as never connected. If a key repeats, the last line
        // wins.
        val hs: Map<String, Long> =
            parts["wg"].orEmpty().mapNotNull { l ->
                val cs = l.trim().split(' ')
                if (cs.size == 2) Pair(cs[0], cs[1].toLongOrNull() ?: 0L) else null
            }.toMap()
        val facts = ServerKeyFacts(now, keys, root, pw, hs, entries, repeated)
        // A key found in both the login's and root's files is returned once; the first occurrence
        // is kept.
        return facts to all.distinctBy { it.fp }
    }

    /**
     * Adds one file's keys to the shared maps and returns that file's count of duplicate lines.
     */
    private fun readScan(login: String, keys: MutableMap<String, List<String>>,
                         entries: MutableList<KeyEntry>, all: MutableList<PubKey>,
                         crypto: Crypto, user: String, lines: List<String>?): Int {
        val list = lines.orEmpty()
        val n = repeats(list)
        val ks = AuthorizedKeys.lines(list.joinToString("\n")).mapNotNull { KeyFacts.parsePub(it, crypto) }
        // The login user is always recorded; other users only when they have keys.
        if (ks.isNotEmpty() || user == login) keys[user] = ks.map { it.fp }
        // The forced-command flag is stored per entry so that findings can skip such restricted
        // keys.
        for (k in ks) entries.add(KeyEntry(user, k.fp, k.comment, AuthorizedKeys.isForcedCommand(k.raw)))
        all.addAll(ks)
        return n
    }

    /** Script that rewrites an authorized_keys file in place, first of each exact
     *  line surviving, backup alongside. Comments and blank lines are kept. */
    val DEDUPE =
        "\nS=''; [ \"\$(id -u)\" = 0 ] || S='sudo -n'\n" +
        "fix() { \$S sh -c 'f=\"\$1\"; [ -f \"\$f\" ] || exit 0\n" +
        "  awk '\"'\"'/^[ \t]*(#|\$)/ {next} seen[\$0]++ {d=1} END {exit d ? 0 : 1}'\"'\"' \"\$f\" || exit 0\n" +
        "  cp -p \"\$f\" \"\$f.libreadmin-bak\" || exit 1\n" +
        "  awk '\"'\"'/^[ \t]*(#|\$)/ {print; next} !seen[\$0]++'\"'\"' \"\$f\" > \"\$f.lpnew\" && cat \"\$f.lpnew\" > \"\$f\" && rm -f \"\$f.lpnew\" && echo \"lp-deduped \$f\"' sh \"\$1\"; }\n" +
        "fix \"\$HOME/.ssh/authorized_keys\"\n" +
        "[ \"\$(id -u)\" = 0 ] || fix /root/.ssh/authorized_keys\n" +
        "echo LIBREADMIN_OK\n"

    /** Number of duplicate key lines, ignoring blank lines and comments. */
    fun repeats(lines: List<String>): Int =
        lines.filter { it.isNotBlank() && !it.trimStart().startsWith("#") }
            .groupingBy { it }.eachCount().values.sumOf { it - 1 }

    /** Helper and machine keys count as devices, not as [KeyClass.UNKNOWN]. */
    fun classify(
        k: KeyRecord,
        servers: List<Server>,
        devices: List<EnrolledDevice>,
        own: Set<String> = emptySet(),
    ): KeyClass {
        // Checks run in a fixed order and the first match wins. A stored class name that matches
        // no enum entry is ignored and the later checks decide.
        if (k.fp in own) return KeyClass.ZALVOTIX
        k.cls?.let { c -> KeyClass.entries.firstOrNull { it.name == c } }?.let { return it }
        // A key that a known server uses as its login or unlock key counts as one of the brand's
        // own keys.
        if (servers.any { it.keyFp == k.fp || it.unlockKeyFp == k.fp }) return KeyClass.ZALVOTIX
        // The first two markers are case-sensitive. "zalvotix" matches in any case.
        if (k.comment.contains("libreadmin-key") || k.comment.contains("libreadmin-status") ||
            k.comment.lowercase().contains("zalvotix")) return KeyClass.ZALVOTIX
        if (KeyRoles.appLabelDevice(k.comment) != null) return KeyClass.DEVICE
        if (devices.any { it.sshFp == k.fp }) return KeyClass.DEVICE
        // Any "pc:" place, the mine or helper flag, or a device id is enough to count as a device.
        if (k.places.any { it.startsWith("pc:") } || k.mine || k.helper || k.deviceId.isNotBlank())
            return KeyClass.DEVICE
        return KeyClass.UNKNOWN
    }

    /** Drops [place] from every record, so a re-scan reflects removals. */
    fun merge(register: List<KeyRecord>, place: String, found: List<PubKey>, now: Long): List<KeyRecord> {
        // Removes the exact place and its sub-places. Example: place "s1" drops "s1" and "s1:root"
        // but keeps "s10". Records left with no places stay in the register.
        val byFp = register.associateBy { it.fp }.toMutableMap()
        for ((fp, r) in byFp.toMap())
            if (place in r.places || r.places.any { it.startsWith("$place:") })
                byFp[fp] = r.copy(places = r.places.filterNot { it == place || it.startsWith("$place:") })
        return byFp.values.toList()
    }

    fun add(register: List<KeyRecord>, place: String, found: List<PubKey>, now: Long,
            passphrase: Map<String, Boolean?> = emptyMap()): List<KeyRecord> {
        val byFp = register.associateBy { it.fp }.toMutableMap()
        for (k in found) {
            // A new fingerprint gets firstSeen = now; a known one keeps its record and firstSeen.
            // Comment and public line are filled only when blank.
            val r = byFp[k.fp] ?: KeyRecord(k.fp, k.type, k.bits, k.comment, k.line,
                firstSeen = now)
            // passphrase is replaced only when the map holds the fingerprint, even with a null
            // value. Example: {fp: null} clears a stored true, while an empty map leaves it as it
            // was.
            byFp[k.fp] = r.copy(places = (r.places + place).distinct(),
                comment = r.comment.ifBlank { k.comment },
                publicLine = r.publicLine.ifBlank { k.line },
                passphrase = if (k.fp in passphrase) passphrase[k.fp] else r.passphrase)
        }
        return byFp.values.toList()
    }

    fun findings(s: Server, f: ServerKeyFacts, register: List<KeyRecord>,
                 servers: List<Server>, devices: List<EnrolledDevice>, peers: List<VpnPeer>,
                 now: Long, own: Set<String> = emptySet()): List<Finding> {
        val out = ArrayList<Finding>()
        // null means the setting was not read, so it raises no finding.
        if (f.passwordAuth == true)
            out.add(Finding("password-auth", true, "Password login is on: anyone can keep guessing."))
        if (f.permitRoot == "yes")
            out.add(Finding("root-login", true, "Root can log in with a password."))

        val recs = register.associateBy { it.fp }
        // Facts without entries fall back to the fingerprints listed per user.
        val entries = f.entries.ifEmpty {
            // Fallback entries have a blank user and are never forced, so none are skipped as
            // forced-command keys.
            f.keys.values.flatten().distinct().map { KeyEntry("", it, recs[it]?.comment.orEmpty()) }
        }
        // A key present in both the login's and root's files yields one set of findings, unless
        // only one copy is forced.
        for (e in entries.distinctBy { it.fp to it.forced }) {
            val fp = e.fp
            if (e.forced) continue
            // Keys that are not in the register yet produce no per-key findings.
            val r = recs[fp] ?: continue
            // The display name prefers the register name, then the entry comment, then the
            // register comment, then the first 20 characters of the fingerprint.
            val name = (r.name.ifBlank { e.comment.ifBlank { r.comment.ifBlank { fp.take(20) } } } + " (${KeyFacts.typeName(r.type, r.bits)})")
            val w = KeyFacts.weakness(r.type, r.bits)
            if (w != null) out.add(Finding("weak", w.first, "$name: ${w.second}.", fp))
            if (classify(r, servers, devices, own) == KeyClass.UNKNOWN)
                out.add(Finding("unknown", false, "$name can log in as admin and ${Brand.name} didn't add it. Adopt it or remove it.", fp))
            val v = KeyRoles.classify(fp, r, s, servers, devices, own)
            if (v.role == KeyRole.NOT_NEEDED)
                out.add(Finding(if (v.old) "stale-old" else "stale",
                    false, if (v.old) "$name is an old ${Brand.name} key that is no longer used."
                    else "$name is not needed: ${v.device ?: "its device"} already has a ${Brand.name} key here.", fp))
            // Takes the second colon part of each "pc:" place. Example: "pc:laptop:root" and
            // "pc:desk" give two distinct devices, so the key counts as reused.
            val devs = r.places.filter { it.startsWith("pc:") }.map { it.split(":").getOrNull(1) }
            if (devs.distinct().size > 1)
                out.add(Finding("reused", false, "$name is the same private key on more than one device.", fp))
        }

        out.addAll(vpnFindings(peers, f.handshakes, now))
        return out
    }

    fun vpnFindings(peers: List<VpnPeer>, handshakes: Map<String, Long>, now: Long): List<Finding> {
        val out = ArrayList<Finding>()
        for (p in peers) {
            // Blank or generic names such as "peer 3" or "client_12" count as unnamed.
            if (p.name.isBlank() || Regex("(?i)(peer|client|device)?[-_ ]?\\d*").matches(p.name))
                out.add(Finding("vpn-unnamed", false, "A VPN peer at ${p.address.ifBlank { "an unknown address" }} has no name."))
            val h = handshakes[p.publicKey]
            // The handshake is in seconds and now is in milliseconds. 90 days is 7,776,000 s.
            // Peers missing from the scan get no stale finding.
            if (h != null && (h == 0L || (now / 1000) - h > 90L * 24 * 3600))
                out.add(Finding("vpn-stale", false, "VPN peer ${p.name.ifBlank { p.address }} has not connected for 90 days or more."))
        }
        for ((key, g) in peers.groupBy { it.publicKey }) {
            if (key.isBlank()) continue
            val owners = g.map { it.name }.distinct()
            // Two peers that share a key and a name count as one owner and are not flagged.
            if (owners.size > 1)
                out.add(Finding("vpn-reused", true,
                    "One VPN key is used by ${g.joinToString(" and ") { it.name.ifBlank { it.address } }}. Each device needs its own."))
        }
        return out
    }

    /**
     * Same format as the finding names, but it uses only the register comment or the fingerprint
     * prefix.
     */
    fun label(r: KeyRecord): String =
        (r.comment.ifBlank { r.fp.take(20) } + " (${KeyFacts.typeName(r.type, r.bits)})")
}
