package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Header of the Where backups go card: the panel link when one exists, the off-site explanation,
 * then the add action when adding is allowed.
 */
private class WhereBackupsGoCardContent(
    private val controller: Controller, private val server: Server,
    private val canAdd: Boolean, private val addState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // The link row appears only when WebLinks.panel returns a path; with null, no link is
        // drawn.
        WebLinks.panel(controller, server, "/apps/overview/backups/locations")?.let {
            WebLinkArrow("Open backup places in ZalvoTix", it)
        }

        InfoButton(
            "Off-site backups",
            "Backups are encrypted before they leave the server. Keeping one copy at a different " +
                "company from the server means one company's bad day cannot take both. A storage company is " +
                "connected once in Settings; it serves every server.",
        )
        // Tapping only sets addState to true; whoever reads that state opens the add flow.
        if (canAdd) {
            ActionChip("Add a place", LpIcons.plus, { addState.value = true })
        }
    }
}
