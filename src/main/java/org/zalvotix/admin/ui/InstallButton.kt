/*
 * Renders a full-width, positive-styled Install pill button with a download icon, and pressing it
 * asks the controller to install the product on the server. The class implements a composable
 * function type, so an instance can be passed wherever a composable lambda slot is expected.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.model.Server

/**
 * Full-width button that installs [product] on [server] through
 * [Controller.installProduct].
 */
internal class InstallButton(
    private val controller: Controller,
    private val server: Server,
    private val product: Product,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The click lambda is remembered, keyed on controller, server and product. The same
        // instance is reused across recompositions until one of those keys changes.
        PillButton(
            text = "Install",
            icon = LpIcons.download,
            onClick = remember(controller, server, product, ) { { controller.installProduct(server, product) } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
        )
    }
}
