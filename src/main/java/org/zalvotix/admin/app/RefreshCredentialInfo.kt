package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.OvhApi

/** Ask OVH again about the key the client is using. */
internal suspend fun OvhHub.refreshCredentialInfo(client: OvhApi): CredentialInfo =
    client.currentCredential()
