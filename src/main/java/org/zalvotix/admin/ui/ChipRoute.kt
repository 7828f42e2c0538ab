/*
 * Holds five independent yes/no flags, each false unless the caller sets it.
 */
package org.zalvotix.admin.ui

class ChipRoute(
    val apps: Boolean = false,
    val more: Boolean = false,
    val links: Boolean = false,
    val notes: Boolean = false,
    val device: Boolean = false,
)
