package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand

/** How much of each step the app does itself. */
enum class StepMode(val title: String, val hint: String) {
    /**
     * Brand.name is filled into each hint when the enum entries are created.
     */
    AUTO("Automatic", "${Brand.name} sets it up and keeps it right"),
    /** It reads and tells you, and changes nothing. */
    CHECK("Check only", "${Brand.name} checks and tells you"),
    MANUAL("Manual", "You do it; ${Brand.name} shows you how and checks it"),
}
