/*
 * Builds the appearance screen, where a user picks a theme, previews the portal's identity and
 * continues. LookPage stacks the identity card, a dark/light switch, a follow-the-device row, the
 * preset grid and a custom-hue picker. Every part reads its state from the Controller (profile,
 * settings, myColour) on each recomposition and writes changes back only through Controller
 * methods. Whether anything shows as selected comes from profile.useDeviceTheme and
 * profile.chosenPreset. While the device theme is followed, no preset tile, custom colour or dark
 * switch shows as selected.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Settings

// Hex colours offered in each swatch row.
private val swatches: List<String> = Palette.all.map { Palette.hexOf(it.accent) }

/**
 * Draws one palette as a radio-style tile. A 2dp accent border against a 0.5dp secondary-text
 * border marks the selected tile, and the selected semantics flag reports that to accessibility
 * services. The two text lines show the colours TextContrast recommends for the palette, so
 * recommend must return at least two rows or indexing fails.
 */
@Composable fun PresetTile(
    p: Palette, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val tcs = TextContrast.recommend(p)
    // This local list hides the file-level swatches. listOfNotNull leaves out any null colour, so
    // a palette with a missing colour shows fewer, wider dots.
    val swatches = listOfNotNull(p.background, p.surface, p.accent, p.good)
    Column(
        modifier = modifier
            .clip(GhostShapes.sm).background(p.surface)
            .border(if (selected) 2.dp else 0.5.dp,
                if (selected) p.accent else p.secondaryText, GhostShapes.sm)
            .clickable(role = Role.RadioButton) { onClick() }
            .padding(GhostSpacing.sm)
            .semantics { this.selected = selected },
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(3.dp)) {
            // weight(1f) shares the row equally, so four colours each take a quarter of the width
            // left after the three 3dp gaps.
            for (col in swatches) { Box(Modifier.weight(1f).height(12.dp).clip(CircleShape).background(col)) }
        }
        Text(p.name, color = p.primaryText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Primary text: ${Palette.hexOf(tcs.rows[0].`on`)}", color = Color(tcs.rows[0].onHex), fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("Secondary text: ${Palette.hexOf(tcs.rows[1].`on`)}", color = Color(tcs.rows[1].onHex), fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}


/** The follow-the-device row, kept apart from the preset grid. */
@Composable
private fun FollowRow(c: Controller, selected: Boolean) {
    // Clicking this row only ever passes true. The row never clears the device-theme flag itself.
    Row(
        modifier = Modifier
            .fillMaxWidth().clip(GhostShapes.sm).background(Skin.AccentDeep)
            .border(if (selected) 2.dp else 0.5.dp, if (selected) Skin.Ink else Skin.InkDim, GhostShapes.sm)
            .clickable(role = Role.RadioButton) { c.setUseDeviceTheme(true) }
            .padding(GhostSpacing.sm).semantics { this.selected = selected },
        horizontalArrangement = Arrangement.spacedBy(GhostSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dark and light palettes are shown side by side, as a preview of what following the
        // device can switch between.
        Swatch(p = Palette.dark, size = 16.dp)
        Swatch(p = Palette.light, size = 16.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(Copy.followDevice.text, color = Skin.Ink, fontSize = 13.sp)
            Text(Copy.followDeviceDesc.text, color = Skin.InkDim, fontSize = 11.sp)
        }
    }
}

/** A small round preview of a palette: its surface ringed with its accent. */
@Composable
fun Swatch(p: Palette, size: Dp = 20.dp) {
    // The clip comes before the background, so the fill is round, and the accent ring is drawn
    // over its edge.
    Box(Modifier.size(size).clip(CircleShape).background(p.surface).border(2.dp, p.accent, CircleShape))
}




/**
 * Lays out one tile per palette, in the order of Palette.all, each calling choosePreset with its
 * own palette.
 */
@Composable
fun PresetGrid(c: Controller) {
    val profile = c.profile.value
    // Below 600dp of screen width the tiles stack one per line at their natural width. Wider
    // screens get rows of four equal tiles.
    val small = LocalConfiguration.current.screenWidthDp < 600
    if (small) {
        Column(verticalArrangement = Arrangement.spacedBy(GhostSpacing.xs)) {
            Palette.all.forEach { p ->
                val on = !profile.useDeviceTheme && profile.chosenPreset == p.id
                PresetTile(p = p, selected = on, onClick = { c.choosePreset(p) })
            }
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(GhostSpacing.xs)) {
            // Row starts step by four. With ten palettes the rows start at 0, 4 and 8, and the
            // last row holds indices 8 and 9.
            for (row in Palette.all.indices step 4) {
                Row(horizontalArrangement = Arrangement.spacedBy(GhostSpacing.xs)) {
                    for (col in 0 until 4) {
                        val idx = row + col
                        // Past the end of the list, weighted Spacers fill the empty slots. In the
                        // ten-palette case, slots 10 and 11 become spacers, so the two real tiles
                        // keep the width of a full row's tiles.
                        if (idx >= Palette.all.size) { Spacer(Modifier.weight(1f)); continue }
                        val p = Palette.all[idx]
                        val on = !profile.useDeviceTheme && profile.chosenPreset == p.id
                        PresetTile(p = p, selected = on, modifier = Modifier.weight(1f), onClick = { c.choosePreset(p) })
                    }
                }
            }
        }
    }
}


/** The user's own colour: a hue slider and a button that applies it. */
@Composable
fun OwnColour(c: Controller) {
    // The custom entry counts as selected only when the custom id is chosen and the device theme
    // isn't followed.
    val on = c.profile.value.chosenPreset == ThemePalette.CUSTOM_ID && !c.profile.value.useDeviceTheme
    Column(
        modifier = Modifier
            .semantics { selected = on },
        verticalArrangement = Arrangement.spacedBy(GhostSpacing.xs),
    ) {
        // The hue lives only in this composable and starts at 200. It isn't read from the profile
        // and resets whenever this leaves composition.
        var hue by remember { mutableStateOf(200f) }
        Text(
            Copy.ownColourBlurb.text,
            color = Skin.InkDim, fontSize = 11.sp,
        )
        // The range covers a full hue circle in degrees. parseHex can return null, so a literal
        // Color is the fallback for the track.
        Slider(
            value = hue, onValueChange = { hue = it },
            valueRange = 0f..360f,
            colors = SliderDefaults.colors(
                activeTrackColor = Palette.parseHex("#8a7cf0") ?: Color(0xFF8A7CF0),
                inactiveTrackColor = Palette.dark.divider,
            ),
        )
        // Nothing is applied while dragging. Only this button sends the hue, truncated by toInt,
        // so 359.7 becomes 359.
        androidx.compose.material3.TextButton(
            onClick = { c.applyCustomHue(hue.toInt()) },
        ) { Text(Copy.tryIt.text) }
        // Both !! assertions expect the stored colour to parse. A value that parseHex rejects
        // throws here.
        if (on && c.myColour.value != null) {
            Text(
                Copy.myColourLine(Palette.parseHex(c.myColour.value!!)!!),
                color = Skin.InkDim, fontSize = 10.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}


@Composable
fun LookPage(c: Controller, onContinue: () -> Unit) {
    // The switch shows on only for an explicitly chosen dark preset. While the device is followed,
    // it and its label read as light mode.
    val onDark = c.profile.value.chosenPreset == ThemePalette.DARK_ID && !c.profile.value.useDeviceTheme
    Column(
        modifier = Modifier.widthIn(max = 560.dp).padding(GhostSpacing.xl),
        verticalArrangement = Arrangement.spacedBy(GhostSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) { Text(Copy.headline.text, color = Lp.Ink, fontSize = 16.sp, fontWeight = FontWeight.Medium); Text(Copy.subhead.text, color = Lp.InkMuted, fontSize = 10.sp) }
            Button(onClick = onContinue, modifier = Modifier.background(Skin.AccentDeep, GhostShapes.sm), colors = ButtonDefaults.buttonColors(contentColor = Skin.Ink, containerColor = Color.Transparent))
            { Text(Copy.continueButton.text) }
        }
        // PortalCard emits two children here, its card row and its hint text, so each gets this
        // column's md spacing.
        PortalCard(c)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(if (onDark) Copy.darkModeOn.text else Copy.lightModeOn.text, color = Lp.Ink.copy(alpha = 0.9f), fontSize = 13.sp, modifier = Modifier.weight(1f))
            // The new checked value goes straight to setDark. The switch's position is then
            // redrawn from the updated profile.
            Switch(checked = onDark, onCheckedChange = { c.setDark(it) }, colors = SwitchDefaults.colors(checkedThumbColor = Skin.Ink, checkedTrackColor = Skin.AccentDeep))
        }
        FollowRow(c, c.profile.value.useDeviceTheme)
        Column(verticalArrangement = Arrangement.spacedBy(GhostSpacing.xs)) {
            Text(Copy.pickLook.text, color = Lp.Ink.copy(alpha = 0.9f), fontSize = 13.sp)
            PresetGrid(c)
        }
        OwnColour(c)
        Text(Copy.personaliseLater.text, color = Lp.InkMuted, fontSize = 10.sp,
            modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}

/** Preview card of the portal's own identity: initial, name and tagline. */
@Composable
fun PortalCard(c: Controller) {
    // Draws the portal's identity from the current settings, filling any empty or missing field
    // with sample copy.
    val n = c.settings.value
    // Saves an edited copy of the settings, always marking the identity as customised.
    fun set(s: Settings, f: (Settings) -> Settings) = c.updateSettings(f(s).copy(brandingCustomised = true))
    Row(
        modifier = Modifier.fillMaxWidth().clip(GhostShapes.sm).background(Skin.AccentDeep)
            .border(0.5.dp, Skin.InsetEdge, GhostShapes.sm).padding(GhostSpacing.sm),
        horizontalArrangement = Arrangement.spacedBy(GhostSpacing.sm), verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null accent falls back to the dark theme's accent. If the resulting hex doesn't parse,
        // the !! throws.
        Box(Modifier.size(32.dp).clip(CircleShape).background(Palette.parseHex(n.accent?: ThemePalette.DARK_ACCENT)!!).semantics { contentDescription = "Logo placeholder" }, contentAlignment = Alignment.Center) {
            // A non-empty name gives its first character in upper case, so "zeta" shows "Z". A
            // null or empty name shows "P".
            Text(if (n.portalName != null && n.portalName != "") n.portalName[0].uppercase() else "P", color = Color.White, fontSize = 12.sp)
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(if (n.portalName != null && n.portalName != "") n.portalName else Copy.samplePortal.text, color = Skin.Ink, fontSize = 13.sp)
            Text(if (n.tagline != null && n.tagline != "") n.tagline else Copy.sampleTagline.text, color = Skin.InkDim, fontSize = 11.sp)
        }
        OutlinedButton(
            onClick = { set(n) { it } }
        , colors = ButtonDefaults.outlinedButtonColors()) { Text(Copy.changeLogo.text); }
        }
    // The hint sits outside the card's Row and is laid out below the card by the caller's column.
    Text(Copy.identityHint.text, color = Lp.InkMuted, fontSize = 10.sp)
}
