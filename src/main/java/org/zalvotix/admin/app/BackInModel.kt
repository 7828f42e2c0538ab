/*
 * Immutable bundle of headline text, check lines, a main action with icon, ways and a server-off
 * flag.
 */
package org.zalvotix.admin.app

class BackInModel(
    val headline: String,
    val info: String,
    val lines: List<CheckLine>,
    val main: CheckAction,
    val mainIcon: String,
    val ways: List<WayLine>,
    val serverOff: Boolean
)
