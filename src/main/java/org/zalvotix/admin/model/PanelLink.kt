/*
 * Serializable label and URL pair, each encoded as a string field.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class PanelLink(val label: String, val url: String)
