package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

private val STATE_BLOCKS = setOf("resources", "security", "backups")

/**
 * Builds the dashboard as the caller's own rows followed by status lines. A "Software" status line
 * is folded into the "details" block rather than shown as a block of its own.
 */
fun dashBlocks(
    c: Controller,
    s: Server,
    mine: List<ThisRow>,
    go: (ChipTarget) -> Unit,
): List<DashBlock> {
    val own =
        mine.map { r ->
            DashBlock(
                key = r.key,
                icon = r.icon,
                title = r.title,
                chips = r.chips,
                open = r.opens?.let { t -> { go(t) } },
                tap = { ch -> ch.target?.let { t -> { go(t) } } },
                // Apps carries the user management panel, which differs on a backup server.
                extra =
                    if (r.key == "apps") {
                        @Composable {
                            // The backup-server check runs when the extra is composed, not when
                            // the block list is built.
                            if (c.backupServers.isBackupServer(s)) BsUsersExtra(c, s)
                            else AppsUsersExtra(c, s)
                        }
                    } else null,
                // The entry points of the Apps menu live inside the Apps block.
                tail =
                    if (r.key == "apps")
                        listOf(
                            ChipTarget.APPS,
                            ChipTarget.LOGINS,
                            ChipTarget.PEOPLE,
                            ChipTarget.INVITE,
                            ChipTarget.ADD_DEVICE,
                        )
                    else emptyList(),
            ).let { b ->
                // A backup server with ssh access and a document gets the admin and device chips;
                // otherwise the chips are offered only where an invite is possible.
                if (r.key == "apps" && c.backupServers.isBackupServer(s) &&
                    c.hasSsh(s) && c.backupServers.doc(s) != null
                ) {
                    // This branch is checked before canInvite, so a qualifying backup server gets
                    // "Add an admin" and never "Invite user". The new chips go after the row's own
                    // chips.
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips =
                            b.chips +
                                StatusChip(
                                    "Add an admin", LpIcons.userPlus, Lp.green,
                                    target = ChipTarget.INVITE, state = "Users", action = "Add an admin"
                                ) +
                                StatusChip(
                                    "Add device", LpIcons.phone, Lp.green,
                                    target = ChipTarget.ADD_DEVICE, state = "Devices", action = "Add device"
                                ),
                        open = b.open,
                        tap = b.tap,
                        extra = b.extra,
                        tail = b.tail,
                    )
                } else if (r.key == "apps" && c.inviteWizard.canInvite(s)) {
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips =
                            b.chips +
                                StatusChip(
                                    "Invite user",
                                    LpIcons.userPlus,
                                    Lp.green,
                                    target = ChipTarget.INVITE,
                                    state = "Users",
                                    action = "Invite user"
                                ) +
                                StatusChip(
                                    "Add device",
                                    LpIcons.phone,
                                    Lp.green,
                                    target = ChipTarget.ADD_DEVICE,
                                    state = "Devices",
                                    action = "Add device"
                                ),
                        open = b.open,
                        tap = b.tap,
                        extra = b.extra,
                        tail = b.tail,
                    )
                } else
                    b
            }
        }

    // The Software line is not a block of its own: its chips are merged into the details block.
    val all = statusLines(c, s)
    // Only the first line titled "Software" is merged. The filter below compares by identity, so
    // any later line with that title stays a separate block.
    val sw = all.firstOrNull { it.title == "Software" }
    // Always opens the chip through the controller, ignoring its target.
    val swTap: (StatusChip) -> (() -> Unit)? = { ch -> { c.openChip(s, ch) } }
    val lines =
        all.filter { it !== sw }.map { l ->
            DashBlock(
                key = l.title.lowercase(),
                icon = l.icon,
                title = l.title,
                chips = l.chips,
                summary = l.summary,
                // Why is only shown when the mark is neither NONE nor GOOD.
                why = l.why.takeIf { l.why != null && l.mark != StatusLine.Mark.NONE && l.mark != StatusLine.Mark.GOOD },
                mark = l.mark,
                open = { c.openSection(s, l.section) },
                tap = { ch -> ch.target?.let { t -> { go(t) } } ?: { c.openChip(s, ch) } },
            )
        }
    // If there is no "details" block among the own rows, the Software chips are dropped.
    val merged =
        if (sw == null) own
        else
            own.map { b ->
                if (b.key != "details") b
                else
                    DashBlock(
                        key = b.key,
                        icon = b.icon,
                        title = b.title,
                        chips = b.chips + sw.chips,
                        summary = b.summary,
                        why = b.why,
                        mark = b.mark,
                        open = b.open,
                        tap = { ch -> if (ch in b.chips) b.tap(ch) else swTap(ch) },
                    )
            }
    // The caller's rows always come first, then status lines in the order statusLines returned
    // them.
    return merged + lines
}
