package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * The status call for [s] as [who]. In read-only mode [remote] is the installed
 * libreadmin-status and nothing is sent; otherwise [remote] is `sh -s` and the status
 * script this app ships goes to its stdin. A full check is given longer to answer.
 */
internal fun pollStatusCallAs(
    s: Server, remote: String, readOnly: Boolean, c: Controller, full: Boolean, who: SshWho,
): SshCall = SshCall(
    SshTo.OfServer(s), who, remote,
    if (readOnly) null else c.p.local.statusScript(),
    if (full) 90_000 else 25_000,
)
