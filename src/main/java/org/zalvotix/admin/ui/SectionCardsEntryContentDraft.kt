// Drafted against names that exist nowhere here (SectionRowBody).
// Nothing calls it (private, and no caller in SectionCardsEntryContent.kt), so it is kept out of
// the build; see the README.
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

@Composable
private fun ColumnScope.SectionCardsEntryContent(
    controller: Controller,
    server: Server,
    kind: ServerSection,
    compact: Boolean
) {
    // The body is laid out in the caller's Column, and compact passes through unchanged.
    SectionRowBody(controller, server, kind, compact)
}
