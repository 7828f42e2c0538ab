package org.zalvotix.admin.app

// Copying from the target host itself is skipped.
suspend fun DomainsHub.copyZoneFrom(domain: String, copyFrom: String?, hostId: String): String =
    copyZone(domain, copyFrom.takeIf { it != hostId }, hostId)
