/*
 * Shows the SSH keys found on this computer in a card, and lets the user add a helper key to
 * servers that have SSH but are not paired members yet. The card starts a one-time scan through
 * the controller's key records and lists each key with the servers it opens. It also opens a sheet
 * whose visibility is held in the card's state. The sheet takes a snapshot of the eligible servers
 * and keeps one tick per server id. It runs the add in the controller's scope, and once a result
 * map arrives the ticks are locked and the action becomes Done.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** Whether this computer has SSH keys of its own to show: it has an SSH config and is not an Android device. */
fun hasComputerKeys(c: Controller): Boolean = c.p.device.hasSshConfig && c.p.device.kind != "android"

@Composable
fun KeysOnThisComputerCard(c: Controller) {
    // Read so the card recomposes when the secrets change.
    val _r = c.secretsRev
    // True while the helper sheet is shown; the sheet's close callback sets it back to false.
    var helper by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the card enters composition, and skips the scan if one
    // has already happened; Rescan always scans again.
    LaunchedEffect(Unit) { if (!c.keyRec.computerScanned) c.keyRec.scanComputer() }
    val keys = c.keyRec.computerKeys
    LpCard {
        CardTitle(
            LpIcons.monitor, "Keys on this computer",
            if (keys.isEmpty()) "None in ~/.ssh" else plural(keys.size, "key") + " · all yours"
        ) {
            PillButton("Rescan", LpIcons.monitor, { c.scope.launch { c.keyRec.scanComputer() } })
        }
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // spacedBy also adds rowGap after this spacer, so subtracting it leaves exactly
            // headerGap between the title and the first entry.
            Spacer(Modifier.height(Dim.headerGap - Spacing.rowGap))
            keys.forEach { k ->
                val opens = c.keyRec.opens(k.pub.fp)
                // A key with no record counts as not being the helper key.
                val helperKey = k.record?.helper ?: false
                EntryBox(content = keysOnThisComputerEntry(opens, k, helperKey))
            }
            if (keys.isEmpty()) EntryBox() { LpText("Nothing here can open your servers.", size = 12.sp, align = TextAlign.Center) }
            // Offered only while some server with SSH isn't a paired member yet.
            val addable = c.servers.any { c.hasSsh(it) && it.paired?.isMember != true }
            // Disabled whenever addable is false, whichever label is shown.
            PillButton(
                if (c.keyRec.hasHelper()) "Add the helper key to servers" else "Make a helper key",
                LpIcons.key, { helper = true }, Modifier.fillMaxWidth(), PillStyle.PRIMARY, addable,
            )
        }
    }
    if (helper) HelperKeySheet(c, close = { helper = false })
}

@Composable
private fun HelperKeySheet(c: Controller, close: () -> Unit) {
    // Remembered once, so servers added or paired while the sheet is open do not change its rows;
    // every row starts ticked.
    val list = remember { c.servers.filter { c.hasSsh(it) && it.paired?.isMember != true } }
    val ticked = remember { mutableStateMapOf<String, Boolean>().apply { list.forEach { put(it.id, true) } } }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Map<String, String>?>(null) }
    val picked = ticked.count { it.value }
    LpSheet("Helper key", c.enroll.deviceName(), close, actions = {}, icon = LpIcons.key) {
        Fact("Scripts on this computer can use it to log in to the servers you tick", LpIcons.terminal)
        list.forEach { s ->
            val r = result?.get(s.id); val done = result?.containsKey(s.id) == true
            // Ticks can't change while an add is running or after results have arrived.
            CheckRow(
                checked = ticked[s.id] == true, label = s.name, hint = if (done) r ?: "Added" else "",
                onChange = { if (!busy && result == null) ticked[s.id] = it },
            )
        }
        if (result == null) {
            // busy is checked first, so a running add reads Adding…; with nothing ticked the
            // button is disabled.
            PillButton(
                when { busy -> "Adding…"; picked == 0 -> "Pick a server"; else -> "Add to ${plural(picked, "server")}" },
                LpIcons.key, {
                    // busy is set before the coroutine starts, so the label and the ticks lock at
                    // once; helperKeyAdd clears it after handing back the result.
                    busy = true; c.scope.launch { helperKeyAdd(c, list, ticked, { result = it }, { busy = it }) }
                }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, picked > 0, busy = busy,
            )
        } else PillButton("Done", LpIcons.check, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
}

// Adds the helper key to the ticked servers, then hands back what happened on each: "Added", or
// what went wrong there. Busy is cleared once every server has answered.
private suspend fun helperKeyAdd(
    c: Controller, list: List<Server>, ticked: Map<String, Boolean>,
    done: (Map<String, String>) -> Unit, setBusy: (Boolean) -> Unit,
) {
    // Only ticked servers are passed, so with three listed and one unticked, makeHelper gets two
    // servers.
    val r = c.keyRec.makeHelper(list.filter { ticked[it.id] == true })
    // A null value for a server becomes "Added"; any other value is the message the sheet shows
    // for that server.
    done(r.mapValues { it.value ?: "Added" })
    setBusy(false)
}
