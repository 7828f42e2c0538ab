package org.zalvotix.admin.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.password
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.Controller

/** Maximum page width. */
val PageMax = 720.dp

/** Gap under the title row. */
val TitleGap = 8.dp

/** Whether the screen body is dressed as a menu section. */
val LocalSectionSwitcher = staticCompositionLocalOf { false }

/** True inside a row that carries an edit affordance. */
val LocalInEntry = compositionLocalOf { false }

/** True while a screen owns its own vertical spacing. */
val LocalGapsOwned = compositionLocalOf { false }

/** Server icons and colours, looked up by name. */
val serverIcons: List<Pair<String, ImageVector>>
    get() = listOf(
        "server" to LpIcons.server,
        "drive" to LpIcons.drive,
        "home" to LpIcons.home,
        "cloud" to LpIcons.cloud,
        "shield" to LpIcons.shield,
        "globe" to LpIcons.globe,
        "grid" to LpIcons.grid,
        "bolt" to LpIcons.bolt,
    )

/**
 * Being a getter, this builds a fresh list on every read, including each lookup.
 */
val serverColours: List<Pair<String, Color>>
    get() = listOf(
        "cyan" to Lp.cyan,
        "violet" to Lp.violet,
        "green" to Lp.green,
        "amber" to Lp.amber,
        "red" to Lp.red,
    )

/**
 * An unknown or empty name falls back to the server icon. If a name were listed twice, the first
 * entry would win.
 */
fun iconOf(name: String): ImageVector =
    serverIcons.firstOrNull { it.first == name }?.second ?: LpIcons.server
/**
 * An unknown name falls back to cyan, so colourOf("pink") gives Lp.cyan.
 */
fun colourOf(name: String): Color =
    serverColours.firstOrNull { it.first == name }?.second ?: Lp.cyan

/** The brand mark: the white portal mark on a gradient tile. */
@Composable
fun Logo(size: Int, corner: Float = size / 3.2f) {
    // Clipping comes before the background so the gradient takes the rounded shape. At size 40 the
    // default corner is 40 / 3.2 = 12.5dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(corner.dp))
            .background(Brush.linearGradient(listOf(Lp.cyan, Look.palette.second))),
        contentAlignment = Alignment.Center,
    ) {
        // The mark fills 72% of the tile, which is 28.8dp on a 40dp tile.
        Image(
            imageVector = portalMark(Color.White),
            contentDescription = Brand.name,
            modifier = Modifier.size((size * 0.72f).dp),
        )
    }
}

/** A small icon for the screen header, picked from the title. */
private fun headerIcon(title: String): ImageVector = when {
    // Branches are tried top to bottom and the first match wins, so a broad prefix higher up takes
    // titles that a narrower test lower down would also match. Any other title gets the server
    // icon.
    title.startsWith("Add a server") || title.startsWith("Add an OVH") -> LpIcons.plus
    title == "Settings" -> LpIcons.gear
    title.startsWith("Import") -> LpIcons.download
    title.startsWith("Network") -> LpIcons.shield
    title.startsWith("Notifications") -> LpIcons.bell
    // Any title containing "OVH" that the branches above did not take lands here, whatever its
    // prefix.
    title.startsWith("Hosting") || title.contains("OVH") -> LpIcons.cloud
    title.startsWith("Rename") || title.startsWith("Edit") -> LpIcons.edit
    title.startsWith("Buy a domain") || title == "Domain" -> LpIcons.globe
    title.startsWith("Your hosting") || title.startsWith("Get a new") -> LpIcons.cloud
    title == "Done" -> LpIcons.checkCircle
    title.startsWith("About") -> LpIcons.infoCircle
    title.startsWith("Vault") -> LpIcons.lock
    title == "SSH keys" || title == "Add a key" -> LpIcons.key
    title.startsWith("Safer") || title.startsWith("SSH over") -> LpIcons.shield
    title.startsWith("Address") -> LpIcons.globe
    title.startsWith("Devices") -> LpIcons.users
    title == "Setup" -> LpIcons.checkCircle
    title.startsWith("Activity") -> LpIcons.bell
    title.startsWith("Companies") -> LpIcons.cloud
    title.startsWith("Install") -> LpIcons.download
    title.startsWith("Pairing") -> LpIcons.link
    title.startsWith("Hosting company") -> LpIcons.cloud
    title.startsWith("Manual setup") -> LpIcons.keyboard
    title.startsWith("Domain company") -> LpIcons.globe
    else -> LpIcons.server
}

/**
 * The page title bar: an optional back button, an icon or server badge, the title with
 * an optional subtitle, the row actions and, below it, the server's section bar.
 */
@Composable
fun Header(
    title: String,
    sub: String?,
    onBack: (() -> Unit)?,
    icon: ImageVector? = null,
    onSubClick: (() -> Unit)? = null,
    /** Shows this server's icon in place of the glyph. */
    server: Server? = null,
    /** Replaces the auto-picked glyph. */
    mark: (@Composable () -> Unit)? = null,
    /** The server whose section bar is shown under the header; falls back to [server]. */
    sections: Server? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The skin is null when no brand skin is set, and then the row uses the plain padding.
    val skin = BrandSkin.current
    // The hero layout draws its own header.
    if (Layouts.hero) {
        // The hero header gets the section-bar server here, because the early return skips the
        // section bar drawn at the bottom of this column.
        HeroHeader(title, sub, onBack, onSubClick, sections ?: server, actions)
        return
    }
    Column(Modifier.fillMaxWidth()) {
    Row(
        Modifier.fillMaxWidth().then(
            // A skin with header artwork paints it behind the row.
            if (skin?.header != null)
                Modifier
                    .padding(start = 8.dp, top = 6.dp, end = 8.dp)
                    .skinArt(skin.header)
                    .padding(start = 8.dp, top = 6.dp, end = 4.dp,
                             bottom = 6.dp)
            else Modifier.padding(start = 16.dp, top = 12.dp,
                                  end = 12.dp, bottom = 6.dp)
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            val glass = RoundedCornerShape(12.dp)
            Box(
                // At least the minimum touch size.
                Modifier.size(minTouch.coerceAtLeast(40.dp)).iconBoxFill(Lp.cyan, glass)
                    .focusRing(glass)
                    .clickable(role = Role.Button,
                               onClickLabel = "Back", onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(LpIcons.arrowLeft, "Back", Modifier.size(20.dp), Lp.cyan)
            }
            Spacer(Modifier.width(12.dp))
        }
        // A server's own icon, else the caller's mark, else a glyph picked from the title.
        if (server != null) {
            // When a controller is available, the server icon is drawn with ServerIconDot. Without
            // one, it falls back to the plain ServerIcon.
            LocalController.current?.let { ctl ->
                ServerIconDot(ctl, server, 44.dp)
            } ?: ServerIcon(server, 44.dp)
        } else if (mark != null) {
            mark()
        } else {
            Box(Modifier.size(44.dp).iconBoxFill(Lp.cyan,
                    RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                Icon(icon ?: headerIcon(title), null, Modifier.size(22.dp),
                    tint = chipInk(Lp.cyan, Look.palette))
            }
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the title column all the width left over, which keeps the actions and the
        // info button at the end of the row.
        Column(Modifier.weight(1f)) {
            // When the font is scaled up, the title may wrap to a second line.
            val bigFont = LocalDensity.current.fontScale > 1.15f
            // Title size in sp, shrunk by onTextLayout while it does not fit.
            var tSize by remember(title) { mutableStateOf(24f) }
            // Two or more accent colours tint the skin's title.
            val skinTitle = skin?.titleAccent.orEmpty()
            // The title starts at 24sp and shrinks by 5% after each layout that still overflows,
            // so 24 becomes 22.8, then 21.66, and so on until it fits on one line. This shrinking
            // only happens in single-line mode. With a large font scale the title wraps to two
            // lines and ellipsizes instead. The size resets whenever the title changes.
            Text(
                text = if (skinTitle.size >= 2)
                    accentTitle(title, skinTitle) else AnnotatedString(title),
                modifier = Modifier.semantics { heading() },
                fontSize = tSize.sp,
                lineHeight = (tSize + 4f).sp,
                fontWeight = FontWeight.Bold, color = Lp.ink,
                fontFamily = skinTitleFont(),
                maxLines = if (bigFont) 2 else 1, softWrap = bigFont,
                overflow = TextOverflow.Ellipsis,
                onTextLayout = {
                    if (!bigFont && it.hasVisualOverflow) tSize *= 0.95f
                },
            )
            // The subtitle is clickable only when onSubClick is given. The clip rounds the click
            // highlight to 6dp corners.
            sub?.let {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = it, style = MaterialTheme.typography.bodySmall,
                    color = Lp.muted, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = if (onSubClick != null)
                        Modifier.clip(RoundedCornerShape(6.dp)).clickable(
                            role = Role.Button,
                            onClickLabel = "Show the details",
                            onClick = onSubClick
                        )
                    else
                        Modifier
                )
            }
        }
        actions()
        // The (i) is shown only when the page has something to say.
        if (org.zalvotix.admin.ui.PageInfo.texts.isNotEmpty())
            // All page info texts go into one dialog, separated by a blank line.
            InfoButton(title, org.zalvotix.admin.ui.PageInfo.texts.joinToString("\n\n"))
    }
    (sections ?: server)?.let { s ->
        LocalController.current?.let { ctl -> ServerSectionBar(ctl, s) }
    }
    } // root column
}

/** The page header card: an optional back button, an auto-sized title (one line, two under a large
 *  system font), an optional muted subtitle of at most two lines, the trailing `actions` and the page
 *  info button, followed by the server's section bar when `sections` is given. */
@Composable
private fun HeroHeader(title: String, sub: String?, onBack: (() -> Unit)?, onSubClick: (() -> Unit)?, sections: Server?, actions: @Composable RowScope.() -> Unit) {
    val k = BrandSkin.current
    //the header is a glass card unless the skin supplies its own header art
    val glass = RoundedCornerShape(12.dp)
    Column(Modifier.fillMaxWidth()) {
        // The first padding sits outside the card background as the page margin. The padding after
        // the background insets the content inside the card.
        Row(Modifier.fillMaxWidth().padding(start = Spacing.pagePadding, end = Spacing.pagePadding, top = 8.dp, bottom = 4.dp)
            .then(if (k?.header != null) Modifier.skinArt(k.header) else Modifier.glass(Skin.card))
            .padding(start = 18.dp, top = 16.dp, end = 12.dp, bottom = 16.dp), verticalAlignment = Alignment.Top) {
            if (onBack != null) {
                // The back button is never smaller than minTouch, even when that exceeds 40dp.
                Box(Modifier.size(maxOf(40.dp, minTouch)).iconBoxFill(Lp.cyan, glass).focusRing(glass)
                    .clickable(onClickLabel = "Back", role = Role.Button, onClick = onBack), contentAlignment = Alignment.Center) {
                    Icon(LpIcons.arrowLeft, "Back", Modifier.size(20.dp), tint = Lp.cyan)
                }
                Spacer(Modifier.width(14.dp))
            }
            Column(Modifier.weight(1f)) {
                // A font scale of exactly 1.15 still counts as normal and uses the shrink-to-fit
                // single line.
                val large = LocalDensity.current.fontScale > 1.15f
                //title font size, shrunk on overflow; starts again at 30sp when the title changes
                var titleSize by remember(title) { mutableStateOf(30f) }
                //skins with a title accent colour part of the title; otherwise it is plain `ink`
                val accentWord = k?.titleAccent ?: listOf()
                // An accent list with fewer than two entries leaves the title unaccented.
                val titleText = if (accentWord.size >= 2) accentTitle(title, accentWord, 1) else AnnotatedString(title)
                // Each layout that still overflows shrinks the title by a tenth and recomposes, so
                // 30sp goes to 27, then 24.3, until it fits on one line. With a large font scale
                // the size stays put and the title wraps to two lines with an ellipsis.
                Text(titleText, color = Lp.ink, fontSize = titleSize.sp, lineHeight = (titleSize + 6f).sp, fontWeight = FontWeight.Bold, fontFamily = skinTitleFont(),
                    maxLines = if (large) 2 else 1, overflow = TextOverflow.Ellipsis, softWrap = large,
                    modifier = Modifier.semantics { heading() },
                    onTextLayout = { if (!large && it.hasVisualOverflow) titleSize *= 0.9f })
                //the subtitle wraps to at most two lines; with onSubClick it becomes a clickable
                //"details" link.
                if (sub != null) {
                    Spacer(Modifier.height(4.dp))
                    // Clipping before clickable keeps the press ripple inside the rounded corners.
                    // Without onSubClick the subtitle is plain text.
                    val subBody = Modifier.let { if (onSubClick != null) it.clip(RoundedCornerShape(6.dp)).clickable(onClickLabel = "Show the details", role = Role.Button, onClick = onSubClick) else it }
                    androidx.compose.material3.Text(sub, modifier = subBody, color = Lp.muted, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Light, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The page's actions come first, so the info button always sits at the far end.
                actions()
                //the info button only appears when the page registered info texts
                if (PageInfo.texts.isNotEmpty()) { InfoButton(title, PageInfo.texts.joinToString("\n\n")) }
            }
        }
        //the section bar right under the header, shown when `sections` and a controller are present
        if (sections != null) {
            // With no controller, the section bar is skipped even when `sections` is given.
            val nav = LocalController.current
            if (nav != null) ServerSectionBar(nav, sections)
        }
    }
}

// ---------------------------------------------------------------------------
// Controls and small helpers
// ---------------------------------------------------------------------------

/**
 * Lays its content out in wrapping rows (a [FlowRow]) on a rounded, dimmed tray, so chips wrap onto
 * further lines instead of running off the edge. Content need not be chips.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipTray(
    modifier: Modifier = Modifier,
    vertical: Dp = 7.dp,
    content: @Composable FlowRowScope.() -> Unit,
) {
    // The caller's modifier is applied first, so its padding lands outside the tray. The inner
    // padding comes after clip and background, so it insets the content within the tinted shape.
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Look.palette.dim)
            .padding(horizontal = 8.dp, vertical = vertical),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/**
 * A compact severity → colour rank: 0 = the most pressing (red), then 1 = amber/orange (needs
 * attention), 2 = a healthy/active end (green/cyan), then 3 = anything else.
 */
fun chipRank(tint: Color): Int = when (tint) {
    // Matching is by colour value, so any tint not exactly equal to one of these (a tinted or
    // alpha-changed variant, say) falls through to rank 3.
    Lp.red                  -> 0
    Lp.amber, Lp.orange     -> 1
    // Green and cyan share a rank, so byChipColour keeps them in their input order rather than
    // grouping them.
    Lp.green, Lp.cyan       -> 2
    else                    -> 3
}

/**
 * Order a section's items by their `tint` colour, so chips lay out by severity — most pressing first,
 * with healthy ends after them and everything else at the back. Stable, so same-rank items keep their
 * original order.
 */
fun <T> List<T>.byChipColour(tint: (T) -> Color): List<T> =
    sortedWith(compareBy { chipRank(tint(it)) })

// Places the content in a full-size box and a padded, top-start aligned column.
@Composable
fun Page(wide: Boolean = false, max: Dp = PageMax, content: @Composable ColumnScope.() -> Unit) {
    // TopCenter keeps a column narrower than the page centred horizontally and pinned to the top.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Unless `wide`, the column is capped at `max`; the end padding is the scrollbar width
        // plus 4dp, less 16dp, and never negative.
        val base = if (wide) Modifier else Modifier.widthIn(max = max)
        // widthIn comes first so fillMaxSize stops at `max`. Example: a 12dp scrollbar gives 0dp
        // end padding (clamped from -4dp); 20dp gives 8dp.
        Column(base.fillMaxSize().padding(end = (ScrollbarWidth + 4.dp - 16.dp).coerceAtLeast(0.dp)),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
    }
}

// ── Text field ───────────────────────────────────────────────────────────────

/**
 * Branded text field with support for masking, show-toggle, error,
 * placeholder, leading icon, and trailing slot.
 *
 * Without [format] the caller's [value] is shown as-is and edits go straight
 * to [onChange].
 *
 * With [format] the field keeps its own `TextFieldValue` (the text and the
 * caret position), which the caller's [value] replaces whenever the two
 * differ. On each keystroke the text is run through [format]; the caret is
 * placed after the formatted form of the text that was before it, and the
 * formatted text is reported via [onChange].
 */
@Composable
fun LpField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    placeholder: String = "",
    singleLine: Boolean = true,
    minLines: Int = 1,
    allowShow: Boolean = true,
    error: String? = null,
    autofill: AutofillKind? = null,
    leading: ImageVector? = null,
    trailing: (@Composable () -> Unit)? = null,
    format: ((String) -> String)? = null,
    /** Optional display-only transformation (e.g. grouping digits).
     *  The underlying [value] stays raw; only the rendering changes.
     *  Ignored while [secret] masks the field. */
    grouped: VisualTransformation = VisualTransformation.None,
) {
    // Reveal state for secret fields. It starts masked and is kept across recompositions.
    var shown by remember { mutableStateOf(false) }

    Column(modifier = modifier.fillMaxWidth()) {
        // A blank label drops both the label text and its spacer.
        if (label.isNotBlank()) {
            Text(
                label, color = Lp.ink.copy(alpha = 0.9f),
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
        }
        // An empty placeholder passes no slot at all, rather than an empty Text.
        val ph: (@Composable () -> Unit)? = if (placeholder.isNotEmpty()) {
            { Text(placeholder, color = Lp.muted) }
        } else null
        // Once revealed, a secret field is drawn with grouped like any other field.
        val transform: VisualTransformation = when {
            secret && !shown -> PasswordVisualTransformation()
            // No mask → the caller's display-only [grouped] transformation.
            else -> grouped
        }
        val lead: (@Composable () -> Unit)? = if (leading != null) {
            { Icon(leading, contentDescription = null, modifier = Modifier.size(20.dp), tint = Lp.cyan) }
        } else null
        // For a secret field that can be revealed, the show toggle takes the trailing slot and
        // trailing is not shown.
        val trail: (@Composable () -> Unit)? = if (secret && allowShow) {
            { ShowPasswordToggle(shown) { shown = !shown } }
        } else trailing
        val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Lp.ink,
            unfocusedTextColor = Lp.ink,
            errorTextColor = Lp.ink,
            focusedContainerColor = Skin.field,
            unfocusedContainerColor = Skin.field,
            errorContainerColor = Skin.field,
            cursorColor = Lp.cyan,
            errorCursorColor = Lp.red,
            focusedBorderColor = Lp.cyan,
            unfocusedBorderColor = Skin.fieldEdge,
            errorBorderColor = Lp.red,
            focusedPlaceholderColor = Lp.muted,
            unfocusedPlaceholderColor = Lp.muted,
        )
        // Text filled in by autofill goes through [format] when one is set.
        val rawOnChange: (String) -> Unit = if (format != null) {
            { filled -> onChange(format(filled)) }
        } else onChange
        // Secret fields carry password semantics.
        val base = if (secret) {
            Modifier.semantics { password() }
        } else Modifier
        val withAf = if (autofill != null) base.autofillAs(autofill, rawOnChange) else base
        // Names the field after its label for accessibility services.
        val finalModifier = withAf
            .semantics {
                contentDescription = label
            }
            .fillMaxWidth()

        if (format == null) {
            // Plain model: the caller's string is shown as-is.
            OutlinedTextField(
                value = value,
                onValueChange = onChange,
                modifier = finalModifier,
                placeholder = ph,
                leadingIcon = lead,
                trailingIcon = trail,
                isError = error != null,
                visualTransformation = transform,
                singleLine = singleLine,
                minLines = minLines,
                shape = Skin.input,
                colors = colors,
            )
        } else {
            // Formatted model: the field holds its own TextFieldValue so the
            // caret survives reformatting; the caller's [value] wins whenever it
            // differs from the held text.
            val lpFieldStable = remember {
                // Remembered without keys, so this starting value is read only on first
                // composition. Later changes to value are picked up by the comparison below.
                mutableStateOf(
                    TextFieldValue(value, TextRange(value.length))
                )
            }
            // The held value is used only while its text matches the caller's value. Otherwise the
            // caller's text is shown with the caret at its end, and the held selection is dropped.
            val formattedValue = if (lpFieldStable.value.text == value) {
                lpFieldStable.value
            } else TextFieldValue(value, TextRange(value.length))
            OutlinedTextField(
                value = formattedValue,
                onValueChange = heldChange(formattedValue, format, value, onChange, lpFieldStable),
                modifier = finalModifier,
                placeholder = ph,
                leadingIcon = lead,
                trailingIcon = trail,
                isError = error != null,
                visualTransformation = transform,
                singleLine = singleLine,
                minLines = minLines,
                shape = Skin.input,
                colors = colors,
            )
        }
        if (error != null) {
            Spacer(Modifier.height(4.dp))
            Text(error, color = Lp.red, fontSize = 12.sp)
        }
    }
}

/** Status dot: online on, offline/err off, warn/idle warn. */
@Composable
fun Dot(status: String, modifier: Modifier = Modifier) {
    // Any unrecognised status falls through to the online colour rather than failing.
    val c = when (status) {
        "online" -> Lp.green
        "offline", "err" -> Lp.faint
        "warn", "idle" -> Lp.amber
        else -> Lp.green
    }
    Box(modifier.size(8.dp).clip(CircleShape).background(c))
}

/** Leading icon row in entry box. Text ink, sub faint, both bodySmall. */
@Composable fun IconRow(icon: ImageVector, tint: Color, text: String, sub: String? = null, server: Server? = null) {
    // Outside an EntryBox the row wraps itself and recurses once; the inner call sees LocalInEntry
    // true, so it draws the row instead of wrapping again.
    if (!LocalInEntry.current) {
        EntryBox { IconRow(icon, tint, text, sub, server) }
        return
    }
    Row(verticalAlignment = Alignment.Top) {
        // A given server replaces the icon, so icon and tint are then ignored.
        if (server != null) ServerIcon(server, 28.dp)
        else Icon(icon, null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Spacer(Modifier.width(10.dp))
        Column {
            Text(text, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
            if (sub != null) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * An inset, grouped panel: a full-width inset-glass well that stacks its
 * content in a column with 8dp spacing.
 */
@Composable
fun InsetPanel(
    content: @Composable ColumnScope.() -> Unit,
) {
    // insetGlass comes before padding, so it covers the full width including the 14dp by 12dp
    // inset, not just the content.
    Column(
        Modifier
            .fillMaxWidth()
            .insetGlass()
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Content inside the panel is marked as being inside an entry.
        CompositionLocalProvider(LocalInEntry provides true) {
            content()
        }
    }
}

/**
 * Lay out items in a responsive grid: a single stacked column when the container is
 * narrower than 440dp, otherwise rows via `PillRows`.
 */
@Composable
fun PillGrid(items: List<@Composable (Modifier) -> Unit>) {
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // Strict less-than: at exactly 440dp the grid switches to PillRows. Stacked items each get
        // fillMaxWidth so they span the column.
        if (maxWidth < 440.dp) Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { items.forEach { it(Modifier.fillMaxWidth()) } }
        else PillRows(items)
    }
}

@Composable
fun SectionHeader(title: String, trailing: @Composable () -> Unit = {}) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title takes all leftover width, which pushes the trailing content to the end edge.
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
        trailing()
    }
}

data class ChipOption(val label: String, val value: String)

// Lays out the items in rows of two; a lone item in a row takes the full width.
@Composable
private fun PillRows(items: List<@Composable (Modifier) -> Unit>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // An odd count leaves a one-item final chunk, and an empty list draws no rows.
        items.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { item ->
                    val m = if (row.size == 1) Modifier.fillMaxWidth()
                    else Modifier.weight(1f)
                    // Each item must apply the given modifier, or the row split is lost.
                    item(m)
                }
            }
        }
    }
}

/**
 * This returns a deferred composable rather than drawing, so PillRows can pass each pill a
 * modifier that depends on its row.
 */
fun Pill(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    style: PillStyle = PillStyle.OUTLINED
): @Composable (Modifier) -> Unit = { m ->
    PillButton(text = text, icon = icon, onClick = onClick, modifier = m, style = style)
}

// A dialog with a title, a scrollable body and a row of cancel and confirm actions.
@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: @Composable () -> Unit,
    showCancel: Boolean = true,
    icon: ImageVector = LpIcons.infoCircle,
    text: @Composable () -> Unit,
) = LookDialog(onDismiss) {
    // widthIn comes before fillMaxWidth, so the dialog fills narrow screens but stops growing at
    // 520dp.
    Column(
        Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .glass(RoundedCornerShape(22.dp))
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(36.dp)
                    .iconBoxFill(Lp.cyan, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // No content description, since the title beside it carries the meaning.
                Icon(
                    icon,
                    null,
                    Modifier.size(18.dp),
                    tint = chipInk(Lp.cyan, Look.palette),
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) limits the title to the width left after the icon, so a long title wraps,
            // up to four lines, instead of overflowing the row.
            Text(
                title,
                color = Lp.ink,
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                lineHeight = 24.sp,
                maxLines = 4,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
        }
        Spacer(Modifier.height(14.dp))
        // The body scrolls. weight(1f, fill = false) caps its height so a
        // tall body can't push the action buttons off screen.
        Box(Modifier.weight(1f, fill = false)) {
            ScrollBox { text() }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // propagateMinConstraints hands the weighted width down as a minimum, so each button
            // stretches to an equal half of the row.
            if (showCancel) Box(Modifier.weight(1f), propagateMinConstraints = true) {
                PillButton(
                    "Cancel",
                    LpIcons.x,
                    onDismiss,
                    style = PillStyle.OUTLINED,
                )
            }
            // Confirm is always shown; with showCancel false it holds the only weight and spans
            // the full row.
            Box(Modifier.weight(1f), propagateMinConstraints = true) { confirm() }
        }
    }
}

/** A confirmation dialog: title, a body line, and a single danger confirm action. */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    action: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    LpDialog(
        title = title,
        onDismiss = onDismiss,
        confirm = { PillButton(action, null, onConfirm, style = PillStyle.DANGER) },
    ) { Facts(body) }
}

/** A tappable card row: a cyan icon badge, a title with a subtitle, and a trailing arrow. */
@Composable
fun NavCard(
    icon: ImageVector,
    title: String,
    sub: String,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the press ripple inside the card's rounded shape; swapping
    // the order would let it spill past the corners.
    LpCard(Modifier.clip(Skin.card).clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column all leftover width, so long titles wrap instead of
            // pushing the arrow off the row.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(TitleGap))
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // The arrow is decorative, so screen readers skip it and read only the title and
            // subtitle.
            Icon(LpIcons.arrowRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

private val CardTitleGap = 2.dp

/**
 * Card heading: an icon badge followed by the title (and an optional subtitle line).
 *
 * A long instructional [sub]title is tucked behind an info button instead of being shown as a
 * line; a short detail line stays visible.
 *
 * Pass [server] to render that server's logo badge instead of [icon].
 */
@Composable
fun CardTitle(
    icon: ImageVector,
    title: String,
    sub: String? = null,
    server: Server? = null,
    // An optional trailing action that REPLACES the default info button derived from [sub].
    info: (@Composable () -> Unit)? = null,
) {
    // Flat cards drop the icon and title entirely. [sub] is shown as-is without the prose check,
    // and no info button is derived from it.
    if (LocalFlatCards.current) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f, fill = true)) {
                if (sub != null) Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            CompositionLocalProvider(LocalCompactButtons provides true) { info?.invoke() }
        }
        return
    }
    // A prose sentence in the "sub" slot is an info-button explanation, not a status line: "prose"
    // means > 24 chars, no digit, no "·" separator and no ellipsis. Anything that carries a fact
    // stays visible.
    val explaining = sub != null && sub.length > 24 && sub.none { it.isDigit() } &&
        '·' !in sub && !sub.endsWith("…")
    // Examples: "Tap a server to open its settings" is prose and goes behind the info button. "3
    // servers · 2 online" stays visible.
    val shownSub = if (explaining) null else sub
    // The icon/title Row and the action are laid out separately: the Row takes the width the
    // actions leave, the actions follow it, all top-aligned.
    val policy = remember {
        MeasurePolicy { measurables, constraints ->
            val loose = constraints.copy(minWidth = 0, minHeight = 0)
            // Every node after the first is a trailing action. Actions are measured first so the
            // title row gets only the width they leave.
            val actions = measurables.drop(1).map { it.measure(loose) }
            val actionsWidth = actions.sumOf { it.width }
            val titleMaxWidth =
                if (constraints.hasBoundedWidth) (constraints.maxWidth - actionsWidth).coerceAtLeast(0)
                else constraints.maxWidth
            val titleRow = measurables.first().measure(loose.copy(maxWidth = titleMaxWidth))
            val layoutWidth = constraints.constrainWidth(titleRow.width + actionsWidth)
            val layoutHeight = constraints.constrainHeight(
                maxOf(titleRow.height, actions.maxOfOrNull { it.height } ?: 0)
            )
            layout(layoutWidth, layoutHeight) {
                titleRow.placeRelative(0, 0)
                // Actions start where the title row ends, left to right.
                var x = titleRow.width
                actions.forEach {
                    it.placeRelative(x, 0)
                    x += it.width
                }
            }
        }
    }
    Layout(content = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (server != null) ServerIcon(server, 40.dp)
            else IconBadge(icon, Lp.Cyan, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This is a heading; mark its text node as one for screen readers.
                Text(
                    title,
                    Modifier.semantics { heading() },
                    style = MaterialTheme.typography.titleMedium,
                )
                if (shownSub != null) {
                    Spacer(Modifier.height(CardTitleGap))
                    Text(shownSub, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The trailing action, drawn as compact buttons.
        CompositionLocalProvider(LocalCompactButtons provides true) {
            // When [info] is null and the sub is not prose, nothing is emitted here, so the layout
            // has no actions.
            if (info != null) info()
            else if (explaining) InfoButton(title, sub!!)
        }
    }, measurePolicy = policy)
}

// ----- Shared scaffolding -----

/**
 * Draws a section's title card, or only its actions when the shell already shows the title.
 */
@Composable
fun SectionHeader(
    icon: ImageVector,
    title: String,
    sub: String,
    info: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    if (LocalSectionSwitcher.current) {
        if (actions != null) LpCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer pushes actions and the info button to the right edge.
                Spacer(Modifier.weight(1f))
                actions()
                if (info != null) InfoButton(title, info)
            }
        } else if (info != null) {
            // Without actions nothing is drawn; the info text only drives an effect keyed on it.
            DisposableEffect(info) { registerInfo(info) }
        }
        return
    }
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 44.dp)
            Spacer(Modifier.width(14.dp))
            // Takes the leftover width, so long titles wrap instead of pushing the actions off.
            Column(Modifier.weight(1f)) {
                // Marked as a heading so accessibility services can navigate by it.
                Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.semantics { heading() })
                Spacer(Modifier.height(TitleGap))
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // Actions run in this Row's scope, so they can use weight and alignment.
            actions?.invoke(this)
            if (info != null) InfoButton(title, info)
        }
    }
}

/**
 * An entry: a full-width, glass-inset box for a list row or a form view.
 *
 * Before it goes a top gap: [Dim.headerGap] when it is the [first] entry, else [Dim.rowGap].
 * No gap is added when [gap] is false or an enclosing layout owns the gaps (see
 * [LocalGapsOwned]). The content sees [LocalInEntry] as true.
 */
@Composable
fun EntryBox(
    first: Boolean = false,
    modifier: Modifier = Modifier,
    gap: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val gapTop = if (gap && !LocalGapsOwned.current) {
        if (first) Dim.headerGap else Dim.rowGap
    } else {
        // Padding of zero keeps the same Box and Column structure whether or not a gap is drawn.
        0.dp
    }
    // The gap is padding on the outer Box, not on the caller's modifier, so the glass inset and
    // any background the caller adds cover only the Column and never reach into the gap.
    Box(modifier = Modifier.fillMaxWidth().padding(top = gapTop)) {
        Column(
            modifier = modifier.fillMaxWidth().insetGlass().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // Only the content sees LocalInEntry as true; EntryBox itself reads LocalGapsOwned
            // from the enclosing scope.
            CompositionLocalProvider(LocalInEntry provides true) { content() }
        }
    }
}

/**
 * A row in a list of similar entries, set in an [EntryBox]: the [icon] (or the app's logo),
 * the free-form [lines] and an optional [chip]; pass null for no chip.
 */
@Composable
fun ListRowItem(
    icon: ImageVector,
    tint: Color,
    first: Boolean,
    chip: (@Composable () -> Unit)? = null,
    appId: String? = null,
    // With an appId that has an icon on the server, the app's logo is drawn; else the icon.
    serverId: String? = null,
    server: Server? = null,
    lines: @Composable ColumnScope.() -> Unit,
) {
    EntryBox(first = first) {
        // hasAppIcon is called only when appId is non-null; with a null appId the plain icon is
        // drawn.
        val logo = appId != null && hasAppIcon(serverId, appId)
        RowLayout(
            logo,
            false,
            { ListRowItemContent(server, logo, serverId, appId, icon, tint) },
            lines,
            chip,
        )
    }
}

/**
 * The leading mark of a [ListRowItem]: the app's logo when [logo] is set, else [server]'s badge
 * when one is given, else [icon] on a [tint] badge.
 */
@Composable
private fun ListRowItemContent(server: Server?, logo: Boolean, serverId: String?, appId: String?, icon: ImageVector, tint: Color) {
    val plain: @Composable () -> Unit = { if (server != null) ServerIcon(server, 36.dp) else IconBadge(icon, tint, 36.dp) }
    if (logo && appId != null) ServerAppIcon(serverId, appId, 36.dp, plain) else plain()
}

// Lays out an icon slot, a column of text lines and an optional chip; the chip sits at the
// end of the row or, when the text would get too narrow, below it.
@Composable
internal fun RowLayout(
    hasLogo: Boolean,
    center: Boolean,
    icon: @Composable () -> Unit,
    lines: @Composable ColumnScope.() -> Unit,
    chip: (@Composable () -> Unit)?,
) {
    Layout(
        content = {
            Box(contentAlignment = Alignment.TopStart, propagateMinConstraints = false) { icon() }
            // Its height is its lines' own, so a line given weight(1f) gets that room, not none.
            Column(Modifier.height(IntrinsicSize.Min), Arrangement.spacedBy(4.dp), Alignment.Start) { lines() }
            if (chip != null) Box(propagateMinConstraints = true) {
                CompositionLocalProvider(LocalCompactButtons provides true) { chip() }
            }
        }, measurePolicy = remember(hasLogo, center) { MeasurePolicy { measurables, constraints ->
            val gapPx = 12.dp.roundToPx()
            // Unbounded constraints let the icon keep its own size whatever the row width.
            val iconPlaceable = measurables[0].measure(Constraints())
            // The chip is the third child only when chip is non-null, so this is null without a
            // chip.
            val chipMeasurable = measurables.getOrNull(2)
            val chipW = chipMeasurable?.maxIntrinsicWidth(Int.MAX_VALUE) ?: 0
            // A chip no wider than 48dp never moves below the text.
            val iconOnly = chipW <= 48.dp.roundToPx()
            // Text room left beside a side-by-side chip, e.g. 360 - 40 icon - 12 - 100 chip - 12 =
            // 196px at 1x density.
            val freePx = constraints.maxWidth - iconPlaceable.width - gapPx - chipW - gapPx
            // Stack the chip below when the text would get narrower than its own width or 150dp
            val stackChip = measurables.size > 2 && !iconOnly && freePx < minOf(
                measurables[1].maxIntrinsicWidth(Int.MAX_VALUE), 150.dp.roundToPx())
            // A stacked chip gets exactly the full width; its Box passes that minimum on to the
            // chip.
            val chipPlaceable = chipMeasurable?.measure(if (stackChip) Constraints(
                minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth)
            else Constraints(maxWidth = (constraints.maxWidth - iconPlaceable.width - gapPx * 2).coerceAtLeast(0)))
            // Uses the chip's measured width, which can differ from its intrinsic width.
            val textW = (constraints.maxWidth - iconPlaceable.width - gapPx - (if (chipPlaceable != null && !stackChip) chipPlaceable.width + gapPx else 0)).coerceAtLeast(0)
            val textPlaceable = measurables[1].measure(Constraints(maxWidth = textW))
            val topPadPx = when { center -> 0; hasLogo -> 0; else -> 2.dp.roundToPx() }
            val rowHeight = maxOf(iconPlaceable.height + topPadPx,
                maxOf(textPlaceable.height, if (stackChip) 0 else chipPlaceable?.height ?: 0))
            // stackChip is only true when a chip exists, so chipPlaceable is non-null here.
            val totalHeight = rowHeight + (if (stackChip) 8.dp.roundToPx() + chipPlaceable!!.height else 0)
            layout(constraints.maxWidth, totalHeight) {
                // placeRelative mirrors these x offsets in right-to-left layouts.
                iconPlaceable.placeRelative(0, if (center) (rowHeight - iconPlaceable.height) / 2 else topPadPx)
                textPlaceable.placeRelative(iconPlaceable.width + gapPx, if (center) (rowHeight - textPlaceable.height) / 2 else 0)
                chipPlaceable?.let { if (stackChip) it.placeRelative(0, rowHeight + 8.dp.roundToPx())
                else it.placeRelative(constraints.maxWidth - it.width, (rowHeight - it.height) / 2) }
            }
        } })
}

// Draws a tinted icon, a title and a detail line inside an optionally clickable glass strip,
// with an optional trailing action slot.
@Composable
fun StripRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    detail: String,
    onClick: (() -> Unit)? = null,
    action: @Composable (() -> Unit)? = null,
) {
    // The click handler is added only when onClick is given, so rows without one get no button
    // role or ripple. It sits outside the padding, so the whole strip is the touch target.
    val rowMod = Modifier
        .fillMaxWidth()
        .insetGlass()
        .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
    // The 52dp minimum is measured before the 4dp vertical padding, so it counts as total row
    // height, leaving content at least 44dp.
    Box(
        // A minimum height rather than a fixed one, so wrapped lines can grow the row.
        rowMod
            .heightIn(min = 52.dp)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        RowLayout(
            false,
            true,
            { Icon(icon, null, Modifier.size(18.dp), tint = tint) },
            {
                // Together with the box's 4dp, this leaves 10dp above and below wrapped text.
                Column(Modifier.padding(vertical = 6.dp), Arrangement.Top, Alignment.Start) {
                    Text(title, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
                    Text(detail, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            },
            action,
        )
    }
}

/**
 * A key fingerprint as a monospace block sized to fit the available width.
 * An optional "ALGO:" prefix and a trailing "(kind)" are split from the hash
 * and shown together as a small label above it.
 */
@Composable
fun FingerprintText(fp: String, color: Color = Lp.ink) {
    // Optional algorithm prefix, then the hash, then an optional kind.
    val ci = fp.indexOf(':')
    // A blank prefix, or one over 8 characters, is not taken as an algorithm, so the whole string
    // stays as the body.
    val algo = fp.substring(0, if (ci < 0) 0 else ci).takeIf { it.isNotBlank() && it.length <= 8 }
    val body = if (algo != null) fp.substring(ci + 1) else fp
    val sp = body.indexOf(' ')
    val hash = if (sp < 0) body else body.substring(0, sp)
    val paren = body.substring(if (sp < 0) body.length else sp + 1).trim()
    val kind = paren.trim('(', ')').takeIf { it.isNotBlank() }

    val meta = listOfNotNull(algo, kind).joinToString(" \u00b7 ")
    if (meta.isNotBlank()) {
        Text(meta, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
    // One char minimum avoids dividing by zero. For example, 320dp over 40 chars gives 13.1,
    // clamped to 11, and over 64 chars gives 8.2, raised to 8.5.
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // ~0.6em per monospace char: size the font so the hash fits the width.
        val size = (maxWidth.value / (hash.length.coerceAtLeast(1) * 0.61f)).coerceIn(8.5f, 11f)
        // At the 8.5 floor a long hash can still overflow, so it may wrap once.
        Text(
            hash,
            style = MaterialTheme.typography.bodySmall.copy(
                color = color,
                fontFamily = FontFamily.Monospace,
                fontSize = size.sp,
            ),
            maxLines = 2,
        )
    }
}

/**
 * Shows an icon beside a shortened brief of the text, with extra content underneath; with no extra
 * content it draws nothing.
 */
@Composable
fun IntroCard(
    icon: ImageVector,
    text: String,
    extra: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Without extra content no card is drawn here; only an effect keyed on the text runs.
    if (extra == null) {
        DisposableEffect(text) { onDispose { } }
        return
    }
    LpCard {
        // Align the icon to the top when extra content is stacked below the blurb; keep
        // it vertically centered for a plain one-sentence brief.
        Row(verticalAlignment = if (extra != null) Alignment.Top else Alignment.CenterVertically) {
            // An 18dp icon centered in a 34dp box leaves 8dp on each side.
            Box(
                Modifier
                    .size(34.dp)
                    .iconBoxFill(Lp.cyan, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, null, Modifier.size(18.dp), tint = chipInk(Lp.cyan, Look.palette)) }
            Spacer(Modifier.width(12.dp))
            // Takes the width left after the 34dp icon box and 12dp gap, so long text wraps inside
            // the card.
            Column(Modifier.weight(1f)) {
                // The card is a one-line brief + an info (i) button; the full explanation
                // lives behind the button.
                val (head, more) = briefSplit(text, 90)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight keeps the info button at the end of the row.
                    Text(head, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                    // Shown only when briefSplit returns leftover text.
                    more?.let { InfoButton("More detail", it) }
                }
                // Optional structured content under the brief.
                if (extra != null) {
                    // The 10dp gap is added only when no info button is shown.
                    Spacer(Modifier.height(if (more == null) 10.dp else 0.dp))
                    extra()
                }
            }
        }
    }
}

/** Splits [text] into a head of whole sentences that fits within [limit] and the
 *  remaining sentences. The rest is null when the text is short enough (up to
 *  [limit] + 15 characters), has a single sentence, or nothing is left over. */
fun briefSplit(text: String, limit: Int = 100): Pair<String, String?> {
    // Texts up to limit + 15 characters stay whole, so a split never hides only a few characters:
    // with limit 100, a 115-character text is shown in full.
    if (text.length <= limit + 15) return text to null
    // The lookbehind keeps each sentence's own punctuation, so "Done. Next" splits into "Done."
    // and "Next".
    val sentences = Regex("(?<=[.!?])\\s+").split(text)
    if (sentences.size < 2) return text to null
    // The first sentence is always kept, even when it alone exceeds limit.
    var head = sentences[0]
    var used = 1
    while (used < sentences.size && (head + " " + sentences[used]).length <= limit) {
        head = head + " " + sentences[used]
        used++
    }
    val rest = sentences.drop(used).joinToString(" ")
    // A blank rest means nothing was held back, so no button is shown.
    return if (rest.isBlank()) text to null else head to rest
}

/** A brief line of text followed by a compact (i) button that shows the rest of
 *  the sentences. Inside a popup, outside an entry, the full text is shown as
 *  facts instead. */
@Composable
fun Brief(text: String, modifier: Modifier = Modifier, style: TextStyle = MaterialTheme.typography.bodySmall, color: Color = Color.Unspecified, limit: Int = 100) {
    // Inside a popup entry the brief form is still used.
    if (!LocalInPopup.current || LocalInEntry.current) {
        val (brief, more) = briefSplit(text, limit)
        if (more == null) {
            Text(
                brief,
                modifier,
                color = color,
                style = style,
            )
        } else {
            Row(modifier, verticalAlignment = Alignment.Top) {
                Text(
                    brief,
                    Modifier.weight(1f).padding(top = 6.dp),
                    color = color,
                    style = style,
                )
                InfoButton("More detail", more)
            }
        }
    } else {
        Facts(text)
    }
}

@Composable
fun rememberEqualHeight(): EqualHeight = remember { EqualHeight() }

/** Pin this element's minimum height to the shared [eq] height (see [EqualHeight]). */
fun Modifier.equalHeight(eq: EqualHeight): Modifier = composed {
    val density = LocalDensity.current
    // The pixel maximum is converted to dp through the current density.
    this.androidx_onSize(eq).heightIn(min = with(density) { eq.max.toDp() })
}

/** Records the measured height into [eq] when it is taller than the current maximum. */
private fun Modifier.androidx_onSize(eq: EqualHeight): Modifier =
    this.then(Modifier.onSizeChanged { val h = it.height; if (h > eq.max) { eq.max = h } })

// Explanation sheet with an icon badge, paragraphs, an optional change list and action buttons.
@Composable
fun ExplainSheet(
    icon: ImageVector,
    title: String,
    sub: String?,
    paragraphs: List<String>,
    changes: List<Pair<ImageVector, String>> = emptyList(),
    actions: List<Btn>,
    close: () -> Unit,
) = LpSheet(
    title = title,
    sub = sub,
    onClose = close,
    lead = { IconBadge(icon, Lp.cyan, 36.dp) },
) {
    paragraphs.forEach { Facts(it) }
    // Change lines come after all paragraphs, each with its own icon; with the default empty list,
    // none are shown.
    changes.forEach { (ic, line) -> Fact(line, ic) }
    // Every action closes the sheet first, then runs its own handler.
    val wrapped = actions.map { a ->
        Btn(a.text, a.icon, a.style, a.enabled, remember(close, a) { { close(); a.onClick() } })
    }
    // The row gets only the wrapped buttons, so every button closes the sheet before its own
    // handler runs.
    ButtonRow(wrapped)
}

/**
 * A transient notice floating at the bottom. `error` shows a red warning icon and switches to an
 * assertive live region; on success it shows a green check and stays polite. Slides and fades in,
 * lifted clear of the navigation bar.
 */
@Composable
fun AppSnackbar(text: String, error: Boolean, onClose: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // A new text restarts the enter animation.
    val shown = remember(text) { MutableTransitionState(false).apply { targetState = true } }
    // The offset of `it` starts the row one full height below its resting place, so it rises into
    // view.
    AnimatedVisibility(
        visibleState = shown,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
    ) {
        // Modifier order matters here. The outer padding keeps the shadow off the screen edges.
        // widthIn before fillMaxWidth caps the fill at pageMax. The same shape drives shadow, clip
        // and border so their corners line up. The last padding insets the content inside the
        // border.
        Row(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                .widthIn(max = PageMax)
                .fillMaxWidth()
                .shadow(12.dp, shape)
                .clip(shape)
                .background(Look.palette.surface)
                .border(1.dp, Look.palette.border, shape)
                .semantics { liveRegion = if (error) LiveRegionMode.Assertive else LiveRegionMode.Polite }
                .padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon has no description, so only the text is announced through the live region.
            Icon(
                if (error) LpIcons.warn else LpIcons.checkCircle,
                null,
                Modifier.size(20.dp),
                tint = if (error) Lp.Red else Lp.Green,
            )
            Spacer(Modifier.width(12.dp))
            // The weight gives the text all leftover width, so long text wraps rather than pushing
            // the dismiss button out of the row.
            Text(
                text,
                Modifier.weight(1f),
                color = Lp.Ink,
                style = MaterialTheme.typography.bodyMedium,
            )
            TouchIconButton(onClose) {
                Icon(LpIcons.close, "Dismiss", Modifier.size(16.dp), tint = Lp.Muted)
            }
        }
    }
}

/** Marks a title as an accessibility heading. */
private fun Modifier.headingAccessibility(): Modifier =
    semantics { heading() }

/** Shrinks the hero title by 1 sp each time its text overflows, but never below 18 sp.
 *  No-op for the fixed hero sizes (big == true). */
private fun heroSizeFit(big: Boolean, size: MutableState<Float>, res: TextLayoutResult) {
    // Each overflowing layout lowers the size by 1 sp, which triggers another layout. This repeats
    // until the text fits or the size is no longer above 18. A 24 sp title that keeps overflowing
    // takes six passes to reach 18.
    if (!big && res.hasVisualOverflow && size.value > 18f) {
        size.value = size.value - 1f
    }
}

/** Plain text change: runs the typed text through [format] before reporting it. */
private fun formattedChange(onChange: (String) -> Unit, format: (String) -> String): (String) -> Unit =
    { onChange(format(it)) }

/** Tells a screen reader that the field holds a password. */
private fun Modifier.passwordAccessibility(): Modifier =
    semantics { password() }

/** Uses the field's label as its content description, unless the label is blank. */
private fun Modifier.labelAccessibility(label: String): Modifier =
    semantics {
        // A blank label sets no description at all, so the field never gets an empty one.
        if (label.isNotBlank()) contentDescription = label
    }

/** Grouped text change: the holder keeps the cursor where you were typing, and only a changed
 *  text is reported. */
private fun heldChange(now: TextFieldValue, format: (String) -> String, value: String,
                       onChange: (String) -> Unit, held: MutableState<TextFieldValue>): (TextFieldValue) -> Unit =
    { n ->
        val t = Typing.step(now, n, format)
        held.value = t
        if (t.text != value) onChange(t.text)
    }

/** Registers [text] with the page info while the caller is shown. */
private fun DisposableEffectScope.registerInfo(text: String): DisposableEffectResult {
    PageInfo.add(text)
    // The same text is removed on dispose, so the page info only holds entries for callers still
    // shown.
    return onDispose { PageInfo.remove(text) }
}

/** Raises the shared height to the tallest measured item. */
private fun growToFit(eq: EqualHeight, size: IntSize) {
    // The shared height only ever grows. It keeps the tallest height seen, even after that item is
    // gone.
    if (size.height > eq.max) {
        eq.max = size.height
    }
}

/** Slides the snackbar by its full height. */
private val fullOffset: (Int) -> Int = { it }

/**
 * The sections of [s]'s page as a row of chips under the header: the open one in the accent, a
 * tap on another opens it. Only the sections this server offers are listed.
 */
@Composable
fun ServerSectionBar(c: Controller, s: Server) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = Spacing.pagePadding, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ServerSection.entries.filter { sectionShown(c, s, it) }.forEach { sec ->
            MetaChip(sec.title, null, if (c.onSection(sec)) Lp.cyan else Lp.muted, onClick = { c.openSection(s, sec) })
        }
        // An edition's tabs follow the sections, as the section grid lists them.
        c.ext.tabsFor(s).forEach { t ->
            MetaChip(t.title, null, if (c.extTab == t.id) Lp.cyan else Lp.muted, onClick = { c.openExtTab(s, t.id) })
        }
    }
}
