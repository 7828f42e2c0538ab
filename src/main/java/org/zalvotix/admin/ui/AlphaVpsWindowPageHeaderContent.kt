/*
 * Extends RowScope, so the caller's header Row lays out this content, which is a single pill tied
 * to the hub it is given.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AlphaVpsHub

/**
 * Header content of the Alpha VPS window page: a tonal close [PillButton] that cancels the hub.
 */
@Composable
internal fun RowScope.AlphaVpsWindowPageHeaderContent(hub: AlphaVpsHub) {
    // The lambda runs cancel only when the pill is pressed, and the bare Modifier adds no layout
    // changes of its own.
    PillButton("Close", LpIcons.x, { hub.cancel() }, Modifier, PillStyle.TONAL)
}
