/*
 * Models an IPv4 or IPv6 network prefix as address bytes plus a prefix length, parses text into
 * prefixes with host bits cleared, and subtracts one prefix list from another. Subtraction halves
 * each source prefix with split until every piece is either disjoint from all removed prefixes, so
 * kept, or inside one, so dropped. Bits are compared most significant first, and split relies on
 * host bits already being zero.
 */
package org.zalvotix.admin.vpn

/** CIDR prefix (v4 = 4 bytes, v6 = 16 bytes) + pure-Kotlin prefix set arithmetic. */
class Prefix(val bytes: ByteArray, val bits: Int) {
    val v6: Boolean get() = bytes.size == 16
    /**
     * Bit i counts from the top of byte 0; e.g. i=9 reads byte 1 shifted right by 6.
     */
    private fun bit(i: Int): Int = (bytes[i / 8].toInt() shr (7 - i % 8)) and 1
    fun contains(o: Prefix): Boolean =
        o.v6 == v6 && o.bits >= bits && (0 until bits).all { bit(it) == o.bit(it) }
    fun overlaps(o: Prefix): Boolean = contains(o) || o.contains(this)
    fun split(): Pair<Prefix, Prefix> {
        val l = bytes.copyOf(); val r = bytes.copyOf()
        r[bits / 8] = (r[bits / 8].toInt() or (1 shl (7 - bits % 8))).toByte()
        return Prefix(l, bits + 1) to Prefix(r, bits + 1)
    }
    /**
     * IPv6 prints all eight hex groups, without "::" compression.
     */
    override fun toString(): String = if (!v6)
        bytes.joinToString(".") { (it.toInt() and 0xff).toString() } + "/$bits"
    else (0 until 8).joinToString(":") { ((((bytes[2 * it].toInt() and 0xff) shl 8) or (bytes[2 * it + 1].toInt() and 0xff)).toString(16)) } + "/$bits"
    override fun equals(other: Any?): Boolean = other is Prefix && other.bits == bits && other.bytes.contentEquals(bytes)
    override fun hashCode(): Int = bytes.contentHashCode() * 31 + bits

    companion object {
        val LOCAL4 = listOf(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "224.0.0.0/3"
        ).map { parse(it)!! }
        val LOCAL6 = listOf("fc00::/7", "fe80::/10", "ff00::/8").map { parse(it)!! }

        fun parse(s: String): Prefix? {
            val t = s.trim()
            val addr = t.substringBefore('/')
            // With no slash the prefix covers one host: /128 if the address has a colon, else /32.
            val bits = if (t.contains('/')) t.substringAfter('/').toIntOrNull() ?: return null
                       else if (addr.contains(':')) 128 else 32
            val bytes = (if (addr.contains(':')) parseV6(addr) else parseV4(addr)) ?: return null
            if (bits !in 0..bytes.size * 8) return null
            for (i in bits until bytes.size * 8)          // canonicalize: zero host bits
                bytes[i / 8] = (bytes[i / 8].toInt() and (1 shl (7 - i % 8)).inv()).toByte()
            return Prefix(bytes, bits)
        }
        private fun parseV4(a: String): ByteArray? {
            val p = a.split('.').map { it.toIntOrNull() ?: return null }
            if (p.size != 4 || p.any { it !in 0..255 }) return null
            return ByteArray(4) { p[it].toByte() }
        }
        private fun parseV6(a: String): ByteArray? {
            val halves = a.split("::"); if (halves.size > 2) return null
            // Each group needs 1 to 4 hex digits; an empty side of "::" gives no groups.
            fun groups(x: String): List<Int>? = if (x.isEmpty()) emptyList()
                else x.split(':').map { g -> g.toIntOrNull(16)?.takeIf { g.length in 1..4 } ?: return null }
            val head = groups(halves[0]) ?: return null
            val tail = if (halves.size == 2) groups(halves[1]) ?: return null else emptyList()
            // Without "::" exactly eight groups are required.
            if (halves.size == 1 && head.size != 8) return null
            if (head.size + tail.size > 8) return null
            // For "fe80::1", head [fe80] and tail [1] get six zero groups between them.
            val full = head + List(8 - head.size - tail.size) { 0 } + tail
            return ByteArray(16) { full[it / 2].let { g -> (g shr (if (it % 2 == 0) 8 else 0)) and 0xff }.toByte() }
        }
        fun subtract(from: List<Prefix>, minus: List<Prefix>): List<Prefix> {
            val out = ArrayList<Prefix>()
            fun go(p: Prefix) {
                val hit = minus.filter { it.v6 == p.v6 && it.overlaps(p) }
                if (hit.isEmpty()) { out.add(p); return }
                // Reaching here means p strictly contains every overlapping removed prefix, so p
                // is shorter than full width and can be split.
                if (hit.any { it.contains(p) }) return
                val (a, b) = p.split(); go(a); go(b)
            }
            // Output keeps the order of from, with lower halves first.
            for (p in from) go(p)
            return out
        }
    }
}
