package org.zalvotix.admin.health

/** Wake-on-LAN: MAC parsing, magic packet, and where to send it. */
object Wake {

    private val HEX = Regex("[0-9A-Fa-f]{12}")

    /** Lenient MAC parse: ":" "-" "." and spaces all fine. Null if unusable. */
    fun parse(text: String?): ByteArray? {
        val t = text?.trim() ?: return null
        // Only the four separators are stripped; any other character fails the match, and so does
        // a count of hex digits other than 12.
        val clean = t.filter { it != ':' && it != '-' && it != '.' && it != ' ' }
        if (!HEX.matches(clean)) return null
        val out = ByteArray(6);
        for (i in 0 until 6) {
            out[i] = clean.substring(i * 2,
                i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /** Canonical aa:bb:cc:dd:ee:ff form. */
    fun format(mac: ByteArray): String = mac.joinToString(":") {
        (it.toInt() and 0xFF).toString(16).padStart(2, '0')
    }

    fun normal(text: String?): String? = parse(text)?.let { format(it) }

    /** The standard magic packet: six 0xFF bytes then the MAC, sixteen times over. */
    fun packet(mac: ByteArray): ByteArray {
        // 102 = 6 header bytes + 16 × 6 MAC bytes; filling with 0xFF leaves the header already in
        // place.
        require(mac.size == 6); val p = ByteArray(102) { 0xFF.toByte() }
        for (i in 0 until 16) {
            // The copies start at 6, 12, …, 96, and the last one ends exactly at 102.
            mac.copyInto(p, 6 + i * 6)
        }
        return p
    }

    /**
     * Broadcast targets for a site that answers at [host]: always the limited
     * broadcast, plus the directed broadcast of the host's /24 when the host is
     * an IPv4 address in a private or shared (100.64/10) range.
     */
    fun targets(host: String): List<String> {
        // Hostnames, IPv6 and anything else that is not a dotted quad get only the limited
        // broadcast.
        val m = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}$")
            .find(host.trim()) ?: return listOf("255.255.255.255")
        val (a, b, c) = m.destructured
        val ai = a.toInt()
        val bi = b.toInt()
        val private = ai == 10 || ai == 192 && bi == 168 || ai == 172 && bi in 16..31 ||
          ai == 100 && bi in 64..127
        return if (private) listOf("255.255.255.255", "$a.$b.$c.255") else listOf("255.255.255.255")
    }
}
