package org.zalvotix.admin.caps

/** A block to put in. */
class BlockRequest(
    val id: String,        // the block's tag, used to find the block later
    val address: String,
    val forSec: Long?,     // null means it does not expire on its own
    val reason: String,
)
