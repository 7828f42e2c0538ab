package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Finds the sub-account marked with [serverId] in any of the boxes, gives it [password] and
 * switches its access back on. Returns null when no box holds such a sub-account.
 */
internal suspend fun findSubAccount(
    api: StorageCompany,
    serverId: String,
    password: String,
): SubAccount? {
    // Walk the boxes and stop at the first sub-account that carries this server's id.
    var sub = api.boxes().firstNotNullOfOrNull { box ->
        api.subaccounts(box.id).find { it.serverId == serverId }
    } ?: return null
    // Set the fresh password and switch access back on.
    api.resetPassword(sub.boxId, sub.id, password)
    // Access is switched on only after the new password is set. If either call throws, the
    // exception reaches the caller, and access may stay off.
    api.setAccess(sub.boxId, sub.id, true)
    // Returns the sub-account as it was found, without reading it back after the changes.
    return sub
}
