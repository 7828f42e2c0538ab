package org.zalvotix.admin.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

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
                .widthIn(max = pageMax)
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
                if (error) LpIcons.Warn else LpIcons.CheckCircle,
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
                Icon(LpIcons.Close, "Dismiss", Modifier.size(16.dp), tint = Lp.Muted)
            }
        }
    }
}
