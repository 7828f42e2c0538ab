/*
 * Keeps one app-wide list of distinct strings in Compose state, replacing the list on each change
 * so composables reading it recompose.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object PageInfo {
    var texts by mutableStateOf<List<String>>(emptyList())

    /**
     * A string already present is ignored, so each text appears at most once.
     */
    fun add(t: String) { if (!texts.contains(t)) texts = texts + t }
    fun remove(t: String) { texts = texts - t }
}
