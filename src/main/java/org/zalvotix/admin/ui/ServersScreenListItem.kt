/*
 * Draws the servers list card and holds the state for two popups, an Add options sheet and an
 * add-device menu. invoke keeps one remembered Boolean flag for each popup and composes each popup
 * only while its flag is true, and each popup's trailing lambda resets its own flag. The sheet's
 * device entry sets the device flag, and the sheet flag itself is handed to
 * ServersScreenCardContent together with the list settings.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.model.Server

class ServersScreenListItem(private val controller: Controller, private val showFilters: Boolean, private val showSearch: Boolean, private val roles: List<Role>, private val hidden: Set<Role>, private val off: Set<Role>, private val noRows: Boolean, private val groups: List<Pair<String?, List<Server>>>, private val mine: Boolean, private val listState: LazyListState, private val viewport: MutableState<Rect?>) {
    @Composable
    fun invoke(
        scope: LazyItemScope
    ) {
        // remember keeps both flags across recompositions of this item, so an open popup stays
        // open.
        val menuOpen = remember { mutableStateOf(false) }
        val deviceMenu = remember { mutableStateOf(false) }
        if (deviceMenu.value) {
            AddDeviceMenu(controller) { deviceMenu.value = false }
        }
        if (menuOpen.value) {
            val items = listOf(MenuItem(LpIcons.server, "Add a server", "One you have, or a new one", go = {
                controller.installer.open()
            }), MenuItem(LpIcons.mail, "Invite someone", "A new person, with their own account", go = {
                controller.inviteWizard.start()
            }), MenuItem(LpIcons.phone, "Add a device", "Another phone or computer for you or someone already there", go = {
                deviceMenu.value = true
            }))
            OptionsSheet("Add", null, items) { menuOpen.value = false }
        }
        LpCard {
            // menuOpen goes in as MutableState, not as its value, so the card content can change
            // it.
            ServersScreenCardContent(
                showFilters,
                showSearch,
                controller,
                roles,
                hidden,
                off,
                noRows,
                groups,
                mine,
                listState,
                menuOpen,
                viewport
            ).run { Content() }
        }
    }
}
