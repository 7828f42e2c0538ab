package org.zalvotix.admin.platform

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuRepresentation
import androidx.compose.foundation.ContextMenuState
import androidx.compose.foundation.DefaultContextMenuRepresentation
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.compositeOver
import org.zalvotix.admin.ui.Look

/**
 * The app's context menu look: Compose's own menu, in the colours of the Look palette (the
 * same tokens as the web view's [WebMenu]). The palette is read on every showing, so a palette
 * change shows in the next menu.
 */
object LpContextMenuRepresentation : ContextMenuRepresentation {
    @Composable
    override fun Representation(state: ContextMenuState, items: () -> List<ContextMenuItem>) {
        val p = Look.palette
        // The card tokens are translucent, so the surface is flattened onto the background.
        val surface = p.card2.compositeOver(p.bg3)
        DefaultContextMenuRepresentation(
            backgroundColor = surface,
            textColor = p.ink,
            itemHoverColor = p.accent.copy(alpha = 0.18f).compositeOver(surface),
            disabledTextColor = p.faint,
        ).Representation(state, items)
    }
}
