package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.app.Screen

/** The OVH regions the app offers, by endpoint. */
private val ovhRegions = listOf("eu" to "Europe", "ca" to "Canada", "us" to "United States")

/**
 * Connects the OVH account: the region, then signing in (in the app, or by OVH's own page and
 * pasting the three codes), then the servers OVH reports. A key OVH no longer answers for, or
 * one kept out of reach, gets its own card.
 */
@Composable
fun ConnectOvhScreen(c: Controller) {
    val hub = c.ovh
    val state = hub.state
    val clip = LocalClipboardManager.current
    val endpoint = remember { mutableStateOf(hub.account?.endpoint?.ifBlank { null } ?: "eu") }
    // Paste mode starts on when the app can't sign in by itself.
    val pasteMode = remember { mutableStateOf(!hub.canSignIn) }
    val ak = remember { mutableStateOf("") }
    val secret = remember { mutableStateOf("") }
    val ck = remember { mutableStateOf("") }
    val typing = remember { mutableStateOf(false) }
    // Once connected, OVH is asked which servers the account has.
    LaunchedEffect(state) { if (state == OvhState.CONNECTED && hub.remoteList.isEmpty()) hub.loadRemote() }

    JobPage("Connect OVH", hub.connectedAs?.let { "Signed in as $it" } ?: "OVHcloud", LpIcons.cloud, { c.goBack() }) {
        when (state) {
            OvhState.CONNECTED -> {
                LpCard { OvhConnectedCard(hub, c) }
                LpCard { with(OvhConnectGuideContent(hub, c)) { Content() } }
            }
            OvhState.UNREACHABLE -> LpCard { OvhNoAnswerCard(hub) }
            OvhState.EXPIRED -> LpCard { OvhRevokedCard(hub) }
            OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED -> PageState(
                LpIcons.libreVault, "Open LibreVault first",
                "The OVH key is kept in LibreVault, so it has to be open to connect.", Lp.amber,
            )
            OvhState.KEY_ELSEWHERE -> PageState(
                LpIcons.key, "The OVH key is kept elsewhere",
                "Another device keeps this account's key. Open LibreVault there, or connect again here.", Lp.amber,
            ) {
                PillButton("Connect again", LpIcons.link, { hub.connect() }, enabled = !hub.busy)
            }
            OvhState.CHECKING -> PageLoading("Asking OVH about the key…")
            OvhState.NEED_APP, OvhState.READY, OvhState.WAITING -> {
                PickRow(
                    LpIcons.globe, "Region", "Where your OVH account lives",
                    ovhRegions.map { (id, label) -> PickOption(id, label, LpIcons.globe) },
                    endpoint.value,
                    { id -> endpoint.value = id; hub.setRegion(id) },
                )
                LpCard {
                    ConnectOvhSignInStep(
                        hub.signedIn, hub, state, hub.canSignIn && !pasteMode.value,
                        clip, c, endpoint, pasteMode,
                    ).invoke(this)
                }
                // The codes are typed once the app isn't signing in by itself, or OVH's page gave them.
                if (pasteMode.value || state != OvhState.NEED_APP) {
                    LpCard { with(ConnectOvhCodesStep(state, hub, clip, ak, secret, ck, typing)) { Content() } }
                }
            }
        }
        if (hub.message.isNotBlank()) NoteLine(hub.message, Lp.amber, LpIcons.warn)
        OvhRightsInfo(hub)
    }
}

/**
 * Adds the servers of the OVH account to the app: each one OVH reports, ticked to be added
 * (or linked, when the app already has it).
 */
@Composable
fun ImportOvhScreen(c: Controller) {
    val hub = c.ovh
    LaunchedEffect(Unit) { if (hub.remoteList.isEmpty()) hub.loadRemote() }
    // Ticked by id; a server already linked starts unticked.
    val ticked = remember { mutableStateMapOf<String, Boolean>() }
    val chosen = hub.remoteList.filter { ticked[it.id] ?: (hub.linked(it) == null) }
    JobPage(
        "Servers at OVH", hub.connectedAs, LpIcons.cloud, { c.goBack() },
        footer = {
            PillButton(
                if (chosen.isEmpty()) "Pick servers to add" else "Add ${chosen.size}",
                LpIcons.download,
                {
                    val (added, linked) = hub.importRemote(chosen)
                    c.screen = Screen.Home
                    if (added + linked > 0) c.say(listOfNotNull(
                        added.takeIf { it > 0 }?.let { "Added $it" },
                        linked.takeIf { it > 0 }?.let { "linked $it" },
                    ).joinToString(", ") + ".")
                },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                enabled = chosen.isNotEmpty(),
            )
        },
        actions = { ImportHeaderRefresh(hub)(this) },
    ) {
        when {
            hub.state != OvhState.CONNECTED -> PageState(LpIcons.link, "Connect OVH first",
                "The servers are read from your OVH account.") {
                PillButton("Connect OVH", LpIcons.link, { c.go(Screen.ConnectOvh) })
            }
            hub.remoteBusy && hub.remoteList.isEmpty() -> PageLoading("Asking OVH for your servers…")
            hub.remoteError != null -> NoteLine(hub.remoteError ?: "", Lp.red, LpIcons.warn)
            hub.remoteList.isEmpty() -> PageState(LpIcons.server, "No servers at OVH",
                "This account has no VPS or dedicated server.")
            else -> PageCard(LpIcons.server, "Found at OVH", "${hub.remoteList.size}") {
                for (r in hub.remoteList) {
                    val linked = hub.linked(r)
                    ToggleRow(
                        r.name.ifBlank { r.id },
                        listOfNotNull(r.ip, r.specs.ifBlank { null }, linked?.let { "Linked to ${it.name}" })
                            .joinToString(" · "),
                        ticked[r.id] ?: (linked == null),
                    ) { ticked[r.id] = it }
                }
            }
        }
    }
}
