package org.zalvotix.admin.app

/**
 * fetchNow defaults to VcOut(0, ""), so implementers that skip it return an empty result.
 */
interface VaultCopyOps {
    suspend fun prepare(): VcOut
    suspend fun allow(publicKey: String, from: String): VcOut
    suspend fun activate(): VcOut
    /** The backup server's name for this server, or null when it can't be read. */
    suspend fun fetchTarget(): String? = null
    suspend fun remove(): VcOut
    suspend fun revoke(): VcOut
    /** Fetch the backup server's LibreVault transfers on demand. */
    suspend fun fetchNow(): VcOut = VcOut(0, "")
}
