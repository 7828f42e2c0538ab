/*
 * Lists the subaccounts of the one box id given at construction, propagating any exception from
 * the company client.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class BackupSubaccountsLoader(private val company: StorageCompany, private val boxId: Long) {
    @Throws(Exception::class)
    fun invoke(): List<SubAccount> {
        return company.subaccounts(boxId)
    }
}
