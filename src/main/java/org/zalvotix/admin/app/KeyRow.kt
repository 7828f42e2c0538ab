package org.zalvotix.admin.app

/**
 * One key the server answered for: held as a sign-in key, only on the disk, or missing.
 * [renewWanted] is whether it wants renewing; [canRenew] is whether it can be renewed.
 */
class KeyRow(
    val kind: Kind,
    val title: String,
    val line: String,
    val renewWanted: Boolean,
    val canRenew: Boolean = true,
) {
    /**
     * The three cases in the class note: a sign-in key, a key only on the disk, or a missing key.
     */
    enum class Kind { SIGNIN, DISK, MISSING }
}
