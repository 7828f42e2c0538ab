package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/** A location identified by code, city and country; [available] defaults to true. */
@Serializable
data class Place(val code: String, val city: String, val country: String, val available: Boolean = true)
