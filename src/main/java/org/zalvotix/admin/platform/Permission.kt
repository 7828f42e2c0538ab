package org.zalvotix.admin.platform

/**
 * One permission the installer needs from the device.
 */
class Permission(
    val id: String,
    val title: String,
    val why: String,
    val granted: Boolean,
    /** What breaks without it. Empty, if nothing does. */
    val without: String = "",
    /** That the owner can leave ungranted. */
    val optional: Boolean = false,
    /** Extra warning line. Empty when nothing needs saying. */
    val note: String = "",
    /** The button label. */
    val button: String = "Allow"
)
