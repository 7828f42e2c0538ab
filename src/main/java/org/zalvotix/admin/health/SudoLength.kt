package org.zalvotix.admin.health

/** The lengths the panel offers, each as a short word and a readable title. */
enum class SudoLength(val word: String, val title: String) {
    /**
     * Declaration order is the order LENGTHS offers them in.
     */
    HOUR("1h", "1 hour"), SIX_HOURS("6h", "6 hours"), DAY("24h", "1 day"),
    THREE_DAYS("3d", "3 days"), WEEK("7d", "1 week"),
}
