package org.zalvotix.admin.health

/**
 * Where a check sits: done, missing, or not checked yet.
 */
enum class BlockState(val word: String) {
    DONE("Done"),
    MISSING("Missing"),
    /**
     * UNKNOWN means not checked yet, which is not the same as MISSING.
     */
    UNKNOWN("Not checked");
}
