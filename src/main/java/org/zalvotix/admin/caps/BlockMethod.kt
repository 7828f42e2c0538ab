package org.zalvotix.admin.caps

/** Where a block goes in. */
enum class BlockMethod(val title: String) {
    /**
     * BlockEngine refuses ZALVOTIX; its blocks go through their own command.
     */
    ZALVOTIX("ZalvoTix list"),
    CROWDSEC("CrowdSec"),
    UFW("Firewall (ufw)"),
    FIREWALLD("Firewall (firewalld)"),
    NFTABLES("Firewall (nftables)"),
    IPTABLES("Firewall (iptables)"),
}
