/*
 * Draws the security card's mode picker and its info button.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server

private class SecurityCardMode(val c: Controller, val s: Server) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The picker and the four-box paragraph of the help text both hang on glanceShown(c, s), so
    // they appear or disappear together.
    if (glanceShown(c, s))
      // Picking an option hands the StepMode straight to c.security.setMode for this server.
      OptionPicker("Tell me about new keys and ports", modeOptions, c.security.mode(s), { it: StepMode -> c.security.setMode(s, it) })
    // The help text is joined from pieces with Brand.name inserted. When the glance is hidden, the
    // middle paragraph becomes an empty string. The opening paragraph already ends in a blank
    // line, so the read-only key paragraph still starts after exactly one blank line.
    InfoButton(
      "Security",
      "Waiting updates, whether a restart is needed, whether the automatic updates worked, the Docker engine, CrowdSec, and which key " + Brand.name + " uses to look.\n\n" +
      (if (glanceShown(c, s))
        "The four boxes are read from the server over SSH about every ten minutes: what CrowdSec has blocked, failed SSH logins, SSH keys that can log in and ports that listen. Keys and ports are compared with the ones you last accepted as normal, so a new one stays here until you say it is yours or expected (Yes) or remove the key. Saying Yes makes what is there now the normal and nothing else changes. Keys the app put there for your own devices never count as new. Failed logins are everyday noise on any server on the internet, so they only turn amber when there are very many.\n\n"
      else "") +
      "A read-only key lets " + Brand.name + " look without your own SSH key: the server only lets it run the status check.\n\nThe card is one line until you open it; anything that needs a look shows here either way.",
    )
  }
}
