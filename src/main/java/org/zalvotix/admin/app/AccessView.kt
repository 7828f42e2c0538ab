package org.zalvotix.admin.app

/** What the Access card draws. */
class AccessView(
    val read: AccessRead?,
    val busy: Boolean = false,
    val message: String = "",
    val bad: Boolean = false,
    /** The setup window, if any. */
    val window: SetupWindow? = null,
)
