package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.model.Server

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
                iconBoxFill(Modifier.size(minTouch.coerceAtLeast(40.dp)), Lp.cyan, glass)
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
            } ?: ServerIcon(server, 44.dp, inHeader = true)
        } else if (mark != null) {
            mark()
        } else {
            Box(iconBoxFill(Modifier.size(44.dp), Lp.cyan,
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
