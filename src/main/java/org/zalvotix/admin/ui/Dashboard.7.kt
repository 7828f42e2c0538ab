package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

// Edit bar for the dashboard: reset and done buttons in a glass panel.
@Composable
fun DashEditBar(c: Controller, modifier: Modifier = Modifier) {
    // Padding comes after glass in the chain, so the 10dp inset sits inside the rounded panel
    // rather than outside it.
    Box(
        modifier = modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).padding(10.dp),
    ) {
        // Done sets c.dashEditing to null; Reset only calls resetDash(c) and does not change
        // dashEditing here.
        ButtonRow(
            listOf(
                Btn("Reset to default", LpIcons.refresh, PillStyle.OUTLINED) { resetDash(c) },
                Btn("Done", LpIcons.check, PillStyle.POSITIVE) { c.dashEditing = null },
            ),
        )
    }
}
