/*
 * Returns all storage boxes from the company client; failures surface as exceptions from invoke.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageCompany

internal class BoxListLoader(private val company: StorageCompany) {
    @Throws(Exception::class)
    fun invoke(): List<StorageBox> {
        return company.boxes()
    }
}
