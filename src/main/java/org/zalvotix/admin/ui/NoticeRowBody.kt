/*
 * Draws the body of one notice row: the stack icon, a column with the title and tag chips, and an
 * end column with the time and a clear button, then the details below it only while the caller's
 * shown state is true. This code only reads the shown flag, so expanding and collapsing are
 * handled by the caller. The title's weight and colour, the time's colour and text, and which
 * details and buttons appear all come from the entry's fields.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon

/** Content of a notice box: icon, title with tags, time stamp, and the details when expanded. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.NoticeRowBody(
    controller: Controller,
    entry: NoticeEntry,
    now: Long,
    shown: MutableState<Boolean>,
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        NoticeIcon(entry)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the title column all the width left over after the icon and end column,
        // so a long title wraps within its two lines instead of pushing the time off the row.
        Column(modifier = Modifier.weight(1f).padding(top = 1.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // A read entry is muted and normal weight unless it failed, so failed entries stay
            // bold and strong even after they are read.
            Text(
                entry.title,
                color = if (entry.read && !entry.failed) Lp.muted else Lp.strong,
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = if (entry.read && !entry.failed) FontWeight.Normal else FontWeight.Bold,
                ),
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(5.dp),
                maxItemsInEachRow = Int.MAX_VALUE,
            ) {
                // The version chip appears only when the entry has a version, while the server
                // chip is always drawn: muted for DEVICE notices and violet for every other kind.
                entry.version?.let { Tag(it, Lp.cyan, 22.dp) }
                Tag(entry.serverName, if (entry.kind == NoticeKind.DEVICE) Lp.muted else Lp.violet, 22.dp)
                // When collapsed, a failed entry shows its news as a one-line red preview that
                // ends in an ellipsis. When expanded, the full text appears in NoticeDetails
                // instead, so it never shows twice.
                if (!shown.value && entry.failed) {
                    entry.news?.let {
                        Text(
                            it,
                            color = Look.palette.redText,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.CenterVertically),
                        )
                    }
                }
            }
        }
        // Pinned entries show a stamp from NoticeWords.stamp and others show a relative age from
        // NoticeWords.ago, both measured against the caller's now.
        NoticeEnd(if (entry.pinned) NoticeWords.stamp(entry.atMs, now) else NoticeWords.ago(entry.atMs, now), entry.failed, entry.clear)
    }
    // The details sit in the caller's column below the row, not inside the title column, so they
    // span the full width under the icon.
    if (shown.value) NoticeDetails(controller, entry)
}

/** The mark at the start of a notice row. */
@Composable
private fun NoticeIcon(entry: NoticeEntry) {
    NoticeStackIcon(entry, Modifier, 40.dp)
}

/**
 * The end of a notice row: when it happened (in red when it failed) over a small button that
 * clears it, named [clearLabel] for screen readers.
 */
@Composable
internal fun NoticeEnd(at: String, failed: Boolean, clear: () -> Unit, clearLabel: String = "Clear") {
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(at, color = if (failed) Lp.red else Lp.faint, style = MaterialTheme.typography.labelSmall, maxLines = 1)
        TouchIconButton(clear) { Icon(LpIcons.x, clearLabel, Modifier.size(16.dp), tint = Lp.muted) }
    }
}

/** A notice's details: its full text, the checks that ran, and its Try again and Open buttons. */
@Composable
private fun NoticeDetails(controller: Controller, entry: NoticeEntry) {
    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        entry.news?.let {
            Text(it, color = if (entry.failed) Look.palette.redText else Lp.ink, style = MaterialTheme.typography.bodySmall)
        }
        entry.checks.forEach { check ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.check, null, tint = Lp.green, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text(check, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // The button row is laid out only when at least one action exists, so an entry with
        // neither action adds no empty row or extra spacing.
        if (entry.retry != null || entry.open != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button is shown only when its callback is non-null.
                entry.retry?.let { PillButton("Try again", LpIcons.refresh, it, Modifier, PillStyle.PRIMARY, compact = true) }
                entry.open?.let { PillButton("Open", LpIcons.open, it, Modifier, PillStyle.OUTLINED, compact = true) }
            }
        }
    }
}
