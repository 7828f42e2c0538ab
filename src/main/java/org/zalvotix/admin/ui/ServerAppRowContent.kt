/*
 * Builds one row of a server's app list from the values passed in, with no state of its own. The
 * status line is picked from three inputs: whether the app is present (`has`), whether
 * `grantsState` has loaded, and `signedIn`. `phone` only switches the wording and the launch path.
 * The button either launches the app, and on failure opens `loginApp.installUrl`, or offers that
 * install URL directly. The lettered box from `ServerAppIconBody` is handed to `ServerAppIcon` as
 * its body.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.background
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AppGrant

/** One app row of the server apps sheet: icon, name, local status and an open or install button. */
@Composable
internal fun ColumnScope.ServerAppRowContent(
    server: Server,
    app: PhoneApp,
    has: Boolean,
    phone: Boolean,
    controller: Controller,
    loginApp: LoginApp,
    signedIn: Boolean?,
    grantsState: MutableState<List<AppGrant>?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ServerAppIcon(server.id, app.app, 36.dp, ServerAppIconBody(controller, app))
        Spacer(Modifier.width(12.dp))
        // Weight 1f lets the text column take all leftover width, so the button stays pinned at
        // the row's end.
        Column(Modifier.weight(1f)) {
            OneLine(app.name, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            // Branch order matters: a missing app wins over the loading state. Once grants load, a
            // `signedIn` of null or false both give the "not linked" text; for example, has=true,
            // grants loaded and signedIn=null shows "not linked to this server".
            when {
                !has -> OneLine("Not on this phone", MaterialTheme.typography.bodySmall, Lp.faint)
                grantsState.value == null -> OneLine("Checking…", MaterialTheme.typography.bodySmall, Lp.faint)
                signedIn == true -> OneLine(
                    if (phone) "On this phone · signed in here" else "On this computer · signed in here",
                    MaterialTheme.typography.bodySmall, Lp.green,
                )
                else -> OneLine(
                    if (phone) "On this phone · not linked to this server" else "On this computer · not linked to this server",
                    MaterialTheme.typography.bodySmall, Lp.faint,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        if (has) {
            // The click lambda is rebuilt only when phone, controller, app or loginApp change.
            PillButton("Open", LpIcons.arrowRight, remember(phone, controller, app, loginApp) {
                {
                    // On a phone the package is launched; otherwise openSync is used. A false
                    // result with no install URL does nothing.
                    val launched = if (phone) controller.p.launcher.openApp(app.pkg)
                    else controller.p.launcher.openSync()
                    // Fall back to the install page when the app could not be launched
                    if (!launched) loginApp.installUrl?.let { controller.openUrl(it, false) }
                }
            }, Modifier, PillStyle.PRIMARY)
        } else {
            // With no install URL, no button is shown and the row ends after the spacer.
            loginApp.installUrl?.let {
                PillButton("Install", LpIcons.download,
                    remember(controller, loginApp) { { controller.openUrl(it, false) } }, Modifier, PillStyle.POSITIVE)
            }
        }
    }
}

/** The fallback icon of an app row: a cyan rounded box holding the app name's first letter. */
private fun ServerAppIconBody(controller: Controller, app: PhoneApp): @Composable () -> Unit = {
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(Lp.cyan.copy(0.25f)),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) on an empty name yields an empty string, leaving the box blank.
        Text(app.name.take(1).uppercase(), color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
