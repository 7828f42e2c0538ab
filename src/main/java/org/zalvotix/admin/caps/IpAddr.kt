/*
 * Checks whether a trimmed string is an IPv4 or IPv6 address with an optional prefix length, and
 * gives a normalized form.
 */
package org.zalvotix.admin.caps

/** Валидация IPv4/IPv6 (с опциональным /cidr). */
object IpAddr {

    private val V4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?:/(\d{1,2}))?""")
    private val V6 = Regex("""[0-9a-fA-F:]{2,39}(?:/(\d{1,3}))?""")

    fun isV4(a: String): Boolean {
        val m = V4.matchEntire(a.trim()) ?: return false
        if (!(1..4).all { m.groupValues[it].toInt() in 0..255 }) return false
        // With no prefix, /32 is assumed, so a bare address is always in range.
        val p = m.groupValues[5].ifEmpty { "32" }.toInt()
        return p in 0..32
    }

    fun isV6(a: String): Boolean {
        val t = a.trim()
        val m = V6.matchEntire(t) ?: return false
        val addr = t.substringBefore('/')
        // At most one '::' is allowed and ':::' is rejected.
        if (!addr.contains(':') || addr.contains(":::")) return false
        if (addr.split("::").size > 2) return false
        val groups = addr.split(':').filter { it.isNotEmpty() }
        if (groups.size > 8 || groups.any { it.length > 4 }) return false
        // Without '::', exactly eight groups are needed: '1:2:3:4:5:6:7:8' passes, '1:2:3' fails.
        if (!addr.contains("::") && groups.size != 8) return false
        val p = m.groupValues[1].ifEmpty { "128" }.toInt()
        return p in 0..128
    }

    fun valid(a: String): Boolean = isV4(a) || isV6(a)

    /** Нормализованный вид (IPv6 в нижнем регистре). */
    fun clean(a: String): String = a.trim().let { if (isV6(it)) it.lowercase() else it }
}
