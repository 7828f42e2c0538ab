/*
 * DnsWire encodes DNS queries and test replies as byte arrays, and decodes responses into DnsReply
 * and DnsRecord values. query and reply both turn type mnemonics into numbers through codes. read
 * uses the inverse names map and drops answers whose type has no entry there. parse wraps read, so
 * any out-of-range index or failed check yields null instead of an exception. read passes its
 * pointer-following name reader to data, which formats each record's rdata as text and uses ipv6
 * for AAAA records.
 */
package org.zalvotix.admin.domains

import java.util.Base64

/*
 * DNS wire format: builds queries and replies and parses responses
 * into DnsReply / DnsRecord values.
 */
object DnsWire {

    /**
     * Only these twelve types can be queried, built by reply or kept by parse; an answer with any
     * other type number is skipped.
     */
    val codes: Map<String, Int> = mapOf(
        "A" to 1, "NS" to 2, "CNAME" to 5, "SOA" to 6, "PTR" to 12,
        "MX" to 15, "TXT" to 16, "AAAA" to 28, "SRV" to 33,
        "DS" to 43, "DNSKEY" to 48, "CAA" to 257,
    )
    /**
     * The codes values are distinct, so inverting the map loses no entry.
     */
    private val names = codes.entries.associate { (k, v) -> v to k }

    /** Build a query with an EDNS0 OPT record advertising a 1232 payload size. */
    fun query(id: Int, name: String, type: String, recurse: Boolean = true): ByteArray {
        val out = ArrayList<Byte>()
        fun u16(v: Int) { out.add((v shr 8).toByte()); out.add(v.toByte()) }
        fun name(n: String) {
            // Leading and trailing dots and empty labels are dropped, so "example.com." and
            // "example.com" encode the same, and "." becomes a single zero byte.
            val labels = n.trim('.').split('.').filter { it.isNotEmpty() }
            for (l in labels) {
                val b = l.toByteArray()
                // Labels are measured in UTF-8 bytes; more than 63 throws, because a length byte
                // with both top bits set marks a pointer.
                require(b.size in 1..63) { "bad name" }
                out.add(b.size.toByte()); b.forEach(out::add)
            }
            out.add(0)
        }
        u16(id)
        u16(if (recurse) 0x0100 else 0x0000)   // RD
        u16(1); u16(0); u16(0); u16(1)         // QD, AN, NS, AR
        name(name)
        // A type missing from codes throws IllegalStateException.
        u16(codes[type] ?: error("unknown type $type"))
        u16(1)                                  // IN
        // OPT: root name, TYPE=41, class=payload, TTL=0, no rdata
        out.add(0); u16(41); u16(1232); u16(0); u16(0); u16(0)
        return out.toByteArray()
    }

    /** Parse a response. Returns null rather than throwing on anything malformed. */
    fun parse(d: ByteArray): DnsReply? = try { read(d) } catch (e: Exception) { null }

    private fun read(d: ByteArray): DnsReply {
        fun u8(i: Int) = d[i].toInt() and 0xFF
        fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
        // Names in the answers may be compressed, so reading one can mean
        // following a pointer. Returns the name and the offset to continue at.
        fun name(at: Int): Pair<String, Int> {
            // end holds where reading resumes after the first pointer; hops allows at most 20
            // pointer jumps, so a pointer loop throws instead of spinning.
            val sb = StringBuilder(); var i = at; var end = -1; var hops = 0
            while (true) {
                val l = u8(i)
                if (l == 0) { i++; break }
                if (l and 0xC0 == 0xC0) {            // pointer
                    // Only the first pointer sets end, because the name's bytes in place stop two
                    // bytes after it, wherever later jumps lead.
                    if (end < 0) end = i + 2
                    i = ((l and 0x3F) shl 8) or u8(i + 1)
                    check(++hops <= 20) { "loop" }
                } else {
                    sb.append(d.decodeToString(i + 1, i + 1 + l)).append('.')
                    i += 1 + l
                }
            }
            // Without a pointer, i is already past the terminating zero byte.
            return sb.toString() to (if (end >= 0) end else i)
        }
        val flags = u16(2)
        var p = 12
        // The header is 12 bytes, and each question is a name plus 2-byte type and class, hence
        // the +4.
        repeat(u16(4)) { p = name(p).second + 4 } // skip the question
        val out = ArrayList<DnsRecord>()
        repeat(u16(6)) {
            val (n, np) = name(p)
            // The class at np+2 is never read; the TTL is built from two halves, so a value with
            // the top bit set comes out negative.
            val t = u16(np); val ttl = (u16(np + 4) shl 16) or u16(np + 6); val len = u16(np + 8)
            val s = np + 10
            val type = names[t]
            if (type != null) out.add(DnsRecord(n.lowercase(), type, ttl, data(d, type, s, len) { off -> name(off) }))
            // p advances past rdlength even for skipped types, which keeps later records aligned;
            // the authority and additional sections are never read.
            p = s + len
        }
        // Passes the low four bits as rcode, then the 0x0400 (AA) and 0x0200 (TC) bits.
        return DnsReply(flags and 0xF, flags and 0x0400 != 0, flags and 0x0200 != 0, out)
    }

    private fun data(d: ByteArray, type: String, s: Int, len: Int, name: (Int) -> Pair<String, Int>): String {
        fun u8(i: Int) = d[i].toInt() and 0xFF
        fun u16(i: Int) = (u8(i) shl 8) or u8(i + 1)
        return when (type) {
            "NS", "CNAME", "PTR" -> name(s).first.lowercase()
            "MX" -> "${u16(s)} ${name(s + 2).first.lowercase()}"
            "SRV" -> "${u16(s)} ${u16(s + 2)} ${u16(s + 4)} ${name(s + 6).first.lowercase()}"
            "TXT" -> buildString { var i = s; while (i < s + len) { val l = u8(i); append(d.decodeToString(i + 1, i + 1 + l)); i += 1 + l } }
            "A" -> (0..3).joinToString(".") { u8(s + it).toString() }
            "AAAA" -> ipv6((0..7).map { u16(s + it * 2) })
            "DS" -> "${u16(s)} ${u8(s + 2)} ${u8(s + 3)} " +
                    (s + 4 until s + len).joinToString("") { u8(it).toString(16).padStart(2, '0') }.uppercase()
            "DNSKEY" -> "${u16(s)} ${u8(s + 2)} ${u8(s + 3)} " + Base64.getEncoder().encodeToString(d.copyOfRange(s + 4, s + len))
            "CAA" -> u8(s).let { flag -> val tl = u8(s + 1); "$flag ${d.decodeToString(s + 2, s + 2 + tl)} \"${d.decodeToString(s + 2 + tl, s + len)}\"" }
            else -> ""
        }
    }

    /**
     * Example: groups 2001,db8,0,0,0,0,0,1 give "2001:db8::1". A run must be longer than the best
     * so far, so the first of two equal runs wins and a single zero group stays as "0".
     */
    fun ipv6(g: List<Int>): String {
        // Longest run of ≥2 zero groups gets "::".
        var bs = -1; var bl = 0
        var i = 0
        while (i < 8) if (g[i] == 0) { var j = i; while (j < 8 && g[j] == 0) j++; if (j - i > bl && j - i > 1) { bs = i; bl = j - i }; i = j } else i++
        if (bs < 0) return g.joinToString(":") { it.toString(16) }
        return g.subList(0, bs).joinToString(":") { it.toString(16) } + "::" +
                g.subList(bs + bl, 8).joinToString(":") { it.toString(16) }
    }

    /** Builds a reply to the given query, for use in tests. */
    fun reply(
        id: Int, question: ByteArray, rcode: Int, aa: Boolean,
        answers: List<Triple<String, String, String>>, // (owner, type, data)
        ttl: Int = 300,
    ): ByteArray {
        val out = ArrayList<Byte>()
        fun u16(v: Int) { out.add((v shr 8).toByte()); out.add(v.toByte()) }
        fun nm(n: String) {
            for (l in n.trim('.').split('.').filter { it.isNotEmpty() }) {
                val b = l.toByteArray(); out.add(b.size.toByte()); b.forEach(out::add)
            }
            out.add(0)
        }
        u16(id)
        // 0x8180 sets QR, RD and RA; rcode is ORed in as given.
        u16(0x8180 or (if (aa) 0x0400 else 0) or rcode) // QR, RD, RA, AA?, rcode
        u16(1); u16(answers.size); u16(0); u16(0)
        // Question section copied from the query as is.
        var i = 12; while (question[i] != 0.toByte()) i += (question[i].toInt() and 0xFF) + 1
        for (k in 12..i + 4) out.add(question[k])
        for ((n, type, v) in answers) {
            // A type missing from codes fails at !!; the TTL is written as two 16-bit halves.
            nm(n); u16(codes[type]!!); u16(1); u16(ttl shr 16); u16(ttl and 0xFFFF)
            val rd = ArrayList<Byte>()
            fun rdU16(x: Int) { rd.add((x shr 8).toByte()); rd.add(x.toByte()) }
            fun rdNm(x: String) { for (l in x.trim('.').split('.').filter { it.isNotEmpty() }) { val b = l.toByteArray(); rd.add(b.size.toByte()); b.forEach(rd::add) }; rd.add(0) }
            when (type) {
                "NS", "CNAME", "PTR" -> rdNm(v)
                "MX" -> { rdU16(v.substringBefore(' ').toInt()); rdNm(v.substringAfter(' ')) }
                "A" -> v.split('.').forEach { rd.add(it.toInt().toByte()) }
                "TXT" -> { v.chunked(255).forEach { c -> val b = c.toByteArray(); rd.add(b.size.toByte()); b.forEach(rd::add) } }
                "DS" -> { val p = v.split(' '); rdU16(p[0].toInt()); rd.add(p[1].toInt().toByte()); rd.add(p[2].toInt().toByte()); p[3].chunked(2).forEach { rd.add(it.toInt(16).toByte()) } }
                "CAA" -> { val p = v.split(' ', limit = 3); rd.add(p[0].toInt().toByte()); rd.add(p[1].length.toByte()); p[1].toByteArray().forEach(rd::add); p[2].trim('"').toByteArray().forEach(rd::add) }
                else -> error("test reply cannot build $type")
            }
            // rdlength is written before rdata, taken from the finished buffer.
            u16(rd.size); out.addAll(rd)
        }
        return out.toByteArray()
    }
}
