package org.zalvotix.admin.app

/**
 * The disk passphrase as read from the key: found, known to be absent,
 * or not readable at all.
 */
sealed interface DiskPw {
    /**
     * The key was read, and [pw] is the disk passphrase it holds.
     */
    class Found(val pw: String) : DiskPw

    /** The key was read, and it holds no disk passphrase. */
    object Absent : DiskPw

    /** The key could not be read; [why] says why. */
    class Locked(val why: String) : DiskPw
}
