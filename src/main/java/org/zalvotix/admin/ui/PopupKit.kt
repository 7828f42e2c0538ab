package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * This stays false anywhere outside a PopupBody.
 */
val LocalInPopup: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }       // true inside a Popup

/** Splits text into its sentences, each trimmed and without a trailing period;
 *  blank parts are dropped. */
fun factParts(text: String): List<String> = text
    .split(Regex("""(?<=[.!?])\s+(?=[A-Z"“(])"""))
    .map { it.trim().removeSuffix(".") }.filter { it.isNotBlank() }

/**
 * This is a plain substring test, so "key" also matches "keyboard". It is case-sensitive, so
 * callers pass lowercased text.
 */
private fun containsAnyWord(t: String, vararg words: String) = words.any { t.contains(it) }

/** Pick an icon for a statement from the keywords it contains; the first
 *  matching group wins. */
fun factIcon(text: String): ImageVector {
    // Lowercased so capitalised keywords still match; "!" is unaffected.
    val t = text.lowercase()
    return when {
        // The first matching group wins, so order decides overlaps: "Wait until the server
        // restarts" gets the clock, not the refresh or server icon.
        containsAnyWord(t, "offline", "minute", "wait", "takes ", "later", "until", "once",
                               "seconds", "hours", "days") -> LpIcons.clock
        containsAnyWord(t, "password", "locked", "unlock", "encrypt", "passphrase") -> LpIcons.lock
        containsAnyWord(t, "key", "login", "log in", "sign in", "token") -> LpIcons.key
        containsAnyWord(t, "vault", "private", "never", "not kept", "safe", "secret") -> LpIcons.shield
        containsAnyWord(t, "delete", "remove", "erase", "wipe") -> LpIcons.trash
        containsAnyWord(t, "restart", "reboot", "again", "refresh", "replace", "update", "sync") -> LpIcons.refresh
        // The trailing space keeps "off " from matching words like "offer", but it also misses
        // "off" at the very end of a sentence.
        containsAnyWord(t, "stop", "turn off", "shut", "power", "off ") -> LpIcons.power
        containsAnyWord(t, "check", "tick", "done", "saved", "works", "nothing is",
                               "no longer", "stays as", "not touched") -> LpIcons.check
        containsAnyWord(t, "backup", "copy", "copies") -> LpIcons.copy
        containsAnyWord(t, "type", "paste", "enter", "choose", "pick", "tap", "press") -> LpIcons.edit
        containsAnyWord(t, "device", "phone", "computer") -> LpIcons.phone
        containsAnyWord(t, "server") -> LpIcons.server
        containsAnyWord(t, "!", "careful", "warning", "can't", "cannot", "won't") -> LpIcons.warn
        else -> LpIcons.infoCircle
    }
}

/** A Note Entry row: icon left, sentence right, wrapping (nothing clipped).
    A non-null [tone] draws the line as a tinted [NoteLine] instead. */
@Composable
fun Fact(text: String, icon: ImageVector = factIcon(text), tone: Color? = null) {
    if (tone != null) {
        NoteLine(text, tone, icon)
    } else {
        Row(Modifier.fillMaxWidth().insetGlass().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            Icon(icon, null, Modifier.size(20.dp), Lp.cyan)
            Spacer(Modifier.width(12.dp))
            CompositionLocalProvider(LocalInEntry provides true) {
                // The weight lets the text take the remaining width and wrap, instead of pushing
                // past the row.
                Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            }
        }
    }
}

/** One [Fact] row per sentence of [text]. [icon]=null shows each statement's own
 *  topic icon; a non-null [icon] is used for every line. [tone] tints every line;
 *  [firstTone] tints only the leading point, which then gets a warn icon unless
 *  [icon] is set. */
@Composable fun Facts(text: String, icon: ImageVector? = null, tone: Color? = null, firstTone: Color? = null) =
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
        // Blank text yields no rows, because the single blank part is filtered out. For example,
        // "Wait. Then tap OK!" gives two rows: "Wait" and "Then tap OK!".
        factParts(text).forEachIndexed { i, p ->
            val firstEmphasized = i == 0 && firstTone != null
            // An explicit icon overrides the warn icon even on the emphasized first line.
            Fact(p, icon ?: if (firstEmphasized) LpIcons.warn else factIcon(p), if (firstEmphasized) firstTone else tone)
        }
    }

/** Body of a custom popup: marks [LocalInPopup] and lays [content] out in a
 *  full-width, start-aligned column spaced by the settings row gap. */
@Composable fun PopupBody(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalInPopup provides true) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap), horizontalAlignment = Alignment.Start) {
            content()
        }
    }
