package org.zalvotix.admin.install

/** Everything the wizard needs to present one kind of journey. */
class PathDef(
    val id: PathId,
    val pages: List<Page>,
    /** Whether progress is shown. */
    val showProgress: Boolean = true,
)
