package org.zalvotix.admin.storagebox

// The storage company, as the plugin sees it.
interface StorageCompany {
  // The SSH port to show next to each login.
  val sshPort: Int

  fun boxes(): List<StorageBox>

  fun subaccounts(boxId: Long): List<SubAccount>

  fun createSubaccount(
    boxId: Long, home: String, password: String, name: String,
    labels: Map<String, String>, external: Boolean,
  ): SubAccount

  fun resetPassword(boxId: Long, subId: Long, password: String)

  fun setAccess(boxId: Long, subId: Long, external: Boolean)

  fun deleteSubaccount(boxId: Long, subId: Long)

  // Our subaccount on [boxId] for [serverLabel].
  fun findFor(boxId: Long, serverLabel: String): SubAccount? =
    subaccounts(boxId).firstOrNull { it.ours && it.serverId == serverLabel }

  // Host, port and username for a subaccount; the box's host is used when the subaccount reports none.
  fun endpoint(sub: SubAccount, box: StorageBox?): Triple<String, Int, String> {
    // The host is an empty string when the subaccount's host is blank and the box or its host is
    // missing. The port is always the shared sshPort.
    return Triple(sub.host.ifBlank { box?.host ?: "" }, sshPort, sub.username)
  }
}
