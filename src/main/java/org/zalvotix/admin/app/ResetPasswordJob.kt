/*
 * Sets a new password on a subaccount, addressed by the box id and id stored on that subaccount.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class ResetPasswordJob(private val company: StorageCompany, private val sub: SubAccount, private val password: String) {
    @Throws(Exception::class)
    fun invoke() {
        company.resetPassword(sub.boxId, sub.id, password)
    }
}
