package org.zalvotix.admin.provider

/**
 * Current may be null, so callers must handle having no held size.
 */
class ResizeChoices(
    val current: ResizeOption?,   // what we hold today
    val options: List<ResizeOption>,
)
