package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.ServerKind

/**
 * One rentable server offered for a host: the provider's [remote] entry,
 * the [hostName] / `hostId` it belongs to, and the local [server] entry
 * when there is one.
 */
class RentOption(
  val hostId: String,
  val hostName: String,
  val remote: RemoteServer,
  val server: Server?,
) {
  /** The local server's name if present, else the remote name, else the remote id. */
  val name: String get() = server?.name ?: remote.name.ifBlank { remote.id }

  /**
   * Only DEDICATED reads "Dedicated server"; every other kind, including any added later, reads
   * "Server".
   */
  val kindWords: String get() = if (remote.kind == ServerKind.DEDICATED) "Dedicated server" else "Server"
}
