package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller

/**
 * Accent colour picker: preset swatches, a hue slider written when the drag ends,
 * and a way back to the presets once an own colour is set.
 */
@Composable
fun OwnColour(c: Controller) {
    val own = c.settings.themeAccent
    // A stored accent that fails to parse counts as no own colour: no swatch is marked and the
    // reset button stays hidden.
    val ownColour = own?.let { Palette.parseHex(it) }
    // Keyed on the saved colour, so the slider snaps back to its hue whenever a swatch, a drag or
    // the reset changes the setting; with no readable accent it starts at hue 200.
    var slider by remember(ownColour) {
        mutableStateOf(ownColour?.let { Palette.hueOf(it) } ?: 200f)
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "A colour recolours the buttons, icons, drawings and backgrounds from one accent, and keeps white text on buttons readable.",
            color = Lp.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (hex in swatches) {
                // Every swatch must parse, or composition throws here.
                val colour = Palette.parseHex(hex)!!
                // A swatch is marked only when the re-formatted saved colour equals its string
                // exactly.
                val selected = ownColour != null && Palette.hex(ownColour) == hex
                Box(
                    Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(colour)
                        .border(
                            if (selected) 3.dp else 1.dp,
                            if (selected) Color.White else Skin.insetEdge,
                            CircleShape,
                        )
                        .clickable(role = Role.RadioButton) { c.updateSettings(c.settings.copy(themeAccent = hex)) }
                        .semantics { this.selected = selected },
                )
            }
        }
        Slider(
            value = slider,
            onValueChange = { slider = it },
            valueRange = 0f..360f,
            onValueChangeFinished = {
                c.updateSettings(c.settings.copy(themeAccent = Palette.hex(Palette.hsl(slider, 0.85f, 0.68f))))
            },
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = Lp.cyan,
                activeTrackColor = Lp.cyan,
                inactiveTrackColor = Skin.field,
            ),
        )
        if (ownColour != null) {
            PillButton(
                "Back to the presets",
                LpIcons.refresh,
                onClick = { c.updateSettings(c.settings.copy(themeAccent = null)) },
                Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }
    }
}
