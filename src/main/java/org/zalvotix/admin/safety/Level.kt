package org.zalvotix.admin.safety

/**
 * Declared mildest first, so ordinal comparison ranks WARN above INFO above OK.
 */
enum class Level {
    /** nothing will be lost */
    OK,

    /** something is there and this is how it is carried over */
    INFO,

    /** this could be lost and must be dealt with before deleting */
    WARN,
}
