package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

// Top navigation layout: starts a one-time refresh when the reach list is empty, then stacks the navigation
// bar, the server tab row and the pane content.
@Composable
fun TopNavLayout(c: Controller) {
    // Refresh on first entry when the reach list is still empty.
    LaunchedEffect(Unit) {
        // Checked once on entry; a list that empties later triggers no refresh here.
        if (c.reach.isEmpty()) c.refresh()
    }
    Column(Modifier.fillMaxSize()) {
        TopNavBar(c)
        ServerTabRow(c)
        // weight(1f) gives the pane only the height left after the bar and tab row, so those two
        // always keep their full size.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            PaneContent(c)
        }
    }
}
