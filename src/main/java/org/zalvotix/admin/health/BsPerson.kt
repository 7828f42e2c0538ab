package org.zalvotix.admin.health

/** A person on the box — names only, never secrets. */
class BsPerson(
    val id: String,
    val name: String,
    val role: String,
    val deviceCount: Int,
) {
    /** The operator (role "owner", or the old status id "owner"). */
    val isOwner: Boolean get() = role == "owner" || id == "owner"
}
