package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One choice on the "what to rename" list.
class RenameChange(
    val id: String,
    val title: String,
    val detail: String,
    val tickable: Boolean = true,
    val optional: Boolean = false,
    val icon: String = "",
) {
    // Optional items start unticked, the rest start ticked.
    var ticked by mutableStateOf(!optional)
}
