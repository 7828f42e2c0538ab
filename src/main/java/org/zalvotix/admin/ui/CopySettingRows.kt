/*
 * Shows each setting of a connect step as a row; tapping it copies that row's value to the
 * clipboard and confirms through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

/** One tap-to-copy row per setting of the step. */
@Composable
fun ColumnScope.CopySettingRows(st: ConnectStep, clip: ClipboardManager, c: Controller) {
  // The tap handler is kept across recompositions and rebuilt only when the clipboard, the value
  // or the controller changes.
  for ((k, v) in st.settings) Field(k, v, remember(clip, v, c) { {
    clip.setText(AnnotatedString(v)); c.say("Copied.")
  } })
}
