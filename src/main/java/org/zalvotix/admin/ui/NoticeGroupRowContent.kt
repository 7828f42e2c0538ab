/*
 * Renders a grouped row of update notices in Compose. The header holds two overlapped app marks
 * with a state badge, a count title, tags and a clear-all end slot. When the shared shown state is
 * true, one row per grouped entry follows. NoticeGroupRowContent gets all its data through its
 * constructor and draws when invoked. NoticeStackIcon draws every mark, in the header and in the
 * list, and NoticeBadge turns the checked and read flags into a tick, a dot or nothing. The caller
 * owns the shown MutableState, and reading it here recomposes the row when it flips.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class NoticeGroupRowContent(
    private val head: NoticeEntry,
    private val now: Long,
    private val clearAll: () -> Unit,
    private val list: List<NoticeEntry>,
    private val allChecked: Boolean,
    private val read: Boolean,
    private val shown: androidx.compose.runtime.MutableState<Boolean>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(noticeBox: ColumnScope) {
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.size(46.dp), contentAlignment = Alignment.TopStart) {
                // Entries whose appId is null share one key, and two.first() needs a non-empty
                // list. For example, appIds [a, a, b, c] give [a, b], and [a, a] gives just [a].
                val two = list.distinctBy { it.appId }.take(2)
                // Box draws later children on top, so this back mark sits under the front one.
                // With only one distinct app, the back mark falls back to head.
                NoticeStackIcon(two.getOrNull(1) ?: head, Modifier.align(Alignment.TopStart), 30.dp)
                NoticeStackIcon(two.first(), Modifier.align(Alignment.BottomEnd).padding(end = 4.dp, bottom = 4.dp), 30.dp)
                // Group badge: a fresh update entry carrying only the group's checked and read state
                NoticeBadge(
                    NoticeEntry(
                        head.key, head.day, head.sort, head.atMs, NoticeKind.UPDATE, false, false, null, null, null,
                        "", "", null, allChecked, emptyList(), null, read, null,
                        clear = remember { {} },
                    ),
                    Modifier.align(Alignment.BottomEnd),
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f).padding(top = 1.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Unread groups show a bold title in the strong colour, and read groups a
                // normal-weight, muted one. The count is the size of the whole list, not the
                // number of distinct apps.
                Text(
                    "${list.size} updates on ${head.serverName}",
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontWeight = if (read) FontWeight.Normal else FontWeight.Bold,
                    ),
                    color = if (read) Lp.muted else Lp.strong,
                    maxLines = 2,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    if (allChecked) Tag("All checked", Lp.green, 22.dp)
                    // This summary shows only while the group is collapsed. Labels [Mail, Mail,
                    // null, Chat] become "Mail, Chat", because null labels are dropped and repeats
                    // removed.
                    if (!shown.value) {
                        Text(
                            list.mapNotNull { it.appLabel }.distinct().joinToString(", "),
                            color = Lp.muted,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.align(Alignment.CenterVertically),
                        )
                    }
                }
            }
            // The relative time comes from the head entry's atMs measured against now. The
            // clear-all label repeats the list size.
            NoticeEnd(NoticeWords.ago(head.atMs, now), false, clearAll, "Clear all ${list.size}")
        }

        // The expanded list lists entries in list order and replaces the collapsed label summary,
        // since both checks read the same shown value.
        if (shown.value) {
            Column(
                Modifier.padding(top = 8.dp, end = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                list.forEach { e ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .insetGlass(RoundedCornerShape(12.dp))
                            .then(
                                if (e.open != null) {
                                    // Clickable comes after clip, so its ripple stays inside the
                                    // rounded corners. It also comes before padding, so the
                                    // padding is part of the touch area.
                                    Modifier.clickable(
                                        role = Role.Button,
                                        onClickLabel = "Open",
                                        onClick = e.open,
                                    )
                                } else {
                                    // Entries without an open action get a plain Modifier, so they
                                    // are not clickable and are not announced as buttons.
                                    Modifier
                                },
                            )
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NoticeStackIcon(e, Modifier, 24.dp)
                        Spacer(Modifier.width(10.dp))
                        // The label falls back to the entry's title when there is no appLabel.
                        // weight(1f) gives the text the leftover width, so a long label is cut
                        // with an ellipsis rather than pushing the version tag off the row.
                        Text(
                            e.appLabel ?: e.title,
                            color = Lp.ink,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            modifier = Modifier.weight(1f).padding(end = 8.dp),
                        )
                        // Entries without a version get no tag.
                        e.version?.let { Tag(it, Lp.cyan, 22.dp) }
                    }
                }
            }
        }
    }
}

/** A notice's mark in a stack: its app's icon when there is one, else its kind's icon in a tinted bubble. */
@Composable
fun NoticeStackIcon(e: NoticeEntry, modifier: Modifier, size: Dp) {
    // The value is copied to a local so the null check smart-casts it to non-null for
    // AppIconImage.
    val app = e.appId
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        // Having an appId is not enough. An app with no registered icon still gets the kind's
        // tinted icon.
        if (app != null && AppIcons.of(app) != null) AppIconImage(app, size) else IconBadge(e.kind.icon, e.kind.tint, size)
    }
}

/**
 * The small state badge on a notice's mark, from its checked and read state: a green tick once
 * it is checked, else a dot in its tint while unread, else nothing.
 */
@Composable
private fun NoticeBadge(e: NoticeEntry, modifier: Modifier) {
    // The order of the branches makes checked win even when the entry is unread. A read, unchecked
    // entry matches no branch and draws nothing.
    when {
        e.checked -> Box(
            modifier.size(16.dp).clip(androidx.compose.foundation.shape.CircleShape)
                .background(Lp.green),
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.Icon(LpIcons.check, null, Modifier.size(11.dp), tint = androidx.compose.ui.graphics.Color.White)
        }
        // This unread dot is smaller than the 16dp tick circle and has no icon inside.
        !e.read -> Box(modifier.size(10.dp).clip(androidx.compose.foundation.shape.CircleShape).background(e.tint))
    }
}
