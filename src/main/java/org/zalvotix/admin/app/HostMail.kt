package org.zalvotix.admin.app

/**
 * The outbound-mail + blocklist + local-mail check (`system mail-check`), read as one part per place a
 * mail can be blocked.
 */
class HostMail(
    val outbound: OutboundPart,
    val ptr: PtrPart,
    val lists: ListsPart,
    val port25: LocalPort,
    val mailApp: String?,
) {
    /** Whether a mail app is known or something already uses port 25. */
    val listening: Boolean get() = mailApp != null || port25.used
}
