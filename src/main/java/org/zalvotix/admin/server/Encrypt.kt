package org.zalvotix.admin.server

import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.appJson

/**
 * Encrypting a server: the script's arguments, reading what the rescue system
 * and the script print, and the ssh config entries for the result.
 *
 * Pure on purpose: parsing, the script arguments and the .ssh/config content
 * are value transformations, so they are tested without a connection.
 */
object Encrypt {
    /** The encryption script. */
    const val SCRIPT_URL = "https://downloads.example/server/encrypt_server.sh"

    /** Minisign signature of [SCRIPT_URL]. */
    const val SIG_URL = SCRIPT_URL + ".minisig"

    /** Where the script is put on the server. */
    const val REMOTE_SCRIPT = "/root/encrypt_server.sh"

    /** Where the admin key is put for the script (`--pubkey`). */
    const val REMOTE_KEY = "/root/libreadmin-key.pub"

    /** Where the script writes its summary (`--json-file`). */
    const val REMOTE_SUMMARY = "/root/libreadmin-summary.json"

    /** The line the main ssh config needs so that config.d is read; see [hasInclude]. */
    const val INCLUDE_LINE = "Include config.d/*"

    // ─── the disks ───────────────────────────────────────────────────────────

    /** One block device. [rotational] is the device's own rotational flag. */
    data class Disk(val dev: String, val bytes: Long, val rotational: Boolean, val model: String)

    /**
     * Whole disks from lines of name, size in bytes, type, rotational flag and
     * model. MODEL is last because it may contain spaces; the split stops
     * before it so it stays whole.
     */
    fun parseDisks(out: String): List<Disk> {
        return out.lineSequence().mapNotNull { line ->
            val t = line.trim().split(Regex("\\s+"), 5)
            // Partitions and other non-disk types are dropped; MODEL may be missing, so four
            // fields are enough.
            if (t.size < 4 || t[2] != "disk") return@mapNotNull null
            // Names outside this set, or longer than 40 characters, are dropped, so the later /dev
            // path always passes diskOk.
            val dev = t[0].takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,40}")) } ?: return@mapNotNull null
            // No loop or RAM devices.
            if (dev.startsWith("loop") || dev.startsWith("ram") || dev.startsWith("zram")) return@mapNotNull null
            val bytes = t[1].toLongOrNull() ?: return@mapNotNull null
            // Decimal bytes: a disk of 19_999_999_999 bytes is skipped, one of 20_000_000_000 is
            // kept.
            if (bytes < 20_000_000_000L) return@mapNotNull null // 20 GB floor
            // Only the flag "1" means rotational; a missing model becomes "".
            Disk(dev = "/dev/$dev", bytes = bytes, rotational = t[3] == "1", model = t.getOrElse(4) { "" }.trim())
        }.toList()
    }

    /** Whether two disks differ in size by at most 1% of the larger one. */
    fun sameSize(a: Disk, b: Disk): Boolean =
        abs(a.bytes - b.bytes) * 100 <= maxOf(a.bytes, b.bytes)

    /**
     * The script's arguments. A disk is accepted as a `/dev` path or not at
     * all, [net] is `dhcp` or `static`, and [mirror] needs [secondDisk].
     */
    fun scriptArgs(
        hostname: String,
        sshUser: String = "root",
        rescueRootOk: Boolean = false,
        disk: String? = null,
        secondDisk: String? = null,
        net: String? = null,
        mirror: Boolean = false,
    ): List<String> {
        // Checked before anything is built, so a bad call throws IllegalArgumentException and
        // yields no arguments.
        require(!mirror || secondDisk != null) { "a second copy needs a second disk" }
        for (d in listOf(disk, secondDisk)) {
            // Only /dev paths get through, so a value beginning with `-` can never be taken as a
            // flag.
            require(d == null || diskOk(d)) { "not a disk path: $d" }
        }
        require(net == null || net == "dhcp" || net == "static") { "net is dhcp or static" }
        return buildList {
            // The script is run through bash, so it need not be executable on the server.
            add("bash"); add(REMOTE_SCRIPT)
            add("--auto"); add("--yes"); add("--no-reboot")
            add("--json"); add("--json-file"); add(REMOTE_SUMMARY)
            add("--pubkey"); add(REMOTE_KEY)
            // The host name is passed as given; hostnameFor gives one of letters, digits and
            // dashes.
            add("--hostname"); add(hostname)
            add("--ssh-user"); add(sshUser)
            if (rescueRootOk) add("--rescue-root-ok")
            disk?.let { add("--disk"); add(it) }
            secondDisk?.let { add("--second-disk"); add(it) }
            if (mirror) add("--mirror")
            net?.let { add("--net"); add(it) }
        }
    }

    /** Whether [d] is a plain `/dev` path of at most 40 characters after `/dev/`, without `..`. */
    fun diskOk(d: String) = d.matches(Regex("/dev/[A-Za-z0-9._/-]{1,40}")) && ".." !in d

    /**
     * Does this script know `--mirror`? The flag counts only at the start of a
     * line or after whitespace, `|`, `[` or `(`.
     */
    fun supportsMirror(script: String): Boolean =
        Regex("(?m)(^|[\\s|\\[(])--mirror\\b").containsMatchIn(script)

    /**
     * The server's host name: lowercase letters, digits and single dashes, at
     * most 30 characters, or `server` when nothing is left.
     */
    fun hostnameFor(name: String): String =
        name.lowercase()
            .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
            .joinToString("").replace(Regex("-+"), "-").trim('-').take(30).trim('-')
            .ifEmpty { "server" }

    /**
     * `dhcp` or `static`, read from the default route in the route table
     * output, or empty when there is no default route or its proto is unknown.
     */
    fun netModeOf(routeOut: String): String {
        // Only the first default route counts; later ones are ignored.
        val dflt = routeOut.lineSequence().firstOrNull { it.trim().startsWith("default") } ?: return ""
        return when {
            Regex("\\bproto\\s+dhcp\\b").containsMatchIn(dflt) -> "dhcp"
            // dhcp is tested first; boot and kernel routes count as static.
            Regex("\\bproto\\s+(static|boot|kernel)\\b").containsMatchIn(dflt) -> "static"
            "proto" in dflt -> "" // an unfamiliar proto: say nothing rather than be wrong
            else -> "static"      // no proto token at all
        }
    }

    /**
     * The type and blob of the first line of a public key, or null when it is
     * not one. The blob must be base64 only, so no space or shell character
     * gets through.
     */
    fun keyLine(pub: String): String? {
        // Only the first non-blank line is read; any further keys are ignored.
        val line = pub.trim().lineSequence().firstOrNull { it.isNotBlank() } ?: return null
        val parts = line.trim().split(Regex("\\s+"))
        val ok = parts.size >= 2 &&
            parts[0].matches(Regex("(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp(256|384|521)|sk-ssh-ed25519@openssh.com)")) &&
            parts[1].matches(Regex("[A-Za-z0-9+/=]+"))
        // The comment field is dropped, so only the checked type and blob are returned.
        return if (ok) "${parts[0]} ${parts[1]}" else null
    }

    // ─── the summary ─────────────────────────────────────────────────────────

    /**
     * Parse the summary, or nothing. Takes the last line that starts with `{`
     * and holds `"ok"`, and requires `ok: true`, a non-blank ip and hostname
     * and an ssh_port; the other fields have defaults.
     */
    fun parseSummary(text: String): EncryptSummary? {
        // Leading escape characters are stripped before the `{` test. The last matching line wins,
        // so an earlier object in the output is overridden by the final one.
        val json = text.lineSequence().map { it.trim().trimStart('\u001B').trim() }
            .lastOrNull { it.startsWith("{") && "\"ok\"" in it } ?: return null
        // Text that is not JSON, or JSON that is not an object, gives no summary rather than an
        // error.
        val o = try { appJson.parseToJsonElement(json).jsonObject } catch (e: Exception) { return null }
        if ((o["ok"] as? JsonPrimitive)?.booleanOrNull != true) return null
        val ip = o.str("ip")?.takeIf { it.isNotBlank() } ?: return null
        val alias = o.str("hostname")?.takeIf { it.isNotBlank() } ?: return null
        val base = o.str("ssh_user") ?: "root"
        val port = o.int("ssh_port") ?: return null
        // A summary that omits unlock_enabled counts as unlocking on, so configEntry writes the
        // -unlock block.
        val unlock = (o["unlock_enabled"] as? JsonPrimitive)?.booleanOrNull ?: true
        return EncryptSummary(
            ip = ip,
            alias = alias,
            sshUser = base,
            sshPort = port,
            unlockEnabled = unlock,
            unlockPort = o.int("unlock_port") ?: 2222,
            unlockUser = o.str("unlock_user") ?: "root",
            sshFingerprints = o.strList("ssh_host_fingerprints"),
            unlockFingerprints = o.strList("unlock_host_fingerprints"),
            installCommand = o.str("install_command")
                ?: "curl -fsSL https://downloads.example/install.sh | sudo bash",
        )
    }

    /** The summary as JSON, with the field names the script uses. */
    fun summaryJson(s: EncryptSummary): String = buildJsonObject {
        // The object is written on one line with ok true, so parseSummary can read it back when ip
        // and hostname are non-blank.
        put("ok", true)
        put("ip", s.ip)
        put("hostname", s.alias)
        put("ssh_user", s.sshUser)
        put("ssh_port", s.sshPort)
        put("unlock_enabled", s.unlockEnabled)
        put("unlock_port", s.unlockPort)
        put("unlock_user", s.unlockUser)
        put("ssh_host_fingerprints", JsonArray(s.sshFingerprints.map { JsonPrimitive(it) }))
        put("unlock_host_fingerprints", JsonArray(s.unlockFingerprints.map { JsonPrimitive(it) }))
        put("install_command", s.installCommand)
    }.toString()

    /** The script's exit code in plain words. */
    fun exitWords(code: Int): String = when (code) {
        0 -> "Done."
        1 -> "A step failed. The terminal shows which."
        2 -> "The script did not accept what ${Brand.name} gave it. This is a bug; please report it."
        3 -> "This is not the rescue system, or the script did not run as root."
        4 -> "The script could not tell which disk to use, so it stopped before changing anything."
        5 -> "The script was told no, so it stopped before changing anything."
        6 -> "The script found no terminal for the disk password, so it stopped before changing anything."
        7 -> "The script refused before changing anything: it could not tell that this is a rescue system, or the disks cannot be set up the way that was chosen. The Encrypting tab shows its reason."
        // ssh itself exits with 255 when the connection fails.
        255 -> "The connection to the server was lost."
        else -> "The script ended with code $code."
    }

    // ─── the terminal, watched for its prompts ───────────────────────────────

    private val ansi = Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]|\u001B[()][A-Za-z0-9]|\r")

    /** The console's text with escape sequences and carriage returns removed. */
    fun plain(s: String) = s.replace(ansi, "")

    /** Does this text end waiting for the disk passphrase? */
    fun asksPassphrase(text: String): Boolean =
        plain(text).substringAfterLast('\n').trimEnd().let { it.endsWith(":") && "passphrase" in it.lowercase() }

    /** Does this text end waiting for a password? */
    fun asksPassword(text: String): Boolean =
        plain(text).substringAfterLast('\n').trimEnd().let { it.endsWith(":") && "password" in it.lowercase() }

    // ─── pinning what ssh-keyscan returns ────────────────────────────────────

    /** Whether the server's keys match the pinned fingerprints. */
    enum class KeyCheck { PINNED, MISMATCH, NO_MATCH }

    /**
     * The scanned lines whose fingerprint is pinned. A scanned key of a pinned
     * type whose fingerprint is not pinned makes the result MISMATCH. The
     * fingerprint function is injected so the matching is tested directly.
     * Pins without a type and fingerprint are dropped, so an empty list is
     * NO_MATCH, never PINNED.
     */
    fun matchKeys(
        scan: List<String>,
        pinned: List<String>,
        fingerprintOf: (String) -> Pair<String, String>?,
    ): Matched {
        val want = pinned.mapNotNull { p ->
            val f = p.trim().split(Regex("\\s+"))
            // A pin is "TYPE FINGERPRINT"; the type is uppercased so it compares with the
            // uppercased scanned type below.
            if (f.size >= 2) f[0].uppercase() to f[1] else null
        }
        val good = ArrayList<String>()
        var mismatch = false
        for (line in scan) {
            // Lines the fingerprint function cannot read are skipped, not counted as a mismatch.
            val (type, fp) = fingerprintOf(line) ?: continue
            // A line is accepted on its fingerprint alone, whatever type the pin names.
            if (want.any { it.second == fp }) {
                good.add(line)
                continue
            }
            // Only a key of a pinned type counts against the server; a key type with no pin is
            // ignored.
            if (want.any { it.first == type.uppercase() }) mismatch = true
        }
        return when {
            // A mismatch wins over any match: a pinned ED25519 key plus an RSA key whose type is
            // pinned but whose fingerprint is not gives MISMATCH and no lines, so one changed key
            // blocks the whole scan.
            mismatch -> Matched(KeyCheck.MISMATCH, emptyList())
            good.isEmpty() -> Matched(KeyCheck.NO_MATCH, emptyList())
            else -> Matched(KeyCheck.PINNED, good)
        }
    }

    class Matched(val check: KeyCheck, val lines: List<String>)

    /**
     * The algorithm and `SHA256:` fingerprint from the first line of
     * `ssh-keygen -l` style output, or null when there is none.
     */
    fun parseFingerprint(out: String): Pair<String, String>? {
        val f = out.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.split(Regex("\\s+")) ?: return null
        val sha = f.firstOrNull { it.startsWith("SHA256:") } ?: return null
        /**
         * The type is the last field without its parentheses: "256 SHA256:abc user@host (ED25519)"
         * gives ED25519 and SHA256:abc.
         */
        return f.last().trim('(', ')') to sha
    }

    // ─── the .ssh/config entries ─────────────────────────────────────────────

    /**
     * The ssh_config blocks for the server, and for its unlock port when
     * unlocking is on. The unlock entry keeps its host keys in a known_hosts
     * file of its own.
     */
    fun configEntry(s: EncryptSummary, identityFile: String): String = buildString {
        for (v in listOfNotNull(s.alias, s.ip, s.sshUser, s.unlockUser.takeIf { s.unlockEnabled })) {
            // Each value must be one plain token, so it cannot start another line or option.
            require(v.matches(Regex("[A-Za-z0-9._:-]+")) && !v.startsWith("-")) { "not usable in ssh config: $v" }
        }
        append("Host ${s.alias}\n")
        append("  HostName ${s.ip}\n")
        append("  Port ${s.sshPort}\n")
        append("  User ${s.sshUser}\n")
        append("  IdentityFile $identityFile\n")
        append("  IdentitiesOnly yes\n") // without this OpenSSH tries the default keys first
        if (s.unlockEnabled) {
            // The blank line keeps the two Host blocks apart; the unlock alias is the main alias
            // plus "-unlock".
            append("\nHost ${s.alias}-unlock\n")
            append("  HostName ${s.ip}\n")
            append("  Port ${s.unlockPort}\n")
            append("  User ${s.unlockUser}\n")
            append("  IdentityFile $identityFile\n")
            append("  IdentitiesOnly yes\n")
            // The host keys seen on the unlock port stay out of the main known_hosts.
            append("  UserKnownHostsFile ~/.ssh/known_hosts_unlock\n")
        }
    }

    /**
     * True when the main config has [INCLUDE_LINE] (whitespace collapsed, any
     * case) or a line starting with `Include config.d/`.
     */
    fun hasInclude(mainConfig: String?): Boolean =
        mainConfig != null && mainConfig.lineSequence().any {
            val t = it.trim().replace(Regex("\\s+"), " ")
            t.equals(INCLUDE_LINE, ignoreCase = true) || it.trim().startsWith("Include config.d/")
        }

    // ─── small json helpers ──────────────────────────────────────────────────

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    /**
     * A missing key, a non-number or a value outside Int range gives null.
     */
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    /**
     * A missing field or a non-array gives an empty list; null elements are dropped.
     */
    private fun JsonObject.strList(k: String) =
        (this[k] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
}
