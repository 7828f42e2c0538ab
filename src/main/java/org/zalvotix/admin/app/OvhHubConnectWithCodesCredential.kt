/*
 * Asks the given client for the credential it currently uses.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.OvhApi

internal suspend fun connectWithCodesCredential(client: OvhApi): CredentialInfo =
    client.currentCredential()
