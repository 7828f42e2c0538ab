package org.zalvotix.admin.app

/**
 * One machine's entry for the storage box: whether it is ticked, its status
 * line and any problem.
 */
class HzSource(
    val name: String,
    val ticked: Boolean,
    val line: String?,
    val problem: String?,
    /** Where this source was moved to, if anywhere. */
    val movedTo: String? = null,
    /** Whether this source was removed. */
    val removed: Boolean = false,
) {
    /**
     * Only the THIS_SERVER name gets a friendly title; other names show as they are.
     */
    val title: String get() = if (name == THIS_SERVER) "This server" else name
    /**
     * Null when the source was not moved.
     */
    val movedLine: String? get() = movedTo?.let { "Moved to $it" }
    companion object { const val THIS_SERVER = "this-server" }
}
