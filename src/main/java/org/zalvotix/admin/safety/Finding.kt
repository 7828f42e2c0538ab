package org.zalvotix.admin.safety

/**
 * One check result. fix and page stay null when the action is on this finding's own screen.
 */
class Finding(
    /** stable id, for cross-links to the screen this finding is about */
    val id: String,
    val level: Level,
    val title: String,
    val text: String,
    /**
     * Direction to what actually fixes it, when that is anywhere other than the
     * screen that found it. Null when the action is on the finding's own
     * screen, so the direction would just say the place you are standing.
     */
    val fix: String? = null,
    /** the screen that acts on this finding, when it is elsewhere */
    val page: String? = null,
)
