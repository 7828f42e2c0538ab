/*
 * Fixed spacing sizes in density-independent pixels, shared as one object.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dim {
    val page: Dp = 16.dp
    val headerGap: Dp = 10.dp
    val rowGap: Dp = 8.dp
}
