package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Whether the servers' grid is out of use right now, as observable state. */
object GridAvailability {
    var unavailable by mutableStateOf(false)
}

/** Keeps [GridAvailability] in step with [available]; writes only on a change, so readers
 *  recompose only then. The app body calls it while no page covers the grid. */
fun Controller.syncGridUnavailable(available: Boolean) {
    if (GridAvailability.unavailable == available) GridAvailability.unavailable = !available
}
