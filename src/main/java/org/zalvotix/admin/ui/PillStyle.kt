package org.zalvotix.admin.ui

/** The visual treatments a pill button can take. */
enum class PillStyle {
    PRIMARY,
    FILLED,
    TONAL,
    OUTLINED,
    DANGER,
    POSITIVE,
    WARN,
}
