/*
 * Function object that returns a status chip's tint colour unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

private object DashBlockHeadTint : (StatusChip) -> Color {
    override fun invoke(c: StatusChip): Color = c.tint
}
