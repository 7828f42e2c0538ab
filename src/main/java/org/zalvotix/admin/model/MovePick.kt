package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** A move target: where + what plan to move to. */
@Serializable
data class MovePick(
    val provider: String,
    val planCode: String,
    val planName: String,
    val placeCode: String = "",
    val place: String = "",
    val cores: Int = 0,
    val ramGb: Int = 0,
    val diskGb: Int = 0,
    val monthly: Double = 0.0,
    val currency: String = "GBP",
)
