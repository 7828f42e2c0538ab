package org.zalvotix.admin.platform

import org.zalvotix.admin.model.Server

/**
 * [OfServer] takes its settings from a kept server. [Address] carries everything itself.
 */
sealed interface SshTo {
    /** A kept server. */
    class OfServer(val server: Server, val at: SshAt = SshAt.MAIN) : SshTo

    /** A raw address, no list behind it. */
    class Address(val host: String, val port: Int, val user: String, val knownHostsFile: String) : SshTo
}
