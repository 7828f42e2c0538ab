/*
 * Tracks one server's update: its items, an observable state starting at WAITING, and a note
 * starting empty.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

class UpdateRow(val server: Server, val items: List<String>) {
  var state by mutableStateOf(State.WAITING)
  var note by mutableStateOf("")
  enum class State { WAITING, WORKING, DONE, FAILED }
}
