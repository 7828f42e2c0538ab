/*
 * Reads WireGuard conf text line by line, tracking the current section and collecting the open
 * [Peer] block's keys in a map that a nested flush turns into a NetPeerSpec at each new header and
 * at the end.
 */
package org.zalvotix.admin.vpn

/**
 * Lenient parser for WireGuard conf text. Returns null when the text
 * has no usable peer or no address.
 */
class WgConfFile(
    val privateKey: String?,
    val addresses: List<String>,
    val dns: List<String>,
    val mtu: Int?,
    val peers: List<NetPeerSpec>,
) {
    val fullTunnel: Boolean
        get() = peers.any { p -> p.allowedIps.any { it.trim() == "0.0.0.0/0" || it.trim() == "::/0" } }

    companion object {
        fun parse(text: String): WgConfFile? {
            var section = ""
            var priv: String? = null
            var addrs = mutableListOf<String>()
            var dns = mutableListOf<String>()
            var mtu: Int? = null
            val peers = mutableListOf<NetPeerSpec>()
            var cur: MutableMap<String, String>? = null
            // Adds nothing when no peer block is open or it lacks a public key; clearing cur only
            // after success keeps a peer from being added twice.
            fun flush(): Boolean {
                val m = cur ?: return false
                val pk = m["publickey"] ?: return false
                peers.add(
                    NetPeerSpec(
                        pk,
                        m["presharedkey"],
                        m["endpoint"],
                        (m["allowedips"] ?: "").split(",").map { it.trim() }.filter { it.isNotEmpty() },
                        m["persistentkeepalive"]?.toIntOrNull() ?: 0,
                    ),
                )
                return true
            }
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[")) {
                    if (flush()) cur = null
                    section = line.lowercase()
                    if (section == "[peer]") cur = mutableMapOf()
                    continue
                }
                // Splits at the first '=' so Base64 values keep their padding: "PublicKey = abc="
                // gives "publickey" and "abc=".
                val k = line.substringBefore('=').trim().lowercase()
                val v = line.substringAfter('=', "").trim()
                // Repeated AllowedIPs lines in a peer are joined with commas and other repeated
                // peer keys keep their last value, while Address and DNS lines accumulate.
                when (section) {
                    "[interface]" -> when (k) {
                        "privatekey" -> priv = v
                        "address" -> addrs.addAll(v.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                        "dns" -> dns.addAll(v.split(',').map { it.trim() }.filter { it.isNotEmpty() })
                        "mtu" -> mtu = v.toIntOrNull()
                    }
                    "[peer]" -> cur?.let { it[k] = if (k == "allowedips" && it[k] != null) "${it[k]},$v" else v }
                }
            }
            // Flushes the last peer, which no following header closes.
            flush()
            if (peers.isEmpty() || addrs.isEmpty()) return null
            // An invalid private key becomes null rather than rejecting the file.
            return WgConfFile(priv?.takeIf { Wg.validKey(it) }, addrs, dns, mtu, peers)
        }
    }
}
