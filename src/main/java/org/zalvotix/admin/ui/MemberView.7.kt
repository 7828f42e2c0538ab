package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

// Writes the message state shown by the password dialog.

private fun setPasswordMessage(msg: MutableState<String>, s: String) { msg.value = s }
