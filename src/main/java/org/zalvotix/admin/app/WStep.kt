/*
 * Lists eight steps in declared order, each carrying a display title.
 */
package org.zalvotix.admin.app

enum class WStep(val title: String) {
  WHERE("Where"), PLAN("Pick a plan"), BUY("Buy"), PICK("Pick a server"),
  REINSTALL("Reinstall"), ENCRYPT("Encrypt"), INSTALL("ZalvoTix"), DONE("Done"),
}
