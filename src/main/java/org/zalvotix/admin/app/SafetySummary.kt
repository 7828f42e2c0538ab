/*
 * Condenses checklist rows into counts, a chip shown only once every row is checked or allowed,
 * and a progress line meanwhile.
 */
package org.zalvotix.admin.app

class SafetySummary(val rows: List<SafetyRow>) {
    val total: Int get() = rows.size
    /**
     * Allowed rows count as checked even when never checked.
     */
    val checked: Int get() = rows.count { it.checked || it.allowed }
    val toLookAt: Int get() = rows.count { it.toLookAt }

    val allChecked: Boolean get() = checked == total

    /** Chip text and whether it reads as good news. Null while nothing is there or still checking. */
    val chip: Pair<String, Boolean>? get() = when {
        // An empty list makes allChecked true, so this test must come first.
        total == 0 -> null
        !allChecked -> null
        toLookAt == 0 -> "Checks passed" to true
        else -> (if (toLookAt == 1) "1 issue" else "$toLookAt issues") to false
    }

    val line: String get() = when {
        total == 0 -> "Nothing to check yet"
        !allChecked -> "$checked of $total checked" +
            if (toLookAt > 0) " \u00b7 $toLookAt to look at" else " \u00b7 all fine so far"
        toLookAt == 0 -> "All checks passed"
        toLookAt == 1 -> "1 issue"
        else -> "$toLookAt issues"
    }
}
