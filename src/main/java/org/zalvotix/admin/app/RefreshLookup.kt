/*
 * Loads every storage box and pairs the list with the first box and subaccount linked to this
 * server, scanned in list order.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

internal class RefreshLookup(private val company: StorageCompany, private val server: Server) {
    @Throws(Exception::class)
    fun invoke(): Pair<List<StorageBox>, Pair<StorageBox, SubAccount>?> {
        val bs = company.boxes()
        val label = StorageBoxNames.serverLabel(server.id)
        var hit: Pair<StorageBox, SubAccount>? = null
        // First box holding one of our subaccounts that is tagged with this server's label
        for (b in bs) {
            // Compares against the derived label rather than server.id itself.
            val m = company.subaccounts(b.id).firstOrNull { it.ours && it.serverId == label }
            if (m != null) { hit = b to m; break }
        }
        // The second element is null when nothing matches, including when the box list is empty.
        return bs to hit
    }
}
