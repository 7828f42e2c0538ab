/*
 * Returns the company's storage box list unchanged; any exception from the lookup propagates to
 * the caller.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageCompany

internal class BackupBoxLoader(private val company: StorageCompany) {
    @Throws(Exception::class)
    fun invoke(): List<StorageBox> {
        return company.boxes()
    }
}
