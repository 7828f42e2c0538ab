/*
 * Creates a subaccount on one box for a server, named from the server name and tagged with its
 * kind and label.
 */
package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class BackupSubaccountCreator(private val company: StorageCompany, private val boxId: Long, private val folder: Ref.ObjectRef<String>, private val password: String, private val server: Server, private val hub: StorageBoxHub, private val label: String) {
    @Throws(Exception::class)
    fun invoke(): SubAccount {
        // The ref is read when invoke runs, and a leading slash is put before the folder.
        return company.createSubaccount(boxId, "/" + folder.element, password, StorageBoxNames.nameFor(server.name), mapOf("zalvotix" to hub.kindOf(server), "lp-server" to label), true)
    }
}
