package org.zalvotix.admin.app

// A command for the user to run by hand, with an optional intro line.
class ManualCmd(val onNew: Boolean, val command: String, val intro: String = "")
