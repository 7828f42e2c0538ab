package org.zalvotix.admin.app

/** Revoke the credential at OVH, if there is a client. */
internal suspend fun OvhHub.disconnectCredential() =
    api()?.deleteCredential()
