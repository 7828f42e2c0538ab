package org.zalvotix.admin.health

/** A summary tile. */
class GlanceTile(
    val id: String,
    val value: String,
    val label: String,
    val sub: String,
    val tint: Tint,
)
