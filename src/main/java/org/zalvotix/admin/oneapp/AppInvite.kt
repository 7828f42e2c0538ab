package org.zalvotix.admin.oneapp

/** A pending sign-in invite. */
class AppInvite(
    val id: String,
    val person: String,
    val deviceName: String,
    val expiresAt: String?,
)
