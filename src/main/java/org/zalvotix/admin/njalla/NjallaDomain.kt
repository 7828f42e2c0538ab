/*
 * Holds one domain's name and status, with an expiry that may be null.
 */
package org.zalvotix.admin.njalla

class NjallaDomain(
    val name: String,
    val status: String,
    val expiry: String?,
)
