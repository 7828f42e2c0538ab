package org.zalvotix.admin.health

/**
 * One active network block.
 *
 * [address] is an IP or a CIDR like `10.0.0.0/16`. [reason] is the free text
 * given for the block. [community] marks community blocks. [endsMs] is null for
 * a forever hold.
 */
class Block(
    val address: String,
    val reason: String,
    val community: Boolean,
    val startedMs: Long?,
    val endsMs: Long?,
    /** True when [address] may be this device or your own network. */
    var mightBeYou: Boolean = false,
    val id: String = "",
)
