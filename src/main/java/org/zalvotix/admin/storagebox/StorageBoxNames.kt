package org.zalvotix.admin.storagebox

// How we name what we create, and the one remote folder.
object StorageBoxNames {
  // Label put on every object we create.
  const val LABEL = "zalvotix"

  // Label key for the per-server tag.
  const val SERVER_LABEL = "lp-server"

  // Marks a subaccount's comment as made by this app.
  const val PREFIX = "ZalvoTix: "

  // One folder for everything we own in a box.
  const val REPO_PATH = "/zalvotix"

  // The id reduced to letters, digits and - _ ., trimmed of leading/trailing separators, at most 63 chars.
  private fun label(v: String): String {
    return v.filter { it.isLetterOrDigit() || it in "-_." }.trim('-', '_', '.').take(63)
  }

  fun serverLabel(serverId: String): String = label(serverId)

  // Control characters dropped, then capped at 50 chars including the prefix.
  fun nameFor(serverName: String): String {
    val safe = serverName.filter { !it.isISOControl() }.trim()
    // The prefix takes 13 of the 50 chars, leaving 37 for the name.
    return "$PREFIX$safe".take(50)
  }

  // [serverName] is whatever the admin typed, so reduce it to lowercase letters, digits and single dashes.
  fun folderFor(serverName: String): String {
    return serverName
      .lowercase()
      .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
      .joinToString("")
      .replace(Regex("-+"), "-")
      .trim('-')
      .take(40)
      .ifEmpty { "server" }
  }

  fun locationName(username: String): String = "Storage box $username"

  // 28 chars from a set that excludes 0, O, 1, l, I, the letters that blur in a typeface, with at
  // least one upper, lower, digit and special char, and never a special char first.
  // [random] injects the entropy so this can be tested.
  fun password(random: (Int) -> ByteArray): String {
    val all = UP + LOW + DIG + SPECIAL
    val bytes = random(28)
    val chars = ArrayList<Char>()
    chars.add(pick(UP, bytes[0]))
    chars.add(pick(LOW, bytes[1]))
    chars.add(pick(DIG, bytes[2]))
    chars.add(pick(SPECIAL, bytes[3]))
    for (i in 4 until 28) {
      chars.add(pick(all, bytes[i]))
    }

    val order = random(28)
    // Sorting indices by the unsigned value of a second random byte moves the four guaranteed
    // characters out of the first four positions; ties keep their earlier order.
    val shuffled = chars.indices.sortedBy { order[it].toInt() and 0xFF }.map { chars[it] }.toMutableList()
    if (shuffled[0] in SPECIAL) {
      // This is never -1, because the upper, lower and digit picks are never special.
      val other = shuffled.indexOfFirst { it !in SPECIAL }
      val tmp = shuffled[0]
      shuffled[0] = shuffled[other]
      shuffled[other] = tmp
    }
    return shuffled.joinToString("")
  }

  /**
   * Masking to 0..255 keeps the index non-negative: byte -1 becomes 255, and 255 % 24 picks index
   * 15 of UP.
   */
  private fun pick(set: String, b: Byte): Char = set[(b.toInt() and 0xFF) % set.length]

  private const val UP = "ABCDEFGHJKLMNPQRSTUVWXYZ"
  private const val LOW = "abcdefghijkmnpqrstuvwxyz"
  private const val DIG = "23456789"
  private const val SPECIAL = "-_.+"
}
