package org.zalvotix.admin.bank

import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server

/** What is known about where a key came from. */
class KeyOrigin(
    val title: String,
    val belongsTo: String?,
    val purpose: String?,
    val server: Server? = null,
    val device: EnrolledDevice? = null,
    val known: Boolean = true,
)
