package org.zalvotix.admin.platform

/** Who a server admits. */
enum class Audience {
    ADMINS,
    /**
     * Members are admitted only when the server is private.
     */
    ADMINS_AND_MEMBERS_ON_PRIVATE_SERVERS,
    EVERYONE
}
