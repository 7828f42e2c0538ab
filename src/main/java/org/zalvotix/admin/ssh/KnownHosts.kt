package org.zalvotix.admin.ssh

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto

/** Parse + match OpenSSH known_hosts content. */
internal object KnownHosts {
    // Key algorithms accepted for pinning.
    private val keyType = Regex(
        """(ssh-ed25519|ssh-rsa|ecdsa-sha2-nistp(256|384|521)|sk-ssh-ed25519@openssh\.com|sk-ecdsa-sha2-nistp256@openssh\.com)""",
    )

    fun parse(text: String): List<KnownHost> = text.lineSequence().mapNotNull { raw ->
        val l = raw.trim()
        // Marker lines such as @cert-authority or @revoked are skipped entirely.
        if (l.isEmpty() || l.startsWith("#") || l.startsWith("@")) return@mapNotNull null
        val t = l.split(Regex("\\s+"))
        if (t.size < 3 || !keyType.matches(t[1]) || !t[2].matches(Regex("[A-Za-z0-9+/=]+"))) {
            return@mapNotNull null
        }
        val key = "${t[1]} ${t[2]}"
        // Hashed hosts keep no names and can only match through hashMatches.
        if (t[0].startsWith("|1|")) return@mapNotNull KnownHost(emptyList(), t[0], key)
        // Negated patterns are skipped.
        val names = t[0].split(',').filter { it.isNotBlank() && !it.startsWith("!") }
        KnownHost(names, null, key)
    }.toList()

    /** The known_hosts host-spec for port-aware matching ([host]:port unless 22). */
    fun spec(host: String, port: Int): String = if (port == 22) host else "[$host]:$port"

    /** True when a `|1|salt|digest` hash matches the spec. */
    fun hashMatches(hashed: String, spec: String, crypto: Crypto): Boolean {
        val p = hashed.split('|') // "", "1", salt, digest
        if (p.size < 4 || p[1] != "1") return false
        return try {
            val salt = Base64.Default.decode(p[2])
            val want = Base64.Default.decode(p[3])
            // Hashed entries store HMAC-SHA1 of the spec keyed by the salt, so a port-22 host is
            // hashed as its bare name.
            crypto.hmacSha1(salt, spec.encodeToByteArray()).contentEquals(want)
        } catch (_: Exception) {
            false
        }
    }

    /** Keys an entry set pins for [host]:[port]. [aliases] are extra names to match;
     * names starting with `[` are used as-is. */
    fun keysFor(
        entries: List<KnownHost>,
        host: String,
        port: Int,
        crypto: Crypto,
        aliases: List<String> = emptyList(),
    ): List<String> {
        // Example: host "h", port 2222, alias "[h]:22" gives specs "[h]:2222" and "[h]:22"; blank
        // names are dropped.
        val specs = (listOf(host) + aliases).filter { it.isNotBlank() }
            .map { if (it.startsWith("[")) it else spec(it, port) }.distinct()
        return entries.filter { e ->
            if (e.hashed != null) specs.any { hashMatches(e.hashed, it, crypto) }
            else e.names.any { n -> specs.any { it.equals(n, ignoreCase = true) } }
        }.map { it.key }.distinct()
    }

    /** Count of hashed entries in [entries]. */
    fun hashedCount(entries: List<KnownHost>): Int = entries.count { it.hashed != null }
}
