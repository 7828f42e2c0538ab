/*
 * Holds the public fields of a signing key and converts between them and their space-separated
 * text form.
 */
package org.zalvotix.admin.domains

/** The public half of a signing key: flags, protocol, algorithm, key. */
class DnsKey(val flags: Int, val protocol: Int, val algorithm: Int, val publicKey: String) {
    val text: String get() = "$flags $protocol $algorithm $publicKey"

    companion object {
        fun parse(s: String): DnsKey? {
            val p = s.trim().split(Regex("\\s+"))
            // Fewer than four fields, or a non-number among the first three, gives null.
            if (p.size < 4) return null
            // Tokens after the third are joined with no space, which rejoins a key that whitespace
            // split apart.
            return DnsKey(
                p[0].toIntOrNull() ?: return null,
                p[1].toIntOrNull() ?: return null,
                p[2].toIntOrNull() ?: return null,
                p.drop(3).joinToString(""),
            )
        }
    }
}
