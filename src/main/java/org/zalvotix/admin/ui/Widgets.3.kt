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
            val nav = localController.current
            if (nav != null) ServerSectionBar(nav, sections)
        }
    }
}
