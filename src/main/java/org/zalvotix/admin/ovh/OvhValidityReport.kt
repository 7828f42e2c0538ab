/*
 * Serializable report in which every field has a default, so keys missing from the input decode to
 * false or an empty string.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

@Serializable
class OvhValidityReport(
    val found: Boolean = false,
    val kind: String = "",
    val value: String = "",
    val open: Boolean = false,
    val unlimited: Boolean = false,
)
