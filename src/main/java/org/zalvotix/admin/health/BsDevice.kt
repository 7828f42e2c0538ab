package org.zalvotix.admin.health

/** A paired device. */
class BsDevice(
    val id: String,
    val name: String?,
    val sshFp: String?,
    val unlockKey: Boolean?,
    val platform: String? = null,
    /** Who owns this device: "owner" or another person's id. */
    val personId: String = "owner",
) {
    /**
     * "SHA256:AbCdEfGh12" gives "AbCdEfGh"; a blank remainder becomes null.
     */
    val keyShort: String? get() = sshFp?.removePrefix("SHA256:")?.take(8)?.ifBlank { null }
}
