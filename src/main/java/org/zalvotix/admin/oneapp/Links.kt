package org.zalvotix.admin.oneapp

import org.zalvotix.admin.brand.Brand

/**
 * How a ZalvoTix link opens the app.
 *
 * In short:
 *
 *   {scheme}://{kind}?v=1&s=<server-id>&n=<name>&a=<address>&p=<address>~<sha256-spki>&c=<code>&t=<invite-token>&e=<expires>
 *
 * This object only turns text into an [AppLink] or nothing. Among its checks
 * it refuses an address carrying userinfo (`https://portal@other-host/`),
 * because that construction is how a link can read as "the portal" while
 * sending the connection anywhere at all.
 */
object Links {

    /** Crockford base32 minus I L O U: 12 characters, 60 bits. */
    private val CODE = Regex("[0-9A-HJKMNP-TV-Z]{12}")
    private val SERVER_ID = Regex("[0-9a-f]{16}")
    private val HEX64 = Regex("[0-9a-f]{64}")

    /**
     * Split text into kind + query pairs.
     *
     * The prescribed scheme is matched here, once, through [Brand].
     * Everything downstream sees a bare `kind?query` and cannot tell which
     * prefix it arrived behind.
     */
    private fun query(text: String): Pair<String, List<Pair<String, String>>>? {
        val rest = Brand.data.linkRest(text.trim()) ?: return null
        val kind = rest.substringBefore('?').trim('/').lowercase()
        val raw = rest.substringAfter('?', "")
        val pairs = raw.split('&').filter { it.isNotEmpty() }.map { part ->
            decode(part.substringBefore('=')) to decode(part.substringAfter('=', ""))
        }
        return kind to pairs
    }

    fun decode(s: String): String {
        // application/x-www-form-urlencoded: + is a space, %XX is a byte. A
        // bad escape is kept as it is rather than thrown on.
        val out = ArrayList<Byte>()
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            when {
                // A lone or truncated '%' is kept literally.
                ch == '%' && i + 2 < s.length -> {
                    val byte = s.substring(i + 1, i + 3).toIntOrNull(16)
                    if (byte != null) {
                        out.add(byte.toByte())
                        i += 3
                    } else {
                        out.addAll(ch.toString().encodeToByteArray().toList())
                        i++
                    }
                }
                ch == '+' -> { out.add(' '.code.toByte()); i++ }
                else -> {
                    val n = if (ch.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) 2 else 1
                    out.addAll(s.substring(i, i + n).encodeToByteArray().toList())
                    i += n
                }
            }
        }
        // Decoded as one byte string so that a multi-byte %-escaped character comes out whole;
        // malformed UTF-8 becomes a replacement character rather than an exception.
        return out.toByteArray().decodeToString()
    }

    /** A typed code as the canonical 12-character code, or null if it isn't one. */
    fun normaliseCode(typed: String): String? {
        // Accept what a human reads off the phone: case, and spaces or dashes
        // from the display chunking. Crockford remaps the ambiguous glyphs.
        val raw = typed.uppercase().filter { it.isLetterOrDigit() }
            .replace('O', '0').replace('I', '1').replace('L', '1')
        // For example, "7k3o-mn2l-p4qr" becomes "7K30MN21P4QR"; a U or a wrong length still gives
        // null.
        return raw.takeIf { it.matches(CODE) }
    }

    /** `IDCODE` -> `IDCO-DE12-...` for display. */
    fun showCode(code: String): String = code.chunked(4).joinToString("-")

    /**
     * Parse `{scheme}://{kind}?...`. Returns null, never a partial link.
     */
    fun parse(text: String): AppLink? {
        val (kind, q) = query(text) ?: return null
        fun one(k: String) = q.firstOrNull { it.first == k }?.second
        // A missing or different version rejects the whole link.
        if (one("v") != "1") return null

        // A malformed server id becomes null instead of rejecting the link; uppercase hex is not
        // accepted.
        val serverId = one("s")?.takeIf { SERVER_ID.matches(it) }
        val name = (one("n") ?: "").take(60)
        // An unparseable expiry is treated as absent.
        val expires = one("e")?.toLongOrNull()

        // `a` repeats once per address and is not first-wins, it is multiple
        // values. Same for `p`.
        val addrs = q.filter { it.first == "a" }.mapNotNull { cleanAddress(it.second) }
            .distinct().take(6)
        // Bad addresses are dropped quietly, but at least one valid address must survive, after
        // dedupe and the cap of six.
        if (addrs.isEmpty()) return null

        // `p` is `{origin}~{spki-sha256}`.
        val pins = q.filter { it.first == "p" }.mapNotNull { kv ->
            val origin = cleanAddress(kv.second.substringBefore('~')) ?: return@mapNotNull null
            // Without '~' the hash is empty, fails HEX64, and the pin is dropped; on a repeated
            // origin, toMap keeps the last pin.
            val hash = kv.second.substringAfter('~', "").lowercase()
            // Only a SHA-256 on an https origin is kept as a pin.
            if (origin.startsWith("https://") && hash.matches(HEX64)) origin to hash else null
        }.toMap()

        // Pair and invite need a valid code, backup also needs the BS prefix, and join needs a 20
        // to 200 character token of letters, digits, '-' or '_'; anything else yields null.
        return when (kind) {
            "pair" -> AppLink.Pair(serverId, name, normaliseCode(one("c") ?: return null) ?: return null,
                expires, addrs, pins)

            "invite" -> AppLink.Invite(serverId, name, normaliseCode(one("c") ?: return null) ?: return null,
                expires, addrs, pins)

            "backup" -> normaliseCode(one("c") ?: return null)
                ?.takeIf { it.startsWith("BS") }
                ?.let { AppLink.Backup(serverId, name, it, expires, addrs, pins) }

            "join" -> one("t")
                ?.takeIf { it.length in 20..200 && it.all(Char::isLetterOrDigit) || it.length in 20..200 && it.all { c -> c.isLetterOrDigit() || c == '-' || c == '_' } }
                ?.let { AppLink.Join(serverId, name, it, expires, addrs, pins) }

            else -> null
        }
    }

    /**
     * What the user typed in first-run, which is an address and a code rather
     * than a link.
     *
     * A bare `host` is tried as `https://host` and then as the plaintext
     * `http://host:3673`.
     */
    fun typed(address: String, code: String): AppLink? {
        val a0 = address.trim()
        val hadScheme = a0.contains("://")
        val host = a0.substringAfter("://").substringBefore('/')
        val hadPort = host.contains(Regex(":\\d{1,5}$")) || (host.startsWith("[") && host.contains("]:"))
        val secret = normaliseCode(code) ?: return null
        val isBackup = secret.startsWith("BS") && (!hadPort || host.endsWith(":9443"))

        // These are candidates to try, in order.
        val candidates = when {
            isBackup -> listOf(
                if (hadScheme) a0 else if (hadPort) "https://$a0" else "https://$a0:9443",
            )
            // An explicit port without a scheme is dialled as plaintext http.
            hadScheme || hadPort -> listOf(if (hadScheme) a0 else "http://$a0")
            else -> listOf("https://$a0", "http://$a0:3673")
        }
        val addrs = candidates.mapNotNull(::cleanAddress).distinct()
        if (addrs.isEmpty()) return null

        return if (isBackup)
            AppLink.Backup(null, "", secret, null, addrs, emptyMap())
        else
            AppLink.Pair(null, "", secret, null, addrs, emptyMap())
    }

    /**
     * A link address is a base URL plus a path. Reject, rather than repair:
     * there is no userinfo, no query, no fragment, and host:port only.
     *
     * @return the address as it should be dialled, or null to refuse the link.
     */
    fun cleanAddress(a: String): String? {
        val s = a.trim().trimEnd('/')
        // scheme://host[:port][/path]. No query, no fragment.
        if (!s.matches(Regex("""^https?://[A-Za-z0-9._\[\]:-]+(/[A-Za-z0-9._~/%-]*)?$"""))) return null
        // No userinfo in the authority.
        if (s.substringAfter("://").substringBefore('/').contains("@")) return null
        return s
    }
}
