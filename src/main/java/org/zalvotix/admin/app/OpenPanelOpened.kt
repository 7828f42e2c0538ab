/*
 * Delegates to pair.health.panel with the server and via, returning its PanelOpen unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun Controller.openPanelOpened(s: Server, via: String): PanelOpen = pair.health.panel(s, via)
