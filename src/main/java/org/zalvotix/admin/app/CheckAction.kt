package org.zalvotix.admin.app

/** A labeled action attached to a check. */
class CheckAction(val label: String, val run: () -> Unit)
