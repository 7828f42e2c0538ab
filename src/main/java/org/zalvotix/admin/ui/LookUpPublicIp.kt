package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller

/** Look up this computer's public IP on the io context and show it, or a hint when that fails. */
suspend fun lookUpPublicIp(c: Controller, ip: MutableState<String>, ipBusy: MutableState<Boolean>) {
  val found = withContext(c.p.io) { fetchPublicIp(c) }
  // The hint contains spaces, which turns off copying in IpCopyRow.
  ip.value = found.ifBlank { "Could not look it up. Search \"what is my IP\" in a browser." }
  ipBusy.value = false
}
