package org.zalvotix.admin.app

import org.zalvotix.admin.bank.PubKey

/** A user account on a server. */
class ServerUser(
    val name: String,
    val uid: Int,
    val home: String,
    val admin: Boolean,
    val passwordState: String?,
    val expired: Boolean,
    val lastLogin: String?,       // null = never logged in
    val keys: List<PubKey>,       // their public keys
    val primaryGroup: Int = -1,
    val shell: String = "",
    val expiry: Long = 0,         // epoch ms the account expires at; 0 = never
) {
    // an expired account counts as locked
    val locked: Boolean get() = expired
}
