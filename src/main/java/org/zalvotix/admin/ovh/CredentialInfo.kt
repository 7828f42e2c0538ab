package org.zalvotix.admin.ovh

/** The informational half of OVH's consumer-key status, for the success card. */
class CredentialInfo(
    val status: String,
    val rules: List<String>,
    val expiration: String?,
    val lastUse: String?,
) {
    /**
     * Exact, case-sensitive match; any other status, including empty, is false.
     */
    val validated: Boolean get() = status == "validated"
}
