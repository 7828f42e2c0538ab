package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** The reverse (PTR) name for one IP. */
suspend fun OvhDnsHost.reverseLookup(ip: String): String? = reverseOf(ip)
