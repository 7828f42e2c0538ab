/*
 * Renders a full-width, primary-styled Open pill button with an external icon that asks the
 * controller to open the panel on the server. An instance can be passed as a composable lambda.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Full-width button that opens the panel on [server].
 */
internal class OpenButton(
    private val controller: Controller,
    private val server: Server,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The click lambda is remembered, keyed on controller and server. One instance survives
        // recompositions until either key changes.
        PillButton(
            text = "Open",
            icon = LpIcons.external,
            onClick = remember(controller, server, ) { { controller.openPanel(server) } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }
}
