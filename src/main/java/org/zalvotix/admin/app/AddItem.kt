package org.zalvotix.admin.app

/** One row in the options view. */
class AddItem(
    val id: String,
    val title: String,
    val line: String,
    val state: AddState,
    val reason: String?,
    val go: () -> Unit,
) {
    /** The reason when it does not fit, else the line. */
    val shown: String
        get() = if (state == AddState.NOT) reason ?: line else line
}
