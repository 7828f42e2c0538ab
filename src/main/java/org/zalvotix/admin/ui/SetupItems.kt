package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural

/** The set-up rows, grouped by what is left to do about them. */
class SetupItems(
    val needs: List<SetupRowItem>,
    val auto: List<SetupRowItem>,
    val done: List<SetupRowItem>,
    val checking: List<SetupRowItem> = emptyList(),
    val offers: List<SetupRowItem> = emptyList(),
    /** Things that could not be done. */
    val couldnt: List<SetupRowItem> = emptyList(),
) {
    /**
     * Rows being checked, offered or that couldn't be done are not counted.
     */
    val total: Int get() = needs.size + auto.size + done.size

    /** What to say while some rows are still being checked. */
    val checkingLine: String? get() =
        if (checking.isNotEmpty()) "Checking ${plural(checking.size, "thing")}…" else null
    /** The one-line summary of the set-up. */
    val line: String get() {
        val y = needs.size
        val a = auto.size
        return when {
            // Checking wins only when nothing is left to do; checkingLine is non-null because
            // checking is non-empty.
            checking.isNotEmpty() && y == 0 -> checkingLine!!
            y == 0 && a == 0 -> "Everything is set up."
            a == 0 -> if (y == 1) "1 thing to do." else "$y things to do."
            y == 0 -> if (a == 1)
                "1 thing ${Brand.name} is doing for you." else "$a things ${Brand.name} is doing for you."
            else -> "${plural(a, "thing")} ${Brand.name} can do for you, $y for you to do."
        }
    }
}
