/*
 * Draws the trailing end of the resources card header: an info button that explains how the
 * numbers are gathered, then a short gap and a chevron given the open flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.brand.Brand

/** Info button and open/closed chevron for the resources card header. */
internal class HealthCardResourceInfo(private val open: Boolean) : @Composable () -> Unit {
  @Composable override fun invoke() {
        InfoButton(
            title = "Resources",
            text = "${Brand.name} looks at each server over SSH about once a minute, through" +
                " one connection it keeps open, so it never logs in again and again. It only" +
                " reads: uptime, load, memory, disk and Docker. Nothing is changed on the" +
                " server.\n\nThe card is one line until you open it. A number turns amber" +
                " or red here too when it needs a look, so nothing hides while it is closed.",
        )
        // The 4 dp spacer keeps the info button from sitting flush against the chevron.
        Spacer(Modifier.width(4.dp))
        // The open flag comes from the constructor, so this class keeps no state of its own.
        Chevron(open)
      
  }
}
