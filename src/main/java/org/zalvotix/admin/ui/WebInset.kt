package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Padding for web content.
 */
object WebInset {
    /** 10dp at the end and at the bottom; none at the start or top. */
    val edges = PaddingValues(end = 10.dp, bottom = 10.dp)
}
