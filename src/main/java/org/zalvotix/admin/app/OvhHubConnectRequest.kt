/*
 * Requests a new OVH credential with the OvhRights.rules rights, through a one-off client built on
 * the account endpoint and keys with ck cleared.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.ovh.ConsumerRequest
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.OvhRights

internal suspend fun OvhHub.connectRequest(a: ProviderAccount, k: OvhKeys): ConsumerRequest =
    OvhApi(
        c.p.crypto, c.p.http,
        a.endpoint, k.copy(ck = ""), c.p.now,
    ).requestCredential(OvhRights.rules)
