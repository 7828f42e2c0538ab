/*
 * Returns whatever string the given client's me() call yields, unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.OvhApi

internal suspend fun connectWithCodesNic(client: OvhApi): String = client.me()
