package org.zalvotix.admin.health

/** The box's key backup status: whether the keyring was kept, and when. */
class BsKeyring(
    val kept: Boolean,
    val at: String?,
)
