package org.zalvotix.admin.ui

/**
 * Checks and completes a typed web address.
 */
object WebAddress {
    /** A host name, localhost or a bracketed IPv6 address. */
    private val host = Regex(
        "^(localhost|[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+|\\[[0-9A-Fa-f:]+])$"
    )

    /**
     * "" for empty text; null when the text cannot be a web address; the text as
     * is when it has a scheme; otherwise the text with http:// in front for
     * localhost, raw home or VPN IPv4 addresses and .local, .lan or .internal
     * names, and https:// in front for anything else.
     */
    fun normalise(text: String): String? {
        val t = text.trim()
        if (t.isEmpty()) return ""
        // Whitespace left inside the text after trimming means it is not an address.
        if (t.any { it.isWhitespace() }) return null
        val withScheme = t.contains("://")
        val scheme = if (withScheme) t.substringBefore("://").lowercase() else null
        if (scheme != null && scheme != "http" && scheme != "https") return null
        val rest = if (withScheme) t.substringAfter("://") else t
        val authority = rest.substringBefore('/').substringBefore('?').substringBefore('#')
        // Any user info before the last '@' is ignored.
        val host = authority.substringAfterLast('@')
        // Bracketed names keep their brackets to match the host pattern, and their port is never
        // checked.
        val name = if (host.startsWith("[")) host.substringBefore(']') + "]" else host.substringBefore(':')
        val port = if (!host.startsWith("[") && host.contains(':')) host.substringAfterLast(':') else null
        if (!WebAddress.host.matches(name)) return null
        if (port != null && (port.toIntOrNull() ?: -1) !in 1..65535) return null
        // An address that already has a scheme is returned trimmed but otherwise unchanged.
        if (withScheme) return t
        val kind = WayKind.of("x://$name")
        val raw = (kind == WayKind.HOME || kind == WayKind.VPN) && name.all { it.isDigit() || it == '.' }
        val plain = raw || name == "localhost" || name.endsWith(".local") || name.endsWith(".lan") || name.endsWith(".internal")
        return (if (plain) "http://" else "https://") + t
    }
}
