/*
 * Renders a tonal pill whose tap hands the given URL, unchanged, to the controller's openUrl.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

/** Opens the provider's own panel. */
@Composable
public fun ProviderPanelButton(controller: Controller, url: String, m: Modifier) {
  PillButton("Provider panel", LpIcons.external, { controller.openUrl(url) }, m, PillStyle.TONAL)
}
