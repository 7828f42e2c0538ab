package org.zalvotix.admin.vpn

/** Where the host's key-swap watcher is, as read back from its status file. */
sealed class PlainWgStatus {
    object Pending : PlainWgStatus()
    object Confirmed : PlainWgStatus()   // the new key shook hands in time: it is live
    object Reverted : PlainWgStatus()    // it didn't, so the watcher put the old key back
    class Failed(val why: String) : PlainWgStatus()   // the change never took, with the reason
    /**
     * This is also what a second read gives, since a resolved status file is deleted.
     */
    object Unknown : PlainWgStatus()
}
