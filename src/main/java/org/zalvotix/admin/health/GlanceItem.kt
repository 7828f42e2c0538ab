package org.zalvotix.admin.health

/** One server's at-a-glance row. */
class GlanceItem(
    val id: String,
    val name: String,
    val dot: Dot,
    val word: String,
)
