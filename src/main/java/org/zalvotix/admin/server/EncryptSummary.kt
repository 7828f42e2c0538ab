/*
 * Holds, as immutable values, one server's address and alias, its SSH and unlock logins, their key
 * fingerprints and an install command.
 */
package org.zalvotix.admin.server

data class EncryptSummary(
    val ip: String,
    val alias: String,
    val sshUser: String,
    val sshPort: Int,
    val unlockEnabled: Boolean,
    val unlockPort: Int,
    val unlockUser: String,
    val sshFingerprints: List<String>,
    val unlockFingerprints: List<String>,
    val installCommand: String,
)
