/*
 * Serializable key set; secret maps to JSON field "as", and endpoint may be omitted.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OvhKeys(val ak: String, @SerialName("as") val secret: String, val ck: String, val endpoint: String = "")
