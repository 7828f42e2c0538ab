package org.zalvotix.admin.health

object SecurityAlerts {
  /**
   * What counts as an alert: the added keys and new ports that are not
   * in [seen].  With no [seen] yet, nothing counts.
   */
  fun diff(
    name: String, cur: SecurityDoc, seen: Set<String>?,
  ): List<SecurityAlert> {
    // With no baseline, nothing already present is reported as new.
    if (seen == null) return emptyList()
    val out = mutableListOf<SecurityAlert>()
    // Keys come before ports.
    for (k in cur.keysAdded) if ("k:${k.fingerprint}" !in seen) out.add(
      SecurityAlert(
        "k:${k.fingerprint}",
        "A new SSH key on $name",
        "${k.label} (${k.type.removePrefix("ssh-")}) can now log in. " +
          "If that wasn't you, remove it.",
      ),
    )
    // The key is protocol and port, so tcp/53 and udp/53 alert apart, and a port going from
    // local-only to internet-open does not alert again.
    for (p in cur.portsNew) if ("p:${p.proto}/${p.port}" !in seen) out.add(
      SecurityAlert(
        "p:${p.proto}/${p.port}",
        "A new port is open on $name",
        "${p.label}${if (p.open) " is open to the internet." else " is open on the server itself."} " +
          "If you didn't start something there, look.",
      ),
    )
    return out
  }

  /** Every key and port in [cur], keyed the same way as [diff]'s alerts. */
  fun now(cur: SecurityDoc): Set<String> {
    // These keys match diff's, so storing this set as seen silences those alerts.
    val keys = cur.keysAdded.map { "k:${it.fingerprint}" }
    val ports = cur.portsNew.map { "p:${it.proto}/${it.port}" }
    return (keys + ports).toSet()
  }
}
