package org.zalvotix.admin.app

// Records the login the user chose on the saved server, then tries connecting again.
internal class LoginUpdate(
  private val inst: Controller, private val user: String, private val port: Int, private val id: String,
) {
  fun run() {
    val i = inst.servers.indexOfFirst { it.id == id }
    // The server may have been removed meanwhile; then nothing is saved or retried.
    if (i < 0) return
    inst.servers[i] = inst.servers[i].copy(sshUser = user, sshPort = port)
    inst.save()
    // Retries with the updated entry, so the new user and port are used.
    inst.tryAgain(inst.servers[i])
  }
}
