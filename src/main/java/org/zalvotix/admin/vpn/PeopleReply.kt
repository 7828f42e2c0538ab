package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The people a device can be matched against.
 */
@Serializable
data class PeopleReply(
    /** The asking person; null when not given. */
    val me: LinkPerson? = null,
    val found: LinkPerson? = null,
    val people: List<LinkPerson> = emptyList(),
)
