package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class BackupAccessSetup(private val mine: SubAccount, private val company: StorageCompany, private val boxId: Long, private val password: String) {
    @Throws(Exception::class)
    fun invoke() {
        // Restore the access settings backups rely on if they have drifted
        if (!mine.ssh || mine.samba || mine.webdav || !mine.external) company.setAccess(boxId, mine.id, true)
        // This runs every time, even when the access settings above were already correct.
        company.resetPassword(boxId, mine.id, password)
    }
}
