package org.zalvotix.admin.app

import org.zalvotix.admin.domains.OvhDnsHost

/** Points one IP's reverse (PTR) record at [name]. */
suspend fun OvhDnsHost.setReverseName(ip: String, name: String) {
    // Any result from setReverse is dropped; this function returns Unit.
    setReverse(ip, name)
}
