package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo

/**
 * Ask OVH about the current key while polling; null when there is no client.
 */
internal suspend fun OvhHub.pollCredential(): CredentialInfo? {
    // Having no client returns null rather than throwing.
    val client = api() ?: return null
    return client.currentCredential()
}
