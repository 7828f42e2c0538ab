package org.zalvotix.admin.app

import org.zalvotix.admin.ui.WayKind

/** Classifies a probe of a way in.
 *
 *  [lpJson] is whether the body is ZalvoTix's.
 *
 *  [gatedHost] marks a private host, where any answer below 404 counts as up. */
object WayProbe {
  fun classify(code: Int, lpJson: Boolean, gatedHost: Boolean): WayState =
    when {
      // A private host counts 401 and 403 as UP, with no ZalvoTix body needed.
      gatedHost && code in 200..403 -> WayState.UP
      // Other hosts need ZalvoTix's body. With it, 404..499 is still UP.
      code in 200..499 && lpJson -> WayState.UP
      // classify(403, false, false) is ANSWERS, classify(403, false, true) is UP.
      code == 401 || code == 403 -> WayState.ANSWERS
      else -> WayState.DOWN
    }

  /** The one line a state shows on its own. Null means no line. */
  fun line(state: WayState, kind: WayKind, hasPrivateWay: Boolean): String? = when {
    state == WayState.ANSWERS -> "Answers · sign-in or VPN needed"
    state == WayState.DOWN && kind == WayKind.PUBLIC && hasPrivateWay -> "Not open to the internet (private)"
    state == WayState.DOWN -> "Not answering right now"
    else -> null
  }

  /** A public way that is down while a private way exists is down by design. */
  fun isByDesign(state: WayState, kind: WayKind, hasPrivateWay: Boolean): Boolean =
    state == WayState.DOWN && kind == WayKind.PUBLIC && hasPrivateWay
}
