package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshHost

/** A discovered SSH server with its probe results. */
class FoundServer(
    val candidate: SshCandidate,
    val key: FoundKey?,
    val identityFile: String?,
    /** Host keys seen for this server. */
    val hostKeys: List<String>,
    val unlockHostKeys: List<String>,
    val addedAs: String?,
) {
    /**
     * Both getters read from [candidate] on every access, so they always match it and never hold a
     * separate copy.
     */
    val alias: String get() = candidate.alias

    val host: SshHost get() = candidate.host

    /** Whether the row is ticked. */
    var ticked by mutableStateOf(false)

    /** Result of the quick check, once available. */
    var check by mutableStateOf<QuickCheck?>(null)
}
