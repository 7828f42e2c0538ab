package org.zalvotix.admin.platform

/** Nothing to grant on this platform. */
object NoPermissions : PermissionsControl {
    override val available = false
    override fun list(): List<Permission> = emptyList()
    /**
     * No permissions are listed, so opening any id does nothing.
     */
    override fun open(id: String) {}
}
