package org.zalvotix.admin.vpn

/**
 * Validering af felterne i en parret peer, før de skrives ind i `wg0.conf`: hvert felt kontrolleres,
 * så et forfalsket eller inficeret kort aldrig kan indeholde et linjeskift, injicere en ekstra
 * [Peer]/[Interface]-sektion eller sprede trafik via `AllowedIPs = 0.0.0.0/0`.
 *
 * Pure object — ingen state, ingen Android deps. Fejl rammer *hele* peeren (fail closed): et eneste
 * ukorrekt felt forkaster peeren, i stedet for at "rydde lidt op" og håbe den delvist-rensede
 * blob er sikker. Max 4 CIDR'er, kun v4.
 */
object PeerChecks {
    private val ENDPOINT = Regex("""(?:[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?|\[[0-9A-Fa-f:]{2,39}\]):[0-9]{1,5}""")

    /** Gyldigt endpoint (værtsnavn/IP eller IPv6-litteral i klammer) + port 1..65535, eller intet
     * (peeren roamer). Afviser hvidrum og linjeskift via mønsteret. */
    fun endpoint(e: String?): Boolean {
        if (e == null) return true
        if (!ENDPOINT.matches(e)) return false
        // The pattern allows at most five port digits, so toInt cannot overflow. For a bracketed
        // IPv6 literal, the last colon is the one after the closing bracket.
        val port = e.substringAfterLast(':').toInt()
        return port in 1..65535
    }

    /** Gyldige `AllowedIPs`: 1 til 4 CIDR'er, alle v4 og med præfikslængde ≥ /16. v6 afvises.
     * "0.0.0.0/0, ::/0" → falsk. */
    fun allowed(list: String): Boolean {
        val parts = list.split(',').map { it.trim() }
        if (parts.isEmpty() || parts.size > 4) return false
        return parts.all { p ->
            val c = Cidr.parse(p)
            c != null && IpAddr4.looksV4(p) && c.bits >= 16
        }
    }

    /**
     * Validerer en hel parret peer for injektion i `wg0.conf`.
     * Returnerer en kopi af `p` ved gyldighed, hvor [DevicePeer.card] kun bevares hvis det følger
     * kortskemaet, eller `null` ved det første korrupte felt — kalderen forkaster hele peeren.
     */
    fun checked(p: DevicePeer): DevicePeer? {
        val strings = listOf(p.address, p.allowedIps, p.remoteName, p.serverPublicKey, p.endpoint.orEmpty(), p.lanEndpoint.orEmpty())
        // Null endpoints are checked as empty strings here. This runs before the field validators,
        // so no control character reaches any later check.
        if (strings.any { s -> s.any { it.isISOControl() } }) return null
        if (p.address.any { it.isWhitespace() }) return null
        if (!Wg.validName(p.remoteName) || !Wg.validKey(p.serverPublicKey)) return null
        if (!endpoint(p.endpoint) || !endpoint(p.lanEndpoint)) return null
        if (Cidr.parse(p.address) == null || !IpAddr4.looksV4(p.address)) return null
        if (!allowed(p.allowedIps)) return null
        if (p.keepalive !in 0..600) return null
        // A null MTU counts as 576, so it passes the range.
        if ((p.mtu ?: 576) !in 576..9000) return null // null = ingen MTU-linje → trygt
        // card bevares kun hvis det følger kortskemaet; ellers null.
        val card = p.card?.takeIf { it.matches(Regex("LPDEV1\\.[A-Za-z0-9_-]{10,600}")) }
        // An invalid card is dropped instead of rejecting the whole peer.
        return p.copy(card = card)
    }

    /** Fjern kontroltegn + klip til 80 tegn — til linjer der _vises_ i UI'et, hvor et injiceret
     *  linjeskift/ANSI-escape ellers kunne narre operatørens visning. */
    fun oneLine(s: String): String =
        s.filterNot { it.isISOControl() }.take(80)

}
