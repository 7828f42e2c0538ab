/*
 * Deletes a subaccount using the box id and subaccount id carried by that subaccount itself.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class DeleteSubaccountJob(private val company: StorageCompany, private val sub: SubAccount) {
    @Throws(Exception::class)
    fun invoke() {
        company.deleteSubaccount(sub.boxId, sub.id)
    }
}
