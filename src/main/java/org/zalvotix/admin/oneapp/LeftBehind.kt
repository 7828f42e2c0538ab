package org.zalvotix.admin.oneapp

// One admin-left-instance row; `vault`/`keyring` are true while still held.
class LeftBehind(
    val id: String,
    val username: String,
    val name: String,
    val removedAt: String?,
    val vault: Boolean,
    val keyring: Boolean,
    val wiping: Boolean,
)
