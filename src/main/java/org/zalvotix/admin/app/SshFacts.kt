package org.zalvotix.admin.app

/** What the firewall says about SSH access, parsed. */
class SshFacts(val ufw: Boolean, val port: Int, val publicRules: List<String>, val vpnRule: Boolean, val publicTo: List<String> = emptyList())
