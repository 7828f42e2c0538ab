package org.zalvotix.admin.caps

/** Найденная блокировка. */
class FoundBlock(
    val method: BlockMethod,
    val id: String,
    val address: String,
    val reason: String = "",
)
