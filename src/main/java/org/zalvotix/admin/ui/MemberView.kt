package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

private const val LIBRESYNC = "org.zalvotix.libresync"
private const val DOWNLOAD = "https://downloads.example/download"
private const val DOWNLOAD_SYNC_PC = "https://downloads.example/download/#dl-sync-linux"

/** Detail screen of a paired server: a topic block followed by the member cards. */
@Composable
fun MemberDetail(c: Controller, s: Server) {
    // Reload the pairing state whenever another server is shown.
    LaunchedEffect(s.id) { c.pair.load(s) }
    // Nothing is drawn while the server has no pairing data. The effect above is registered before
    // this return, so the load still starts and the screen recomposes once pairing is filled in.
    val p = s.paired ?: return
    // A server with no reach entry yet is shown as UNKNOWN.
    val reach = c.reach[s.id] ?: Reach.UNKNOWN
    Box(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberPaneScroll()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Only the word and tint are needed here; the first part of the look is ignored.
        val (_, reachWord, reachTint) = reachLook(reach)
        // On wide panes the content stays at 900 dp and the box centres it at the top.
        Column(
            modifier = Modifier.widthIn(max = 900.dp).fillMaxWidth()
                .padding(start = 32.dp, top = 28.dp, end = 32.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title block with the server's icon and its reach status.
            TopicBlock(
                title = s.name,
                subtitle = "What you can use on this server",
                icon = LpIcons.server,
                artStyle = TopicArt.server,
                status = reachWord,
                dot = reachTint,
                artSize = 112.dp,
                iconContent = { ServerIcon(s, size = 34.dp, preferLogo = true) },
            )

            MemberCards(c, s)
        }
    }
}

/** Loading placeholder shown in place of a card. */
@Composable
private fun CardLoading(text: String = "Loading…") = LoadingLine(text, true)
