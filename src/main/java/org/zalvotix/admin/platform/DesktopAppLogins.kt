package org.zalvotix.admin.platform

import org.zalvotix.admin.app.AppLoginDoor
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Desktop app-login control: reports the servers approved by the controller's
 * app-login door as grants, and revokes them through that door.
 */
class DesktopAppLogins : AppLoginControl {

    @Volatile private var door: AppLoginDoor? = null

    override val available: Boolean get() = door != null && !isWindows()

    override fun attach(c: Controller) {
        door = c.appLoginDoor
    }

    override fun grants(): List<AppGrant> =
        door?.approvedServers().orEmpty().map { it: Server -> AppGrant(it.id, it.name, "libresync", "LibreSync") }

    /**
     * Only the "libresync" app can be revoked; any other app id returns false.
     */
    override fun revoke(serverId: String, appId: String): Boolean =
        appId == "libresync" && door?.revoke(serverId) == true
}
