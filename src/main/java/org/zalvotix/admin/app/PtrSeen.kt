package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** Reads back one IP's reverse (PTR) name. */
suspend fun OvhDnsHost.seenReverseName(ip: String): String? = reverseOf(ip)
