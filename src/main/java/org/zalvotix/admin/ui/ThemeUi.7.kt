package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

// The card with the portal switch and its colour, blend and speed pickers.
@Composable
fun PortalCard(c: Controller) {
    val s = c.settings
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                CardTitle(
                    LpIcons.update,
                    "Portal",
                    if (s.portalShow) "On the welcome and at start-up" else "Off: a plain background",
                ) {}
            }
            LpSwitch(s.portalShow, { v -> portalCardSet(c, s) { it.copy(portalShow = v) } }, contentDescription = "Show the portal on welcome and launch")
        }
        // Hiding the pickers leaves their values in the settings, so switching back on restores
        // them.
        if (s.portalShow) {
            VSpace(12)
            PickerRow(
                "Colours",
                "Colours",
                listOf(PickOption("theme", "Follow the theme", LpIcons.appearance), PickOption("custom", "Pick two", LpIcons.sliders)),
                s.portalColors,
            ) { v -> portalCardSet(c, s) { it.copy(portalColors = v) } }
            // Leaving "custom" keeps both hex colours, since only the choice field is copied.
            if (s.portalColors == "custom") {
                VSpace(8)
                SwatchRow("First", s.portalColor1) { hx -> portalCardSet(c, s) { it.copy(portalColor1 = hx) } }
                VSpace(6)
                SwatchRow("Second", s.portalColor2) { hx -> portalCardSet(c, s) { it.copy(portalColor2 = hx) } }
            }
            VSpace(8)
            PickerRow(
                "Blend",
                "Blend",
                listOf(
                    PickOption("", "Follow the theme", LpIcons.appearance),
                    PickOption("radial", "Centre to edge", LpIcons.update),
                    PickOption("drift", "Drifting", LpIcons.refresh),
                    PickOption("single", "Single colour", LpIcons.check),
                ),
                s.portalBlend,
            ) { v -> portalCardSet(c, s) { it.copy(portalBlend = v) } }
            VSpace(8)
            val speedSteps = listOf(1.5f, 3f, 5f)
            // Snaps the stored speed to the closest step so one option is always highlighted, e.g.
            // 2.0 shows "Slower" (0.5 away, against 1.0 from 3). On a tie such as 4.0 the first
            // step found wins, so "Normal". The stored value stays as it is until a step is
            // picked.
            val nearest = speedSteps.minByOrNull { kotlin.math.abs(it - s.portalSpeed) } ?: 3f
            PickerRow(
                "Speed",
                "Speed",
                listOf(
                    PickOption(1.5f, "Slower", LpIcons.clock),
                    PickOption(3f, "Normal", LpIcons.update),
                    PickOption(5f, "Faster", LpIcons.bolt),
                ),
                nearest,
            ) { v -> portalCardSet(c, s) { it.copy(portalSpeed = v) } }
        }
    }
}
