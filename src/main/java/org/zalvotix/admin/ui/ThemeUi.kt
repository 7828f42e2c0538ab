/*
 * Compose screens for choosing how the admin app looks, writing every choice straight into the
 * Controller's settings through updateSettings with a copied settings object. PresetGrid shows a
 * follow-the-server row above preset tiles grouped as Dark, Black and Light. Which tile is
 * highlighted is worked out from themePreset and themeAccent on each composition. OwnColour writes
 * a custom accent that takes precedence over any preset highlight, and clearing that accent
 * returns to the presets. LookPage places PresetGrid in the first-run flow, PortalCard edits the
 * portal background settings, and LookSwatch draws a theme preview from the LpTheme passed to it,
 * using the fixed LookColors for its frame and caption.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

/**
 * Shared by OwnColour's accent row and SwatchRow, which both run each entry through
 * Palette.parseHex with a non-null assertion, so every entry here must parse. OwnColour marks an
 * entry chosen only when Palette.hex of the stored accent equals it exactly, while SwatchRow
 * compares ignoring case.
 */
private val swatches = listOf(
    "#5fe0ff",
    "#7c9cff",
    "#b79bff",
    "#ff9bd6",
    "#ff7a9a",
    "#ffb36b",
    "#a3e635",
    "#5eead4"
)

/** Store a chosen palette preset. */
private fun pick(c: Controller, p: Palette) {
    // Clearing themeAccent makes a picked preset take effect whole, so an earlier custom
    // accent is not kept on top of it.
    c.updateSettings(
        c.settings.copy(
            themePreset = p.id,
            themeAccent = null
        )
    )
}

/** Switch mobile back to following the server's branding ("server" is the marker id). */
private fun followServer(c: Controller) {
    // PresetGrid tests themeAccent before themePreset, so the accent must also be cleared here; a
    // leftover accent would make the grid report "custom" and leave the follow row unmarked.
    c.updateSettings(
        c.settings.copy(
            themePreset = "server",
            themeAccent = null
        )
    )
}

/**
 * One palette preset rendered as a small mock of the app (gradient background, a
 * card with a title bar and an action button), so you see what that colour
 * scheme produces before picking.
 */
@Composable
fun PresetTile(
    p: Palette, selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // One shape feeds the fill, border and focus ring so their corners line up; an unselected tile
    // gets a zero-width transparent border rather than no border call.
    val shape = RoundedCornerShape(16.dp)
    // The caller's modifier comes first so the weight from PresetGrid applies to the whole tile,
    // and padding comes last so the 10dp inset lies inside the clickable area.
    Column(
        modifier
            .secondaryFill(shape)
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) Lp.cyan else Color.Transparent,
                shape
            )
            .focusRing(shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics {
                // Pairs with the RadioButton role from clickable so accessibility services can
                // read which preset is chosen.
                this.selected = selected
            }
            .padding(10.dp)
    ) {
        // The 84dp preview is clipped before the three-stop gradient is painted, so the background
        // keeps the rounded corners.
        Box(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(
                    Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3))
                )
        ) {
            // A soft corner wash for depth.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(70.dp)
                    .background(Brush.radialGradient(listOf(p.blob1, Color.Transparent)))
            )
            // The mock card spans 82% of the preview width, filled with topicBrush and edged with
            // the accent at half alpha, so a tile shows how cards sit on that palette's
            // background.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.82f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(p.topicBrush)
                    .border(1.dp, p.accent.copy(alpha = .5f), RoundedCornerShape(9.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Title bar of the mock card: a 13dp accent icon box, then a 5dp-high bar in the
                // palette's ink at 85% alpha standing in for text.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(13.dp).iconBoxFill(p.accent, RoundedCornerShape(4.dp)))
                    Spacer(Modifier.width(6.dp))
                    Box(
                        Modifier
                            .height(5.dp)
                            .width(34.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(p.ink.copy(alpha = .85f))
                    )
                }
                // Action row: a 36dp-wide pill in primaryBrush and a 7dp dot in the palette's
                // second colour.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .height(11.dp)
                            .width(36.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(p.primaryBrush)
                    )
                    Box(Modifier.size(7.dp).clip(CircleShape).background(p.second))
                }
            }
        }
        // The name takes the remaining width and is held to one line, so the check icon that
        // appears only when selected always has room.
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                p.name,
                Modifier.weight(1f),
                color = Lp.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            if (selected) Icon(
                LpIcons.checkCircle,
                "Chosen",
                Modifier.size(16.dp),
                tint = Lp.cyan
            )
        }
    }
}

/** "Follow my server" row; selecting it makes the look follow the first server's theme. */
@Composable
private fun FollowRow(c: Controller, selected: Boolean) {
    // Same 16dp shape as PresetTile, so the follow row's fill, border and focus ring match the
    // tiles beneath it.
    val shape = RoundedCornerShape(16.dp)
    // followSource is optional; when it is unset, followed is null and is still passed on to
    // Palette.forServer.
    val followed = Look.followSource?.invoke()
    // When forServer yields null, NIGHT is used, so the swatch and the "now …" label always have a
    // palette to show.
    val shown = Palette.forServer(followed) ?: Palette.NIGHT
    // The whole row is one radio target; tapping it calls followServer, which sets the "server"
    // marker PresetGrid compares against.
    Row(
        modifier = Modifier.fillMaxWidth()
            .secondaryFill(shape = shape)
            .border(if (selected) 2.dp else 0.dp, if (selected) Lp.cyan else Color.Transparent, shape)
            .focusRing(shape)
            .clickable(role = Role.RadioButton) { followServer(c) }
            .semantics {
                role = Role.RadioButton
                this.selected = selected
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Swatch(shown)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Follow my server", color = Lp.ink, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            // The label interpolates shown.name, so it names the fallback palette when the server
            // yields none.
            Text("Wears the theme of your first server (now ${shown.name})",
                color = Lp.muted, fontSize = 12.sp)
        }
        if (selected) {
            Icon(LpIcons.checkCircle, "Chosen", Modifier.size(18.dp), tint = Lp.cyan)
        }
    }
}

// Draws a round colour swatch for a palette: a gradient disc with a thin border and
// two smaller dots (accent and primary brush) arranged in a row.
@Composable
fun Swatch(p: Palette, size: Dp = 36.dp) {
    // The disc is clipped to a circle before the gradient and the border are drawn; the border
    // uses the palette's wash at 30% alpha.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3)))
            .border(1.dp, p.wash.copy(alpha = 0.3f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The dots scale with the disc: at the default 36dp each is 9.36dp, and two dots plus
            // the 2dp gap take 20.72dp, which fits inside the disc.
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.accent))
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.primaryBrush))
        }
    }
}

// Draws the preset grid: the follow row, then each group of preset tiles in rows of two.
@Composable
fun PresetGrid(c: Controller) {
    // Only presets whose group equals one of these strings are shown, in this order of headings.
    val groups = listOf("Dark", "Black", "Light")
    // Precedence: any stored accent yields "custom", then the "server" marker, then the stored
    // preset id only if Palette.byId finds it. For example, themePreset "server" with themeAccent
    // "#ff7a9a" gives "custom", so the follow row is not marked. An unknown preset id gives null,
    // and nothing is marked.
    val selectedId = when {
        c.settings.themeAccent != null -> "custom"      // recoloured
        c.settings.themePreset == "server" -> "server"  // following the server
        else -> Palette.byId(c.settings.themePreset)?.id
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FollowRow(c, selected = selectedId == "server")
        groups.forEach { group ->
            Text(group, color = Lp.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp))
            // filter keeps the order of Palette.presets, so tiles within a group appear in
            // declaration order.
            val inGroup = Palette.presets.filter { it.group == group }
            // Groups are laid out two per row: five presets give rows of 2, 2 and 1, and the last
            // row gets the half-width spacer below.
            inGroup.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { p ->
                        PresetTile(p, selected = selectedId == p.id, modifier = Modifier.weight(1f)) { pick(c, p) }
                    }
                    // Keeps a lone tile at half width
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Accent colour picker: preset swatches, a hue slider written when the drag ends,
 * and a way back to the presets once an own colour is set.
 */
@Composable
fun OwnColour(c: Controller) {
    // A stored accent that fails to parse leaves ownColour null, which is treated the same as
    // having no accent for the swatches, slider and back button.
    val own = c.settings.themeAccent
    val ownColour = own?.let { Palette.parseHex(it) }
    // remember is keyed on the parsed colour, so when the stored accent changes the slider resets
    // to that colour's hue. With no usable accent it starts at 200.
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
                val colour = Palette.parseHex(hex)!!
                // Exact string comparison: a swatch shows as chosen only if Palette.hex produces
                // the same spelling as the entry in swatches.
                val selected = ownColour != null && Palette.hex(ownColour) == hex
                // Tapping stores the swatch string itself as the accent; themePreset is left
                // unchanged underneath.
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
        // Dragging only moves local state; the accent is written once, when the drag ends. The hue
        // is converted with fixed saturation 0.85 and lightness 0.68, and that new accent then
        // re-keys the remember above.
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
        // The way back appears only when the stored accent parses. It clears themeAccent, and
        // PresetGrid then highlights whatever themePreset still holds.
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

// ==========================================================================
//  THEME UI — the First-Run Look wizard, plus an Appearance settings panel.
//  Each swatch IS a miniature of the whole UI (dark canvas, card, accent,
//  status colours, a field with a placeholder, a button), so you choose by
//  sight. Uses CONSTANT local colours, not the active theme, so the real UI
//  swapping out behind the wizard doesn't make the swatches chase themselves.
// ==========================================================================

internal object LookColors {
    // what the overlay itself paints on the page it covers
    val dim = Color(0x99000000)
    /**
     * Fixed backing colour of every LookSwatch, independent of the theme being previewed.
     */
    val card = Color(0xFF12161D)
    /**
     * Border colour of a selected LookSwatch; unselected swatches use the previewed theme's own
     * line colour.
     */
    val cyan = Color(0xFF5DE0E6)

    // what's printed inside a swatch, sat on its canvas
    val ink = Color(0xFFE9EEF4)
    /**
     * Colour of the description text under each LookSwatch name.
     */
    val muted = Color(0xFF9AA5B1)
}

/** Swatch A : dense, cramped, the geek console. Cyan/phosphor, squarer. */
private val SwatchA = LpTheme(
    key = "term", name = "Terminal",
    bg = Color(0xFF0A0D0F), surface = Color(0xFF10151A), surface2 = Color(0xFF151B21),
    line = Color(0xFF24303A), privacy = Color(0xFF5DE0E6),
    status = Color(0xFF2FE38E), warn = Color(0xFFFFD166), danger = Color(0xFFFF6B6B),
    text = Color(0xFFE9EEF4), muted = Color(0xFF8592A0), faint = Color(0xFF4B5866),
)

/** Swatch B : dense, cramped, the daily driver. Red/violet. */
private val SwatchB = LpTheme(
    key = "dep", name = "Dense",
    bg = Color(0xFF14101A), surface = Color(0xFF1B1622), surface2 = Color(0xFF241E30),
    line = Color(0xFF3A2E4A), privacy = Color(0xFFD86A75),
    status = Color(0xFF4EC2A4), warn = Color(0xFFE8A35A), danger = Color(0xFFFF8FA3),
    text = Color(0xFFF0EEF6), muted = Color(0xFFA69DB5), faint = Color(0xFF60576E),
)

/**
 * One look, drawn entirely from its OWN palette: every swatch sits on that
 * theme's own canvas, in its own status colour, with its own type glyphs on.
 * Nothing here reads the active theme, so it stays honest behind the overlay.
 */
@Composable
private fun LookSwatch(theme: LpTheme, selected: Boolean, onClick: () -> Unit) {
    // Outer rounding of the swatch; the canvas and mock elements inside use smaller radii.
    val shape = RoundedCornerShape(14.dp)

    // clickable is given no interaction source and no indication, so taps show no ripple; the only
    // sign of selection is the border switching between LookColors.cyan and theme.line.
    Column(
        modifier = Modifier
            .clip(shape)
            .background(LookColors.card)
            .border(2.dp, if (selected) LookColors.cyan else theme.line, shape)
            .clickable(interactionSource = null, indication = null, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // the canvas the miniature UI sits on
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(theme.bg)
                .border(1.dp, theme.line, RoundedCornerShape(10.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // MOCK ASSET : a card on the canvas — edge, surface and a field
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(theme.surface)
                    .border(1.dp, theme.line, RoundedCornerShape(8.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The glyph is tinted with the theme's faint colour, standing in for a card's
                // leading icon.
                Icon(
                    imageVector = LpIcons.globe,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = theme.faint,
                )

                // A mock input field on surface2 inside the card's surface, showing how the two
                // surface levels contrast.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(theme.surface2)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                ) {
                    Text(text = "portal.example", color = theme.text, fontSize = 10.sp)
                }
            }

            // MOCK ASSET : the status dot + the matching chip
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // An 8dp dot in the theme's status colour; the chip beside it uses the same colour
                // for a matching pair.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(theme.status),
                )

                // The chip background is the status colour at 15% alpha, with full-strength status
                // text on top.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(theme.status.copy(alpha = 0.15f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                ) {
                    Text(text = "Running", color = theme.status, fontSize = 9.sp)
                }
            }

            // MOCK ASSET : the button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(theme.privacy)
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The button text colour is fixed rather than taken from the theme, while the fill
                // comes from theme.privacy.
                Text(text = "Open site", color = Color(0xFF06181B), fontSize = 10.sp)
            }
        }

        // Gap between the canvas and the caption below it.
        VSpace(10)

        // Name and description use LookColors rather than the theme, so they stay readable on the
        // fixed card whatever the theme's text colours are.
        Text(
            text = theme.name,
            color = LookColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        Text(
            text = theme.desc,
            color = LookColors.muted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

// --- The five looks, each deliberately different so the choice matters ---------

internal object T {
    /** The five starting points, in the order they're shown. */
    val all = listOf(Slate, Moss, Ember, Mono, Mist)

    /**
     * Returns the first look whose key matches, and falls back to Slate for a null or unknown key.
     * byKey("moss") gives Moss; byKey(null) gives Slate.
     */
    fun byKey(key: String?): LpTheme = all.firstOrNull { it.key == key } ?: Slate
}

/** Default — neutral, calm slate with blue. The safe, honest starting point. */
private val Slate = LpTheme(
    "slate", "Slate", "Calm, neutral, easy on the eyes all day.",
    bg = Color(0xFF101418), surface = Color(0xFF161B21), surface2 = Color(0xFF1D242B),
    line = Color(0xFF253038), text = Color(0xFFE6EAF0), muted = Color(0xFF95A0AD), faint = Color(0xFF616C79),
    status = Color(0xFF2E7DF6), warn = Color(0xFFC69306), danger = Color(0xFFED4756), privacy = Color(0xFF5E8BEA),
    density = 1f, radius = 14, iconDefault = LpGlyph.Filled, iconTypes = LpGlyph.Outlined
)

/** Phosphor green on near-black. Dense, technical, terminal-adjacent. */
private val Moss = LpTheme(
    "moss", "Moss", "Dark phosphor green. Dense, technical, dignified.",
    bg = Color(0xFF0B0F0C), surface = Color(0xFF121813), surface2 = Color(0xFF182019),
    line = Color(0xFF223024), text = Color(0xFFDEE7DD), muted = Color(0xFF8FA390), faint = Color(0xFF5D6E61),
    status = Color(0xFF4BB86C), warn = Color(0xFFC69306), danger = Color(0xFFED4756), privacy = Color(0xFF6FD09E),
    density = 0.82f, radius = 10, iconDefault = LpGlyph.Outlined, iconTypes = LpGlyph.Outlined
)

/** Warm embers on charcoal. Rounded, friendly, a gentler feel. */
private val Ember = LpTheme(
    "ember", "Ember", "Warm charcoal and amber. Rounded and gentle.",
    bg = Color(0xFF15110E), surface = Color(0xFF1C1612), surface2 = Color(0xFF251B16),
    line = Color(0xFF342A22), text = Color(0xFFF0E6DD), muted = Color(0xFFA59284), faint = Color(0xFF6D5F50),
    status = Color(0xFFC69306), warn = Color(0xFFC69306), danger = Color(0xFFED4756), privacy = Color(0xFFE07A52),
    density = 1.12f, radius = 18, iconDefault = LpGlyph.Filled, iconTypes = LpGlyph.Filled
)

/** Strict greyscale, tight corners. Maximum restraint, near-monochrome. */
internal val Mono = LpTheme(
    "mono", "Mono", "Greyscale and sharp. Maximum restraint.",
    bg = Color(0xFF0C0C0C), surface = Color(0xFF141414), surface2 = Color(0xFF1A1A1A),
    line = Color(0xFF262626), text = Color(0xFFE8E8E8), muted = Color(0xFF9B9B9B), faint = Color(0xFF636363),
    status = Color(0xFF4BB86C), warn = Color(0xFFC69306), danger = Color(0xFFED4756), privacy = Color(0xFFE0E0E0),
    density = 0.88f, radius = 6, iconDefault = LpGlyph.Outlined, iconTypes = LpGlyph.Outlined
)

/** Soft, pastel, airy on near-white. The only light option. */
private val Mist = LpTheme(
    "mist", "Mist", "Light, soft, spacious. The gentle alternative.",
    bg = Color(0xFFF2F5F7), surface = Color(0xFFFFFFFF), surface2 = Color(0xFFF8FAFB),
    line = Color(0xFFD8DEE3), text = Color(0xFF1A2229), muted = Color(0xFF5B6672), faint = Color(0xFF97A0AB),
    status = Color(0xFF178F5B), warn = Color(0xFFC69306), danger = Color(0xFFD8395A), privacy = Color(0xFF5A86C7),
    density = 1.2f, radius = 16, iconDefault = LpGlyph.Outlined, iconTypes = LpGlyph.Outlined
)

// --- First-Run: the Look wizard — pick your preset.
@Composable
fun LookPage(c: Controller, onContinue: () -> Unit) {
    // Content is capped at 520dp wide and centred, with 20dp side padding.
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon badge uses iconBoxFill with Lp.cyan, and the icon inside has the same tint.
        Box(Modifier.size(56.dp).iconBoxFill(Lp.cyan, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            Icon(LpIcons.appearance, null, Modifier.size(28.dp), tint = Lp.cyan)
        }
        VSpace(16)
        Text("Choose your look", color = Lp.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        VSpace(6)
        Text("Pick the colours you like. The whole app follows.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        VSpace(20)
        // Choices made in the grid are saved at once through the Controller; Continue below saves
        // nothing itself and only calls onContinue.
        PresetGrid(c)
        VSpace(14)
        // Points to Settings → Appearance, where the same choices can be changed later.
        Text("You can change this any time in Settings → Appearance.", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        VSpace(20)
        PrimaryButton("Continue", LpIcons.arrowRight, onContinue)
    }
}

// The card with the portal switch and its colour, blend and speed pickers.
@Composable
fun PortalCard(c: Controller) {
    // Settings are read once per composition; each control's callback passes this snapshot to
    // portalCardSet together with a transform of the single field it changes.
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
            // The switch's description states what it toggles, since the row's title text sits in
            // a separate Box.
            LpSwitch(s.portalShow, { v -> portalCardSet(c, s) { it.copy(portalShow = v) } }, contentDescription = "Show the portal on welcome and launch")
        }
        // The colour, blend and speed pickers are composed only while the portal is shown.
        if (s.portalShow) {
            VSpace(12)
            // "theme" follows the app theme and "custom" reveals the two swatch rows below.
            PickerRow(
                "Colours",
                "Colours",
                listOf(PickOption("theme", "Follow the theme", LpIcons.appearance), PickOption("custom", "Pick two", LpIcons.sliders)),
                s.portalColors,
            ) { v -> portalCardSet(c, s) { it.copy(portalColors = v) } }
            // The two rows write portalColor1 and portalColor2 independently, each as the swatch's
            // hex string.
            if (s.portalColors == "custom") {
                VSpace(8)
                SwatchRow("First", s.portalColor1) { hx -> portalCardSet(c, s) { it.copy(portalColor1 = hx) } }
                VSpace(6)
                SwatchRow("Second", s.portalColor2) { hx -> portalCardSet(c, s) { it.copy(portalColor2 = hx) } }
            }
            VSpace(8)
            // The empty-string option stands for following the theme, so a blank portalBlend
            // matches it.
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
            // The stored speed can be any float, so the picker shows the nearest step. For 4.2,
            // the distances are 2.7, 1.2 and 0.8, giving 5. For 2.25, there is a tie at 0.75, and
            // minByOrNull keeps the first, 1.5. Choosing an option writes that exact step.
            val speedSteps = listOf(1.5f, 3f, 5f)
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

/** One labelled row of colour swatches; tapping a swatch picks its hex. */
@Composable
private fun SwatchRow(label: String, chosen: String?, pick: (String) -> Unit) {
    // The label takes a fixed 60dp so the First and Second rows line up. Eight 22dp swatches with
    // 8dp gaps take 232dp, or 292dp with the label.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Lp.Ink.copy(alpha = 0.9f), fontSize = 13.sp, modifier = Modifier.width(60.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (hx in swatches) {
                // The case-insensitive equals on a nullable String returns false for a null
                // choice, so no swatch is marked until a colour is stored.
                val on = chosen.equals(hx, ignoreCase = true)
                // Each swatch is parsed again with a non-null assertion, and a chosen one gets a
                // 3dp white ring instead of the 1dp inset edge.
                Box(
                    modifier = Modifier.size(22.dp).clip(CircleShape)
                        .background(Palette.parseHex(hx)!!)
                        .border(if (on) 3.dp else 1.dp, if (on) Color.White else Skin.insetEdge, CircleShape)
                        .clickable(role = Role.RadioButton) { pick(hx) }
                        .semantics { selected = on },
                )
            }
        }
    }
}
