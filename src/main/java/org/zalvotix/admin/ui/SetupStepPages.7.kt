package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Header, the server's login step page and the recover-access row, stacked.
@Composable
fun LoginsSection(c: Controller, s: Server) {
    // spacedBy puts 12dp only between the three children, none above or below.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader(LpIcons.lock, "Safer logins", "Every way in to ${s.name}, and the spare ones")
        // The page gets the installer's context for this server, looked up again on every
        // recomposition.
        SaferLoginsPage(c, c.installer.ctxFor(s))
        RecoverAccessRow(c, s)
    }
}
