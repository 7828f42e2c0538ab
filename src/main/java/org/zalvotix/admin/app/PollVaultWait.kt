package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Does the vault hold [s]'s kept key? A read that throws counts as UNREADABLE. */
suspend fun Controller.pollVaultWait(s: Server): EnrollHub.KeptKey =
    runCatching { enroll.keptKey(s) }.getOrDefault(EnrollHub.KeptKey.UNREADABLE)
