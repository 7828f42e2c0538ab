package org.zalvotix.admin.platform

/**
 * Platform permissions that apps ask for.
 */
interface PermissionsControl {
    val available: Boolean

    /** The permissions, in the order they appear in the list. */
    fun list(): List<Permission>

    /** Opens the permission with the given id. */
    fun open(id: String)

    /** Same as open, then reports the answer; by default it reports not granted. */
    fun request(id: String, then: (granted: Boolean) -> Unit) {
        // Open runs first, so the callback fires only after open returns.
        open(id)
        // Reports false without checking whether the permission was granted.
        then(false)
    }

    /** Short lines describing the permission. Null where there is nothing to say. */
    fun handsOn(id: String): List<String>? = null
}
