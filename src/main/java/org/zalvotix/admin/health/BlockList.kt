package org.zalvotix.admin.health

/**
 * One block-list result: the blocks and whether this session can lift them.
 */
class BlockList(val blocks: List<Block>, val canUnblock: Boolean)
