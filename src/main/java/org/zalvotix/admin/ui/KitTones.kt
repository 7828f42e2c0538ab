package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** How a status card reads: its colour comes from [toneColor], its default icon from [icon]. */
enum class Tone(val icon: ImageVector) {
    GOOD(LpIcons.checkCircle),
    WARN(LpIcons.warn),
    BAD(LpIcons.alert),
    PLAIN(LpIcons.infoCircle),
    FINISH(LpIcons.arrowRight),
}

/** The tint family of a row's icon bubble; [toneTint] gives its colour. */
enum class TileTone { GREEN, BLUE, AMBER, ORANGE, PURPLE, RED }

/** The colour of a [TileTone] in the current look. */
fun toneTint(t: TileTone): Color = when (t) {
    TileTone.GREEN -> Lp.green
    TileTone.BLUE -> Lp.cyan
    TileTone.AMBER -> Lp.amber
    TileTone.ORANGE -> Lp.orange
    TileTone.PURPLE -> Lp.violet
    TileTone.RED -> Lp.red
}

/** The state mark at the end of a pulse tile. */
enum class TileMark { OK, INFO, LOOK, BAD, NONE }

/** What a setup row's tag means: something for you to do (orange) or done by itself (green). */
enum class TagKind { ACTION, AUTO }

/** Which glyph family a look draws its icons in. */
enum class LpGlyph { Outlined, Filled }

/**
 * One first-run "Look": its own colours, density and corner radius, and the glyph family for
 * default and type icons.
 */
data class LpTheme(
    val key: String,
    val name: String,
    val desc: String = "",
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val privacy: Color,
    val status: Color,
    val warn: Color,
    val danger: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val density: Float = 1f,
    val radius: Int = 14,
    val iconDefault: LpGlyph = LpGlyph.Filled,
    val iconTypes: LpGlyph = LpGlyph.Outlined,
)
