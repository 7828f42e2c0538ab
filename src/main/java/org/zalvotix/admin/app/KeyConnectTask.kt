package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Reconciles the server's keys once it is connected.
internal class KeyConnectTask(private val inst: Controller, private val sv: Server) {
  /**
   * All key work happens in keyRec, for this server.
   */
  suspend fun run() { inst.keyRec.onConnect(sv) }
}
