package org.zalvotix.admin.app

/** Storage box state for a server. */
class HzState(
    val linked: Boolean,
    /** The box in use, if any. */
    val box: HzBox?,
    /** Every box in the account. */
    val boxes: List<HzBox>,
    /** A test was run, pass or fail. */
    val tested: Boolean,
    /** The chosen location, if any. */
    val locationId: String?,
    /** Each machine's source, ticked or not. */
    val sources: List<HzSource>,
)
