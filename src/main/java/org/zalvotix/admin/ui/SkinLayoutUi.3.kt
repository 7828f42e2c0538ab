package org.zalvotix.admin.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach

/** The top navigation bar: brand, navigation tabs, server status and the
 *  header buttons. A skin with header art draws it behind the bar; any
 *  other gets the glass bar. */
@Composable
private fun TopNavBar(c: Controller) {
    val sk = BrandSkin.current
    val shape = RoundedCornerShape(16.dp)
    var plusMenu by remember { mutableStateOf(false) }
    var deviceMenu by remember { mutableStateOf(false) }
    // Picking "Add a device" in the sheet only sets this flag, and the device menu is drawn from
    // here.
    if (deviceMenu) AddDeviceMenu(c) { deviceMenu = false }
    if (plusMenu) {
        // Three ways to add: a server, a new person, or a device.
        OptionsSheet(
            "Add",
            null,
            listOf(
                MenuItem(LpIcons.server, "Add a server",
                    "One you have, or a new one",
                    onClick = { c.installer.open() }),
                MenuItem(LpIcons.mail, "Invite someone",
                    "A new person, with their own account",
                    onClick = { c.inviteWizard.start() }),
                MenuItem(LpIcons.phone, "Add a device",
                    "Another phone or computer for you or someone already there",
                    onClick = { deviceMenu = true })
            ),
            onClose = { plusMenu = false }
        )
    }

    // The first padding is an outer margin outside the header art or glass, and the second is
    // inset inside it. Swapping them would move the margin inside the background.
    val barMod = Modifier
        .fillMaxWidth()
        .padding(start = 12.dp, top = 10.dp, end = 12.dp)
        .then(
            if (sk?.header != null) Modifier.skinArt(sk.header)
            else Modifier.glass(shape)
        )
        .padding(horizontal = 14.dp, vertical = 8.dp)

    Row(barMod, verticalAlignment = Alignment.CenterVertically) {
        Logo(30)
        Spacer(Modifier.width(10.dp))
        Text(Brand.name, fontWeight = FontWeight.Bold,
            fontFamily = skinTitleFont(),
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp))

        Spacer(Modifier.width(20.dp))
        // weight(1f) gives the tabs only the width left over, so the status chips and buttons at
        // the end stay in view. Tabs that do not fit scroll sideways.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dashboard counts as active only when no server is selected. Clicking it clears the
            // selection.
            NavTab("Dashboard", LpIcons.home,
                on = c.screen == Screen.Home && c.selectedServer == null,
                onClick = { c.screen = Screen.Home; c.select(null) })

            val open = c.selectedServer
            // The open server's tab appears only on Home. Clicking it keeps the selection and just
            // returns to Home.
            if (open != null && c.screen == Screen.Home) {
                NavTab(open.name, LpIcons.server, on = true, server = open,
                    onClick = { c.screen = Screen.Home })
            }

            // Optional tabs are keyed entries, so Extensions can leave out
            // hidden ones and put the rest in order.
            class Entry(val id: String, val draw: @Composable () -> Unit)
            val entries = buildList {
                if (c.notices.hasAny() &&
                    !org.zalvotix.admin.api.Extensions.isHidden("notifications")
                ) {
                    add(Entry("notifications") {
                        val unread = c.notices.unread()
                        // The unread count shows as a tag, red while notices are failing and cyan
                        // otherwise. There is no tag at zero.
                        NavTab("Notifications",
                            if (c.notices.paused) LpIcons.bellOff else LpIcons.bell,
                            on = c.screen == Screen.Notices,
                            tag = if (unread > 0) unread.toString() to
                                    (if (NeedsCount.noticesFailing(c)) Lp.red
                                     else Lp.cyan) else null,
                            onClick = { c.notices.loadAll(); c.screen = Screen.Notices })
                    })
                }
                // Networks: badged with how many are connected.
                if (c.p.networks.available &&
                    !org.zalvotix.admin.api.Extensions.isHidden("networks")
                ) {
                    add(Entry("networks") {
                        val on = c.networks.connectedCount()
                        NavTab("Networks", LpIcons.shield,
                            on = c.screen == Screen.Networks ||
                                    c.screen is Screen.NetworkView ||
                                    c.screen is Screen.ServerNetwork,
                            tag = if (on > 0) "$on on" to Lp.green else null,
                            onClick = { c.screen = Screen.Networks })
                    })
                }
                // Extension pages, keyed by their id.
                c.ext.topPages().forEach { p ->
                    add(Entry("ext:${p.id}") {
                        NavTab(p.title, p.icon,
                            on = c.screen is Screen.Ext && (c.screen as Screen.Ext).id == p.id,
                            onClick = { c.openExt(p.id) })
                    })
                }
            }
            // Each tab is wrapped in key(id), so its composition state follows its id when
            // Extensions reorders the tabs or hides some of them.
            org.zalvotix.admin.api.Extensions
                .ordered(entries) { it.id }
                .forEach { key(it.id) { it.draw() } }

            // A settings count of zero shows no tag.
            val attn = NeedsCount.settings(c)
            NavTab("Settings", LpIcons.gear,
                on = c.screen == Screen.Settings ||
                        c.screen is Screen.SettingsPage ||
                        c.screen is Screen.Account,
                tag = if (attn > 0) attn.toString() to Lp.amber else null,
                onClick = { c.screen = Screen.Settings })
        }

        Spacer(Modifier.width(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            if (c.servers.isNotEmpty()) {
                // The offline count when any server is unreachable,
                // otherwise the online count.
                val down = c.servers.count { c.reach[it.id] == Reach.UNREACHABLE }
                if (down > 0) MetaChip("$down offline", LpIcons.x, color = Lp.red)
                else MetaChip(
                    "${c.servers.count { c.reach[it.id] == Reach.ONLINE }} online",
                    LpIcons.check, color = Lp.green)
                // Members do not see the count of things that need attention.
                if (!c.memberMode) {
                    val total = NeedsCount.totalAll(c)
                    if (total > 0)
                        MetaChip(NeedsCount.needWords(total), LpIcons.warn, color = Lp.amber)
                }
            }
            HeaderBox("Check again", { c.refresh() }) {
                Icon(LpIcons.refresh, null,
                    modifier = Modifier.size(20.dp).spin(c.refreshing),
                    tint = Lp.cyan)
            }
            // Members get no Add button.
            if (!c.memberMode) HeaderBox("Add", {
                // Without invites, go straight to the installer;
                // otherwise ask what to add.
                if (inviteAvailable(c)) plusMenu = true else c.installer.open()
            }) { InviteArt(18.dp, tint = Lp.amber) }
        }
    }
}
