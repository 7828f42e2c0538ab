package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

// ==========================================================================
//  THEME UI — the First-Run Look wizard, plus an Appearance settings panel.
//  Each swatch IS a miniature of the whole UI (dark canvas, card, accent,
//  status colours, a field with a placeholder, a button), so you choose by
//  sight. Uses CONSTANT local colours, not the active theme, so the real UI
//  swapping out behind the wizard doesn't make the swatches chase themselves.
// ==========================================================================

private object LookColors {
    // what the overlay itself paints on the page it covers
    val dim = Color(0x99000000)
    /**
     * This is the swatch backing, constant for every look, so the only thing that changes between
     * swatches is the miniature inside it.
     */
    val card = Color(0xFF12161D)
    /**
     * This is the selection border colour. It is fixed, so the chosen swatch looks the same
     * whichever theme is active.
     */
    val cyan = Color(0xFF5DE0E6)

    // what's printed inside a swatch, sat on its canvas
    val ink = Color(0xFFE9EEF4)
    /**
     * This is used for the description under each swatch, on the constant card, not on the theme's
     * canvas.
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
    // The same shape is used for both clip and border, so the outline sits exactly on the clipped
    // corners. Two separate radii would leave a visible gap or overlap.
    val shape = RoundedCornerShape(14.dp)

    // Modifier order matters here. Clip comes before background so the fill takes the rounded
    // corners, and the border reuses the same shape. Padding comes last so the whole card, edges
    // included, is the click target.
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
                // The glyph is tinted with the theme's faintest ink, so the swatch also previews
                // how quiet secondary icons will look.
                Icon(
                    imageVector = LpIcons.globe,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = theme.faint,
                )

                // The field is painted in surface2 inside a surface card, so each swatch shows
                // that theme's step between the two surfaces.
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
                // The dot and the chip beside it use the same status colour, so the pair previews
                // how that colour reads both solid and tinted.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(theme.status),
                )

                // The chip is the status colour at 15% alpha over the canvas, with the label in
                // the full colour, so one theme field drives both. For Ember, status and warn are
                // the same amber, so its chip reads amber rather than green.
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
                // The label colour is fixed rather than taken from the theme, because the button
                // fill is the theme's accent. On Mono that fill is E0E0E0, and theme.text (E8E8E8)
                // would be almost invisible on it.
                Text(text = "Open site", color = Color(0xFF06181B), fontSize = 10.sp)
            }
        }

        VSpace(10)

        Text(
            text = theme.name,
            color = LookColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        // The description is drawn in the constant muted ink, not in the theme's own muted colour,
        // so it stays legible on the fixed card for light and dark looks alike.
        Text(
            text = theme.desc,
            color = LookColors.muted,
            fontSize = 11.sp,
            lineHeight = 15.sp,
        )
    }
}

// --- The five looks, each deliberately different so the choice matters ---------

private object T {
    /** The five starting points, in the order they're shown. */
    val all = listOf(Slate, Moss, Ember, Mono, Mist)

    /**
     * Any key not in the list falls back to Slate, and so does null, because every preset key is
     * non-null. A stored key that was renamed or removed therefore shows the default rather than
     * failing.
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
private val Mono = LpTheme(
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
    Column(
        modifier = Modifier.fillMaxWidth().widthIn(max = 520.dp).padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(56.dp).iconBoxFill(Lp.cyan, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
            Icon(LpIcons.appearance, null, Modifier.size(28.dp), tint = Lp.cyan)
        }
        VSpace(16)
        Text("Choose your look", color = Lp.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        VSpace(6)
        Text("Pick the colours you like. The whole app follows.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        VSpace(20)
        // Choosing a preset happens in this grid. The page itself only lays out the heading and
        // the Continue button around it.
        PresetGrid(c)
        VSpace(14)
        Text("You can change this any time in Settings → Appearance.", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        VSpace(20)
        PrimaryButton("Continue", LpIcons.arrowRight, onContinue)
    }
}
