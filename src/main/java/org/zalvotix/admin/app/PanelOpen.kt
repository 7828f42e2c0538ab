package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession

/**
 * The outcome of opening the panel at [address]: the session result, and how
 * it was reached.
 */
class PanelOpen(
    val address: String?,
    val result: AppResult<PanelSession>,
    // Whether the panel was repaired on the way to opening it.
    val repaired: Boolean = false,
    // Whether the session was reached over SSH.
    val viaSsh: Boolean = false,
    // What went wrong, if the panel could not be opened.
    val problem: String? = null,
)
