package org.zalvotix.admin.app

/**
 * A port's state and its `by` value; [used] tells whether the state is "used".
 */
class LocalPort(val state: String, val by: String) {
    /**
     * Case-sensitive exact match; any other state value counts as unused.
     */
    val used: Boolean get() = state == "used"
}
