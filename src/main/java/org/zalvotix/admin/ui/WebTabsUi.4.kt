package org.zalvotix.admin.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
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
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab

/** One chip of the tab strip: icon, label, an optional close button and
 *  an optional long-press menu. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StripTab(
    text: String,
    kind: TabKind,
    tab: TermTab?,
    active: Boolean,
    onClick: () -> Unit,
    onClose: (() -> Unit)?,
    dim: Boolean = false,
    phone: Boolean = false,
    menu: (@Composable ColumnScope.(dismiss: () -> Unit) -> Unit)? = null,
    onPlaced: ((Int, Int) -> Unit)? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // The active tab prefers the skin's selected art, falling back to the plain tab art.
    val tabArt = BrandSkin.current?.let { if (active) it.tabSelected ?: it.tab else it.tab }
    // Menu visibility is kept per chip and starts closed.
    var menuOpen by remember { mutableStateOf(false) }
    Box(
        if (active && onPlaced != null) {
            Modifier.onGloballyPositioned { onPlaced(it.positionInRoot().x.roundToInt(), it.size.width) }
        } else {
            Modifier
        }
    ) {
        Row(
            Modifier
                .height(if (phone) 40.dp else 36.dp)
                .then(
                    tabArt?.let { Modifier.skinArt(it) }
                        ?: if (active) Modifier.iconBoxFill(Lp.cyan, shape) else Modifier.glass(shape)
                )
                .combinedClickable(
                    role = Role.Tab,
                    onLongClick = if (menu != null) { { menuOpen = true } } else null,
                    onClick = onClick,
                )
                .padding(start = 10.dp, end = if (onClose != null) 4.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Icon precedence matters: for web tabs a backup mark wins over the panel logo, which
            // wins over a site logo, so a backup tab with a site still shows the backup mark.
            if (kind == TabKind.APP && phone) {
                Logo(18)
            } else if (kind == TabKind.WEB && tab?.backup == true) {
                Icon(BackupMark, null, Modifier.size(18.dp), Color.Unspecified)
            } else if (kind == TabKind.WEB && tab?.panel == true) {
                Logo(18)
            } else if (kind == TabKind.WEB && tab?.site != null) {
                ProviderLogo(tab.site, 18.dp, tab.site)
            } else {
                Icon(
                    if (kind == TabKind.APP) LpIcons.Home
                    else if (kind == TabKind.WEB) LpIcons.Globe
                    else LpIcons.Terminal,
                    null,
                    Modifier.size(16.dp),
                    if (active) Lp.cyan else Lp.muted,
                )
            }
            Spacer(Modifier.width(8.dp))
            // On phones the label has no width cap, while elsewhere it stops at 200dp on one line.
            // Skin text colour overrides the dim colour.
            Text(
                text,
                modifier = if (phone) Modifier else Modifier.widthIn(max = 200.dp),
                color = tabArt?.text ?: if (dim) Lp.faint else Lp.ink,
                fontSize = 13.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
            )
            if (onClose != null) {
                Spacer(Modifier.width(4.dp))
                // The hit area is far larger than the 13dp glyph and has its own click handler, so
                // a tap here closes the tab rather than selecting it.
                Box(
                    Modifier
                        .size(if (phone) 32.dp else 28.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(LpIcons.X, "Close the tab", Modifier.size(13.dp), Lp.muted)
                }
            }
        }
        // The menu sits inside the chip's Box so it anchors to this chip, and its items get a
        // dismiss callback to close it themselves.
        if (menu != null) {
            LpDropdownMenu(menuOpen, { menuOpen = false }) {
                menu { menuOpen = false }
            }
        }
    }
}

@Composable
fun TabPane(c: Controller, tab: TermTab) {
    // Every kind other than WEB, APP included, is routed to the terminal pane.
    if (tab.kind == TabKind.WEB) WebPane(c, tab)
    else TerminalPane(c, tab)
}
