package org.zalvotix.admin.app

/**
 * One live check's results for a domain; read reached before the rest.
 */
class LiveFacts(
    /** The domain's nameservers as the check found them. */
    val ns: List<String>,
    /** False when the check couldn't be reached, so the other facts are unknown. */
    val reached: Boolean,
    /** null when unknown; else whether the zone is signed. */
    val ds: Boolean?,
    val company: String?,
    val ownMissing: Int,
    val ownChecked: Int,
    val at: Long,
)
