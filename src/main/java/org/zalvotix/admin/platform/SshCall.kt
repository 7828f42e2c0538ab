package org.zalvotix.admin.platform

/** One command on the wire. */
class SshCall(
    val to: SshTo,
    val who: SshWho = SshWho.Login,
    val command: String,
    /** Sent to the remote stdin; null sends nothing. */
    val stdin: String? = null,
    val timeoutMs: Int = 20_000,
    /** True gives the command a terminal. */
    val pty: Boolean = false,
)
