/*
 * Turns dotted IPv4 CIDR text into an integer base with its host bits cleared, plus a prefix
 * length. It then checks whether two ranges overlap and prints them back as text.
 */
package org.zalvotix.admin.vpn

/** IPv4 CIDR as an integer base and prefix length. */
class Cidr(val base: Long, val bits: Int) {
    /**
     * A /24 gives 1 shl 8 = 256 addresses; using Long keeps /0 at 2^32 without overflow.
     */
    val size: Long get() = 1L shl (32 - bits)
    val last: Long get() = base + size - 1
    fun overlaps(o: Cidr): Boolean = base <= o.last && o.base <= last
    override fun toString(): String {
        val a = (base shr 24) and 255; val b = (base shr 16) and 255; val c = (base shr 8) and 255; val d = base and 255
        return "$a.$b.$c.$d/$bits"
    }
    companion object {
        fun parse(s: String): Cidr? {
            val ip = s.trim().substringBefore('/')
            // Text without a slash is read as a single address, /32.
            val bits = s.substringAfter('/', "32").trim().toIntOrNull() ?: return null
            val p = ip.split('.').map { it.toIntOrNull() ?: return null }
            if (p.size != 4 || p.any { it !in 0..255 } || bits !in 0..32) return null
            val n = (p[0].toLong() shl 24) or (p[1].toLong() shl 16) or (p[2].toLong() shl 8) or p[3].toLong()
            val mask = if (bits == 0) 0L else (0xFFFFFFFFL shl (32 - bits)) and 0xFFFFFFFFL
            return Cidr(n and mask, bits)
        }
    }
}
