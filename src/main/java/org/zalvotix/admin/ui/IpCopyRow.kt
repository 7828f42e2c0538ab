package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller

/** Copy row for this computer's public IP. Copying is off while the value is blank or contains a space. */
@Composable
fun ColumnScope.IpCopyRow(clip: ClipboardManager, c: Controller, ip: MutableState<String>) {
  val shown = ip.value.ifBlank { "Not shown yet" }
  // The failure hint is stored in the same state and contains spaces, so a space means no address.
  // The lambda reads ip.value on tap, so ip needs no key.
  Field("This computer", shown, if (ip.value.isNotBlank() && !ip.value.contains(' ')) remember(clip, c) { {
    clip.setText(AnnotatedString(ip.value)); c.say("Copied.")
  } } else null)
}
