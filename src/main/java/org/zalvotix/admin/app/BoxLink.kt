package org.zalvotix.admin.app

import org.zalvotix.admin.storagebox.StorageBox
import org.zalvotix.admin.storagebox.SubAccount

/** The link between a server and its Storage Box; any part may be missing. */
class BoxLink(
    /** the subaccount for this server, or null */
    val sub: SubAccount?,
    val box: StorageBox?,
    /** the remote we have for it, or null */
    val remote: BoxRemote?,
    val checkedAt: Long,
)
