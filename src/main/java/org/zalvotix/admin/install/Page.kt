package org.zalvotix.admin.install

/**
 * A page in the journey.
 *
 * [step] ties a page to the [Step] that does the work behind it. A page with no step is informational, and nothing is detected for it.
 *
 * [skipWhenDone] makes the journey resumable: when the step is already true the page is passed without being shown.
 */
class Page(
    val id: String,
    val title: String,
    /** The step this page stands for, if any. */
    val step: String? = null,
    /** Pass this page without showing it when its step is already done. */
    val skipWhenDone: Boolean = false,
    /** What kind of thing a page stands for, such as "Server". */
    val group: String = "Server",
)
